package com.jalnenix.markup;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Default behaviour of a container: children (e[3]) stacked vertically at full width, focus and keys passed on.
 * meta[5] holds the index of the focused child (-1 none, -2 focused without a focused child).
 */
class BaseContext extends ElementBehavior {
	/** Focus moves with LEFT/RIGHT instead of UP/DOWN. */
	boolean horizontal;

	int count(Object[] e) {
		// Anything other than a Vector at e[3] counts as no children.
		return e[3] instanceof Vector ? ((Vector) e[3]).size() : 0;
	}

	Object[] child(Object[] e, int i) {
		return CanvasRenderer.getChild(e, i);
	}

	static int[] meta(Object[] e) {
		return CanvasRenderer.getMeta(e);
	}

	/** Border insets (left, top, right, bottom) of the element's style. */
	static int[] insets(Object[] e) {
		// The high part of the style flags indexes borderSizes.
		return CanvasRenderer.borderSizes[CanvasRenderer.unpackHigh(CanvasRenderer.getFlags(e))];
	}

	/** Draws the element's border when its style has one. */
	static void frame(Object[] e, GraphicsContext g) {
		int f = CanvasRenderer.getFlags(e);
		int[] m = meta(e);
		if (CanvasRenderer.unpackHigh(f) > 0)
			CanvasRenderer.drawFrame(f, false, m[1], m[2], m[3], m[4], g);
	}

	/** Marks the area of a child of e for repainting. */
	static void repaint(Object[] e, Object[] c) {
		int[] m = meta(c);
		CanvasRenderer.paintRegion(e, m[1], m[2], m[3], m[4]);
	}

	boolean isFocusable(Object[] e) {
		for (int i = count(e) - 1; i >= 0; i--)
			if (CanvasRenderer.isFocusable(child(e, i)))
				return true;
		return false;
	}

	void updateState(Object[] e, Object[] c) {
		int[] m = meta(e);
		int i = -2;
		// The loop runs downward so the lowest matching index wins. The result stays -2 when c is
		// null or not a child: focused, but without a focused child.
		for (int j = count(e) - 1; j >= 0; j--)
			if (child(e, j) == c)
				i = j;
		// The previous child loses its state only when the focus really moves to another one.
		if (m[5] >= 0 && m[5] != i)
			CanvasRenderer.resetState(child(e, m[5]));
		m[5] = i;
		// the top of a popup holds its Screen instead of a parent element
		if (e[0] instanceof Object[])
			CanvasRenderer.updateState((Object[]) e[0], e);
	}

	void resetState(Object[] e) {
		int[] m = meta(e);
		// The stored index may be past the end after children were removed.
		if (m[5] >= 0 && m[5] < count(e))
			CanvasRenderer.resetState(child(e, m[5]));
		m[5] = -1;
	}

	boolean tryFocus(Object[] e, boolean first, boolean check) {
		int n = count(e), d = first ? 1 : -1;
		// first walks forward from child 0; otherwise it walks backward from the last child.
		for (int i = first ? 0 : n - 1; i >= 0 && i < n; i += d) {
			Object[] c = child(e, i);
			if (!CanvasRenderer.isFocusable(c))
				continue;
			if (CanvasRenderer.tryFocus(c, first, check)) {
				int[] m = meta(e);
				if (m[5] >= 0 && m[5] != i && m[5] < n)
					CanvasRenderer.resetState(child(e, m[5]));
				m[5] = i;
				return true;
			}
			// With check set, the first focusable child decides; later children are not tried.
			if (check)
				return false;
		}
		return false;
	}

	/** True when the element stretches along the axis (true = vertically, false = horizontally). */
	boolean stretches(Object[] e, boolean vertical) {
		for (int i = count(e) - 1; i >= 0; i--)
			if (CanvasRenderer.stretches(child(e, i), vertical))
				return true;
		return false;
	}

	int getLevel(Object[] e) {
		int i = meta(e)[5];
		return i >= 0 && i < count(e) ? CanvasRenderer.getLevel(child(e, i)) : 0;
	}

	boolean handleCommand(Object[] e, int key, int action) {
		int i = meta(e)[5], n = count(e);
		// An index past the end is treated as no focused child.
		if (i >= n)
			i = -1;
		if (i >= 0 && CanvasRenderer.handleCommand(child(e, i), key, action))
			return true;
		int d = action == (horizontal ? Canvas.LEFT : Canvas.UP) ? -1 : action == (horizontal ? Canvas.RIGHT : Canvas.DOWN) ? 1 : 0;
		if (d == 0)
			return false;
		// With no focused child, the search starts at the end the key points into: DOWN starts at
		// 0, UP at the last child.
		for (int j = i < 0 ? (d > 0 ? 0 : n - 1) : i + d; j >= 0 && j < n; j += d) {
			Object[] c = child(e, j);
			if (!CanvasRenderer.isFocusable(c))
				continue;
			// false: the target is not in view yet, the scroll pane moved a step towards it
			if (CanvasRenderer.tryFocus(c, d > 0, true)) {
				if (i >= 0) {
					CanvasRenderer.resetState(child(e, i));
					repaint(e, child(e, i));
				}
				meta(e)[5] = j;
				repaint(e, c);
			}
			// The first focusable child in the key's direction uses up the key, whether or not it
			// took the focus.
			return true;
		}
		return false;
	}

	void layout(Object[] e, int x, int y, int w, int h) {
		int[] m = meta(e), cs = insets(e);
		int cy = y + cs[1];
		for (int i = 0, n = count(e); i < n; i++) {
			Object[] c = child(e, i);
			// A height of 0 lets the child take its natural height.
			CanvasRenderer.layoutElement(c, x + cs[0], cy, w - cs[0] - cs[2], 0);
			cy += meta(c)[4];
		}
		m[1] = x;
		m[2] = y;
		m[3] = w;
		// The height given is ignored: the container is as tall as its children plus the top and
		// bottom insets.
		m[4] = cy - y + cs[3];
	}

	void paint(Object[] e, GraphicsContext g) {
		frame(e, g);
		for (int i = 0, n = count(e); i < n; i++)
			CanvasRenderer.paint(child(e, i), g);
	}

	/** The first child's value. */
	String getText(Object[] e) {
		return count(e) > 0 ? CanvasRenderer.getText(child(e, 0)) : "";
	}

	void setText(Object[] e, String s) {
		if (count(e) > 0)
			CanvasRenderer.setText(child(e, 0), s);
	}
}
