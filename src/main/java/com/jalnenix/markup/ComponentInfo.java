package com.jalnenix.markup;

/**
 * Popup (kind 8201) and waiting screen (8202): a w x h box placed on the canvas by ah/av, holding one box group;
 * also what openPopup/closePopup remember while it is open.
 */
final class ComponentInfo extends BaseContext {
	private final int halign, valign, width, height;
	String defaultFocus, closeAction;
	boolean hidesSoftbar, softbarWasAttached;
	String soft1Label, soft2Label, soft1Name, soft2Name, soft1Actions, soft2Actions, savedSoft1Text, savedSoft2Text;
	java.util.Vector savedSoft1, savedSoft2;
	Object[] opener;

	ComponentInfo(String ah, String av, int w, int h, String sel) {
		halign = CanvasRenderer.parseAlign(ah);
		valign = CanvasRenderer.parseAlign(av);
		width = w;
		height = h;
		defaultFocus = sel;
	}

	/** Places the box on the canvas; the given bounds are not used. */
	void layout(Object[] e, int x, int y, int w, int h) {
		int[] m = meta(e);
		// Alignment in halves: a 200 px box on a 240 px canvas, centred (1), gets x = 20.
		m[1] = (CanvasRenderer.canvas.getWidth() - width) * halign / 2;
		m[2] = (CanvasRenderer.canvas.getHeight() - height) * valign / 2;
		m[3] = width;
		m[4] = height;
		// the group has the popup's style: it fills the box and draws its border
		for (int i = 0, n = count(e); i < n; i++) {
			int[] c = meta(child(e, i));
			CanvasRenderer.layoutElement(child(e, i), m[1], m[2], width, height);
			// The size is set after layout, so the group fills the box whatever size its own
			// layout chose.
			c[3] = width;
			c[4] = height;
		}
	}

	void paint(Object[] e, GraphicsContext g) {
		int[] m = meta(e);
		int f = CanvasRenderer.getFlags(e);
		// Without a border style, the box is filled with the background and outlined in the style
		// colour. drawRect covers width + 1 px, hence the -1.
		if (CanvasRenderer.unpackHigh(f) == 0) {
			g.setColor(PlainCanvas.BACKGROUND);
			g.fillRect(m[1], m[2], m[3], m[4]);
			g.setColor(CanvasRenderer.colors[f & 0x3f]);
			g.graphics.drawRect(m[1], m[2], m[3] - 1, m[4] - 1);
		}
		for (int i = 0, n = count(e); i < n; i++)
			CanvasRenderer.paint(child(e, i), g);
		// an attached softbar stays above the top popup
		Screen s = e[0] instanceof Screen ? (Screen) e[0] : null;
		// Only the topmost popup draws the softbar, and only while the bar is attached.
		if (s != null && s.eventHandler != null && s.eventHandler.attached && s.topFrame() == e) {
			// The popup's clip is popped so the bar can draw outside the box. It is pushed again
			// so the caller's restore stays paired.
			CanvasRenderer.restoreClip(g);
			try {
				s.eventHandler.paintOver(g);
			} finally {
				CanvasRenderer.pushClip(g, m[1], m[2], m[3], m[4]);
			}
		}
	}
}
