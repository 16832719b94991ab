package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Look of the scroll panes' bar (tag `scrollbar`): border style, gap to the content, direction, cursor image.
 */
final class Scrollbar {
	private int flags, space;
	boolean vertical;
	private Image cursor;

	Scrollbar(int styleFlags, int space, boolean vertical, String cursorImg) {
		configure(styleFlags, space, vertical, cursorImg);
	}

	void configure(int styleFlags, int space, boolean vertical, String cursorImg) {
		flags = styleFlags;
		this.space = space;
		this.vertical = vertical;
		cursor = cursorImg == null ? null : ImageUtil.loadImage(cursorImg);
	}

	/** Thickness of the bar plus the gap to the content. */
	int size() {
		int[] cs = CanvasRenderer.borderSizes[CanvasRenderer.unpackHigh(flags)];
		int t = cursor == null ? 4 : vertical ? cursor.getWidth() : cursor.getHeight();
		// The thickness is the larger of the cursor (4 px without an image) and the border's two
		// sides, plus the gap.
		return Math.max(t, vertical ? cs[0] + cs[2] : cs[1] + cs[3]) + space;
	}

	/** Paints the bar in the area (gap included) for a view of view pixels at pos of total. */
	void paint(GraphicsContext g, int x, int y, int w, int h, int pos, int view, int total) {
		if (vertical) {
			// The gap is taken from the side at x for a vertical bar, at y for a horizontal one.
			x += space;
			w -= space;
		} else {
			y += space;
			h -= space;
		}
		boolean border = CanvasRenderer.unpackHigh(flags) > 0;
		// The low 6 bits pick the colour; unpackHigh gives the border style, 0 for none.
		g.setColor(CanvasRenderer.colors[flags & 0x3f]);
		if (border)
			CanvasRenderer.drawFrame(flags, false, x, y, w, h, g);
		else
			g.graphics.drawRect(x, y, w - 1, h - 1);
		int len = vertical ? h : w;
		// Without an image the cursor matches the visible share, at least 4 px: len 100, view 50,
		// total 200 gives 25.
		int c = cursor == null ? Math.max(4, len * view / total) : vertical ? cursor.getHeight() : cursor.getWidth();
		// pos 0 puts the cursor at the start and pos total - view at len - c: len 100, c 25, pos
		// 75 gives 37. No scrolling keeps it at 0.
		int p = total > view ? (len - c) * pos / (total - view) : 0;
		int cx = vertical ? x : x + p, cy = vertical ? y + p : y;
		if (cursor != null)
			g.drawImage(cursor, cx, cy, Graphics.LEFT | Graphics.TOP);
		else if (border)
			CanvasRenderer.drawFrame(flags, true, cx, cy, vertical ? w : c, vertical ? c : h, g);
		else
			g.fillRect(cx, cy, vertical ? w : c, vertical ? c : h);
	}
}
