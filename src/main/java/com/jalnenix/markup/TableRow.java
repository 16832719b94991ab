package com.jalnenix.markup;

import java.util.Vector;

/**
 * Table row (`tr`, kind 8196): cells side by side on the table's columns, as tall as the tallest cell.
 */
final class TableRow extends BaseContext {
	TableRow() {
		horizontal = true;
	}

	/** Columns taken by a cell. */
	private static int cols(Object[] c) {
		// Only kind 8200 cells carry a colspan, in slot 4; any other child takes one column.
		return CanvasRenderer.getKind(c) == 8200 ? ((TableCell) c[4]).colspan : 1;
	}

	/** Columns taken by the cells of a row. */
	static int span(Object[] e) {
		int n = 0;
		for (int i = ((Vector) e[3]).size() - 1; i >= 0; i--)
			n += cols(CanvasRenderer.getChild(e, i));
		return n;
	}

	void layout(Object[] e, int x, int y, int w, int h) {
		int[] m = meta(e), cs = insets(e);
		int n = count(e), col = 0, cx = x + cs[0], rh = 0;
		Object p = e[0];
		// Walks up the parents (slot 0) to the nearest kind 8195 element. Its column width then
		// sizes every column of this row.
		while (p instanceof Object[] && CanvasRenderer.getKind((Object[]) p) != 8195)
			p = ((Object[]) p)[0];
		if (p instanceof Object[])
			col = ((TableHeaderCell) ((Object[]) p)[4]).columnWidth;
		else if (n > 0)
			col = (w - cs[0] - cs[2]) / span(e);
		for (int i = 0; i < n; i++) {
			Object[] c = child(e, i);
			// Height 0 is passed, so each cell sizes its own height.
			CanvasRenderer.layoutElement(c, cx, y + cs[1], col * cols(c), 0);
			cx += col * cols(c);
			rh = Math.max(rh, meta(c)[4]);
		}
		// A second pass is needed because the row height is known only once every cell has been
		// laid out.
		for (int i = 0; i < n; i++)
			meta(child(e, i))[4] = rh;
		m[1] = x;
		m[2] = y;
		// The width is what the cells took, not w.
		m[3] = cx - x + cs[2];
		m[4] = rh + cs[1] + cs[3];
	}
}
