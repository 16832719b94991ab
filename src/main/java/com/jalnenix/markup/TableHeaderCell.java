package com.jalnenix.markup;

import java.util.Vector;

/**
 * The table (`table`, kind 8195): width% of the space given, split into equal columns; rows (tr, or tr inside
 * thead/tbody/tfoot) stacked vertically.
 */
final class TableHeaderCell extends BaseContext {
	private final int percent;
	/** Width of one column, read by the rows. */
	int columnWidth;

	TableHeaderCell(Object[] el, int widthPct) {
		percent = widthPct;
	}

	/** Most columns taken by a row under e. */
	private static int columns(Object[] e) {
		int k = CanvasRenderer.getKind(e), n = 0;
		if (k == 8196)
			return TableRow.span(e);
		// the table itself and thead/tbody/tfoot
		for (int i = k == 8195 || k >= 8197 && k <= 8199 ? ((Vector) e[3]).size() - 1 : -1; i >= 0; i--)
			n = Math.max(n, columns(CanvasRenderer.getChild(e, i)));
		return n;
	}

	void layout(Object[] e, int x, int y, int w, int h) {
		int[] cs = insets(e);
		w = w * percent / 100;
		// Math.max keeps a table with no rows from dividing by zero. Example: w 200 at 50 % is
		// 100; insets 2 + 2 leave 96, so 3 columns are 32 px.
		columnWidth = (w - cs[0] - cs[2]) / Math.max(1, columns(e));
		// columnWidth is set before super.layout because the rows read it while laid out.
		super.layout(e, x, y, w, h);
	}
}
