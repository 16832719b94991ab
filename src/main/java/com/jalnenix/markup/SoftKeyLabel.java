package com.jalnenix.markup;

/**
 * Text of one softbar key (holder `softkey.<key>`, kind 8207); setting it repaints the softbar.
 */
final class SoftKeyLabel extends VirtualArea {
	private final Object[] softbar;

	SoftKeyLabel(String label, Object[] softbarEl) {
		super(label);
		softbar = softbarEl;
	}

	void setText(Object[] e, String s) {
		super.setText(e, s);
		// Repaints only when softbar[0] is set.
		if (softbar[0] != null)
			repaint(CanvasRenderer.getParent(softbar), softbar);
	}
}
