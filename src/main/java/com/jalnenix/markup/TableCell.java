package com.jalnenix.markup;

/**
 * Table cell (`td`, kind 8200) spanning colspan columns; its children are stacked vertically.
 */
final class TableCell extends BaseContext {
	final int colspan;

	TableCell(int colspan) {
		// A colspan below 1 counts as 1, so each cell takes at least one column.
		this.colspan = Math.max(1, colspan);
	}
}
