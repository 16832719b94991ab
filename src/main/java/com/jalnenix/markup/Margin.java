package com.jalnenix.markup;

import javax.microedition.lcdui.Canvas;

/**
 * Scroll pane (`scr` and every screen root, kind 8208): a viewport over one child that scrolls vertically.
 */
final class Margin extends BaseContext {
	/** Scrolling animation time in ms (property scroll-duration); 0 jumps. */
	static int duration;

	/** The scroll offset shown: screen position = content position - offset. */
	int offsetX, offsetY;
	/** Offset being scrolled to. */
	private int target;
	private final Object[] content;
	private final boolean sb;
	private ScheduledTask animation;

	Margin(Object[] el, Object[] child, boolean sb) {
		content = child;
		child[0] = el;
		this.sb = sb;
	}

	int count(Object[] e) {
		return 1;
	}

	Object[] child(Object[] e, int i) {
		return content;
	}

	/** Size of the scrollbar shown, 0 when none. */
	private int bar(Object[] e) {
		int[] m = meta(e);
		Scrollbar s = CanvasRenderer.scrollbar;
		// A bar shows only when enabled, when a scrollbar style exists, and when the content is
		// taller than the pane.
		return sb && s != null && meta(content)[4] > m[4] ? s.size() : 0;
	}

	private int viewHeight(Object[] e) {
		Scrollbar s = CanvasRenderer.scrollbar;
		// A horizontal bar takes its room from the bottom of the view.
		return meta(e)[4] - (s != null && !s.vertical ? bar(e) : 0);
	}

	private int maxOffset(Object[] e) {
		// For example, 500 px of content in a 200 px view can scroll 300; shorter content cannot
		// scroll.
		return Math.max(0, meta(content)[4] - viewHeight(e));
	}

	boolean stretches(Object[] e, boolean vertical) {
		return true;
	}

	void layout(Object[] e, int x, int y, int w, int h) {
		int[] m = meta(e);
		m[1] = x;
		m[2] = y;
		m[3] = w;
		m[4] = h;
		// The content is laid out first to learn whether a bar is needed, then again narrower or
		// shorter to make room for it.
		CanvasRenderer.layoutElement(content, x, y, w, h);
		int b = bar(e);
		if (b > 0) {
			if (CanvasRenderer.scrollbar.vertical)
				CanvasRenderer.layoutElement(content, x, y, w - b, h);
			else
				CanvasRenderer.layoutElement(content, x, y, w, h - b);
		}
		// The offsets are clamped after the content shrinks, so no empty space is shown below it.
		target = Math.min(target, maxOffset(e));
		offsetY = Math.min(offsetY, maxOffset(e));
	}

	void paint(Object[] e, GraphicsContext g) {
		int[] m = meta(e);
		int b = bar(e), vh = viewHeight(e);
		boolean v = b > 0 && CanvasRenderer.scrollbar.vertical;
		CanvasRenderer.pushClip(g, m[1], m[2], m[3] - (v ? b : 0), vh);
		g.translate(-offsetX, -offsetY);
		try {
			CanvasRenderer.paint(content, g);
		} finally {
			g.translate(offsetX, offsetY);
			CanvasRenderer.restoreClip(g);
		}
		if (b > 0)
			CanvasRenderer.scrollbar.paint(g, v ? m[1] + m[3] - b : m[1], v ? m[2] : m[2] + vh, v ? b : m[3], v ? vh : b,
					offsetY, vh, meta(content)[4]);
	}

	boolean handleCommand(Object[] e, int key, int action) {
		if (super.handleCommand(e, key, action))
			return true;
		if (action != Canvas.UP && action != Canvas.DOWN)
			return false;
		// Each key scrolls half a view, at least 1 px.
		int step = Math.max(1, viewHeight(e) / 2);
		int to = Math.max(0, Math.min(maxOffset(e), target + (action == Canvas.UP ? -step : step)));
		// At either end the key is left unhandled for enclosing panes.
		if (to == target)
			return false;
		scrollTo(e, to);
		return true;
	}

	/**
	 * Scrolls the rectangle (content coordinates) into view, at most half a page unless render is set, then asks
	 * the enclosing panes. False while the rectangle is not in view yet.
	 */
	boolean scrollIntoView(Object[] o, int x, int y, int w, int h, boolean render) {
		int[] m = meta(o);
		int vh = viewHeight(o);
		if (vh <= 0)
			return true;
		// offsets that show the rectangle, or fill the view with it when it is taller
		int a = y - m[2], b = a + h - vh;
		int to = Math.max(Math.min(a, b), Math.min(Math.max(a, b), target));
		to = Math.max(0, Math.min(maxOffset(o), to));
		int step = vh / 2;
		// A larger jump moves half a view toward the rectangle and returns false, so the caller
		// asks again.
		boolean done = render || Math.abs(to - target) <= step;
		if (!done)
			to = target + (to > target ? step : -step);
		if (to != target)
			scrollTo(o, to);
		// the part in view, in the parent's coordinates
		int top = Math.min(Math.max(y - to, m[2]), m[2] + vh), bottom = Math.max(Math.min(y + h - to, m[2] + vh), top);
		return CanvasRenderer.scrollIntoView(CanvasRenderer.getParent(o), x - offsetX, top, w, bottom - top, render)
				&& done;
	}

	/** Repaints a rectangle of the content: moved by the offset, clipped to the view, passed to the parent. */
	void paintRegion(Object[] o, int x, int y, int w, int h) {
		int[] m = meta(o);
		// Parts scrolled out of the view are not passed on.
		int top = Math.max(y - offsetY, m[2]), bottom = Math.min(y + h - offsetY, m[2] + m[4]);
		if (bottom > top)
			CanvasRenderer.paintRegion(CanvasRenderer.getParent(o), x - offsetX, top, w, bottom - top);
	}

	private void scrollTo(final Object[] e, int to) {
		final int from = offsetY;
		// target is set before the animation starts, because tick reads it on every frame.
		target = to;
		if (animation != null)
			TaskScheduler.cancelFor(animation);
		animation = null;
		if (duration <= 0) {
			offsetY = to;
			repaint(CanvasRenderer.getParent(e), e);
			return;
		}
		animation = new ScheduledTask(e) {
			public int tick(long t) {
				synchronized (CanvasRenderer.lock) {
					// The offset moves linearly: from 0 to 300 over 200 ms, at 100 ms it is 150.
					offsetY = t >= duration ? target : from + (int) ((target - from) * t / duration);
					CanvasRenderer.beginRepaint();
					try {
						repaint(CanvasRenderer.getParent(e), e);
					} finally {
						CanvasRenderer.endRepaint();
					}
				}
				return offsetY == target ? -1 : period;
			}
		};
		// The first frame comes at once, then one every 40 ms.
		animation.setTiming(0, 40);
		TaskScheduler.schedule(animation);
	}
}
