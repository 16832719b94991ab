package com.jalnenix.markup;

import javax.microedition.lcdui.Canvas;

/**
 * `table-menu`: items in a grid of c columns (0: as many as fit) showing r rows (0: all), scrolled to the
 * selected row; the arrows move the cursor, FIRE runs the selected item.
 */
final class TableMenu extends BarrelView {
    private final int fixedCols, fixedRows;
    private int cols = 1, rows, cellW, cellH, top;

    /**
     * cols and rows here are the fixed values from the markup, where 0 means "as many as fit" and
     * "all"; layout works out the values actually used.
     */
    TableMenu(Object[] el, int cols, int rows, String cursorImg, String uf, String clayer) {
        super(el, 0, cursorImg, uf, clayer, false);
        fixedCols = cols;
        fixedRows = rows;
    }

    int target(int action, int n) {
        // LEFT and RIGHT step by one item, UP and DOWN by a whole row. Any other action adds n,
        // which always lands out of range. With cols 3 and item 4 selected, UP gives 1 and DOWN
        // gives 7.
        int i = selectedIndex + (action == Canvas.LEFT ? -1 : action == Canvas.RIGHT ? 1 : action == Canvas.UP ? -cols : action == Canvas.DOWN ? cols : n);
        // Moves off the grid give -1 and never wrap around.
        return i >= 0 && i < n ? i : -1;
    }

    void layout(Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e), cs = insets(e);
        int n = count(e), iw = w - cs[0] - cs[2];
        // With a fixed column count, items are measured at one column's width; otherwise at the
        // whole inner width.
        int[] s = measure(e, fixedCols > 0 ? iw / fixedCols : iw);
        cellH = s[1];
        // Both max(1, ...) calls keep cols at 1 or more and guard against a zero item width. With
        // iw 100 and items 30 wide, that makes 3 columns.
        cols = fixedCols > 0 ? fixedCols : Math.max(1, iw / Math.max(1, s[0]));
        cellW = iw / cols;
        // This rounds up: 7 items in 3 columns give 3 rows. With no items it gives 0 rows, so the
        // height is just the insets.
        rows = fixedRows > 0 ? fixedRows : (n + cols - 1) / cols;
        m[1] = x;
        m[2] = y;
        m[3] = w;
        m[4] = rows * cellH + cs[1] + cs[3];
        place(e, 0);
    }

    /** Centres each item in its cell; the rows from top on are shown. */
    void layoutItems(int first, int x, int y, Object[][] children) {
        // Scrolls top just far enough that the selected row falls inside [top, top + rows). With
        // rows 2 and top 0, selecting row 3 sets top to 2.
        int r = selectedIndex / cols;
        if (r < top) {
            top = r;
        } else if (r >= top + rows) {
            top = r - rows + 1;
        }
        for (int i = 0; i < children.length; i++) {
            int[] p = meta(children[i]);
            // Rows above top get a negative y and rows past the window lie below it. All items are
            // still placed.
            CanvasRenderer.layoutElement(children[i], x + i % cols * cellW + (cellW - p[3]) / 2,
                    y + (i / cols - top) * cellH + (cellH - p[4]) / 2, p[3], p[4]);
        }
    }
}
