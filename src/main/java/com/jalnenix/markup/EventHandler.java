package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The softbar (kind 8205): a bar with the left (s1), right (s2) and middle (sop, else scl) key labels, read from the
 * `softkey.<key>` holders; an `…i` key names an image shown instead of the label. While attached it is painted
 * above the top popup; hidden, it takes no room.
 */
final class EventHandler extends BaseContext {
	Object[] element;
	boolean attached;
	private boolean hidden;
	private final Screen screen;
	private final String[] src = new String[4];
	private final Image[] icons = new Image[4];

	EventHandler(Screen screen, Object[] el, String[] keyLabels) {
		this.screen = screen;
		element = el;
		screen.eventHandler = this;
	}

	void attach(Screen s) {
		attached = true;
	}

	void detach(Screen s) {
		attached = false;
	}

	/** True when the state changed. */
	boolean setHidden(boolean hide, Screen s) {
		if (hidden == hide)
			return false;
		hidden = hide;
		return true;
	}

	/** Text of the holder softkey.<SOFTBAR_KEYS[k]>, or null. */
	private String label(int k) {
		// With no variables, every label is null.
		Object h = screen.variables == null ? null : screen.variables.get("softkey." + CanvasRenderer.SOFTBAR_KEYS[k]);
		return h == null ? null : CanvasRenderer.getText((Object[]) h);
	}

	void layout(Object[] e, int x, int y, int w, int h) {
		int[] m = meta(e), cs = insets(e);
		m[1] = x;
		m[2] = y;
		// A hidden bar keeps its position but takes no room.
		m[3] = hidden ? 0 : w;
		m[4] = hidden ? 0 : CanvasRenderer.fonts[CanvasRenderer.unpackMid(CanvasRenderer.getFlags(e))].getHeight() + cs[1]
				+ cs[3];
	}

	void paint(Object[] e, GraphicsContext g) {
		int[] m = meta(e), cs = insets(e);
		int f = CanvasRenderer.getFlags(e), y = m[2] + cs[1];
		frame(e, g);
		g.setFont(CanvasRenderer.fonts[CanvasRenderer.unpackMid(f)]);
		g.setColor(CanvasRenderer.colors[f & 0x3f]);
		key(g, 0, m[1] + cs[0], y, Graphics.LEFT | Graphics.TOP);
		key(g, 2, m[1] + m[3] - cs[2], y, Graphics.RIGHT | Graphics.TOP);
		// The middle key uses keys 6 and 7 (sop) when either is set, else 4 and 5 (scl).
		key(g, label(6) != null || label(7) != null ? 6 : 4, m[1] + m[3] / 2, y, Graphics.HCENTER | Graphics.TOP);
	}

	/** Draws key k (its image k+1 when it loads, else its label) at x, y. */
	private void key(GraphicsContext g, int k, int x, int y, int anchor) {
		String s = label(k + 1);
		// Keys 0, 2, 4 and 6 use icon slots 0 to 3. An image is loaded again only when its name
		// changes.
		if (s != null && !s.equals(src[k / 2])) {
			src[k / 2] = s;
			icons[k / 2] = ImageUtil.loadImage(s);
		}
		// When the image fails to load, the text label is drawn instead.
		if (s != null && icons[k / 2] != null)
			g.drawImage(icons[k / 2], x, y, anchor);
		else if ((s = label(k)) != null)
			g.drawString(s, x, y, anchor);
	}

	/** Paints the bar where it is on screen, outside the tree's painting (above a popup). */
	void paintOver(GraphicsContext g) {
		int dx = 0, dy = 0;
		// The bar is painted outside the tree's translation, so the offsets of every enclosing
		// scroll pane (8208) up to kind 1 are undone here.
		for (Object p = element[0]; p instanceof Object[] && CanvasRenderer.getKind((Object[]) p) != 1;
				p = ((Object[]) p)[0])
			if (CanvasRenderer.getKind((Object[]) p) == 8208) {
				dx += ((Margin) ((Object[]) p)[4]).offsetX;
				dy += ((Margin) ((Object[]) p)[4]).offsetY;
			}
		g.translate(-dx, -dy);
		try {
			CanvasRenderer.paint(element, g);
		} finally {
			g.translate(dx, dy);
		}
	}
}
