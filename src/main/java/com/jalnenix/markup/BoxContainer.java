package com.jalnenix.markup;

import java.util.Vector;

/**
 * vbox (kind 8209) / hbox (8210): children in a column or a row; `fill` children share the space left, `leader`
 * aligns the children with those of another box, the cross-axis alignment comes from ah (vbox) or av (hbox).
 */
final class BoxContainer extends BaseContext {
	private int align;
	private Object[] aligner;

	BoxContainer(Object[] el, Vector children) {
		// Kind 8210 is hbox; every other kind stacks vertically.
		horizontal = CanvasRenderer.getKind(el) == 8210;
		el[3] = children;
		for (int i = children.size() - 1; i >= 0; i--)
			((Object[]) children.elementAt(i))[0] = el;
	}

	/** labels (oe, of, ob) are stored by CanvasRenderer.createTagElement, as for every wrapped kind. */
	BoxContainer(Object[] el, Vector children, String[] labels, Object[] aligner) {
		this(el, children);
		this.aligner = aligner;
	}

	/** Cross-axis alignment: l/t, c/m or r/b. */
	void setAlign(String align) {
		this.align = CanvasRenderer.parseAlign(align);
	}

	boolean stretches(Object[] e, boolean vertical) {
		// A vbox always stretches horizontally.
		return !horizontal && !vertical || super.stretches(e, vertical);
	}

	/** Lays a child out along the main axis (position p, length l) and the cross axis (q, t). */
	private void place(Object[] c, int p, int q, int l, int t) {
		if (horizontal)
			CanvasRenderer.layoutElement(c, p, q, l, t);
		else
			CanvasRenderer.layoutElement(c, q, p, t, l);
	}

	void layout(Object[] e, int x, int y, int w, int h) {
		int[] m = meta(e), cs = insets(e);
		// v is 1 in a vbox. Main-axis length is then meta[3 + v], position meta[1 + v], and cross
		// size meta[4 - v]; an hbox uses the other indices.
		int n = count(e), hz = horizontal ? 1 : 0, v = 1 - hz;
		int p0 = hz > 0 ? x + cs[0] : y + cs[1], q0 = hz > 0 ? y + cs[1] : x + cs[0];
		int len = hz > 0 ? w - cs[0] - cs[2] : h - cs[1] - cs[3];
		int cross = hz > 0 ? h - cs[1] - cs[3] : w - cs[0] - cs[2];
		// natural sizes; the children stretching along the main axis share what is left
		int used = 0, grow = 0;
		for (int i = 0; i < n; i++) {
			Object[] c = child(e, i);
			if (CanvasRenderer.stretches(c, v > 0))
				grow++;
			else {
				// First pass: non-stretching children are laid out to learn their natural length.
				place(c, p0, q0, hz > 0 ? Math.max(len, 0) : 0, hz > 0 ? 0 : cross);
				used += meta(c)[3 + v];
			}
		}
		int left = Math.max(0, len - used), p = p0, t = hz > 0 ? cross : 0;
		Vector lead = aligner != null && aligner[3] instanceof Vector ? (Vector) aligner[3] : null;
		for (int i = 0, g = grow; i < n; i++) {
			Object[] c = child(e, i);
			if (lead != null && i < lead.size())
				p = Math.max(p, meta((Object[]) lead.elementAt(i))[1 + v]);
			int l = meta(c)[3 + v];
			if (CanvasRenderer.stretches(c, v > 0)) {
				// Space left is shared out, and the remainder goes to later children. For example,
				// 10 px over 3 children gives 3, 3 and 4.
				l = left / g--;
				left -= l;
			}
			place(c, p, q0, l, hz > 0 ? 0 : cross);
			p += meta(c)[3 + v];
			t = Math.max(t, meta(c)[4 - v]);
		}
		// cross-axis alignment; in a row the children stretching vertically take its height
		for (int i = 0; i < n; i++) {
			Object[] c = child(e, i);
			int[] cm = meta(c);
			boolean s = hz > 0 && CanvasRenderer.stretches(c, true);
			// align counts halves of the free cross space. With 20 px free and align 1 (centre), d
			// = 10.
			int d = s ? 0 : ((hz > 0 ? t : cross) - cm[4 - v]) * align / 2;
			if (s || d != 0)
				place(c, cm[1 + v], q0 + d, cm[3 + v], s ? t : cm[4 - v]);
		}
		m[1] = x;
		m[2] = y;
		if (hz > 0) {
			// With stretching children, the box takes at least all the length available.
			m[3] = (grow > 0 ? Math.max(len, p - p0) : p - p0) + cs[0] + cs[2];
			m[4] = t + cs[1] + cs[3];
		} else {
			m[3] = w;
			m[4] = (grow > 0 ? Math.max(len, p - p0) : p - p0) + cs[1] + cs[3];
		}
	}
}
