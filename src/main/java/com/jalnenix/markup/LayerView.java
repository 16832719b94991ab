package com.jalnenix.markup;

/**
 * `layer`: children painted over each other in order from the same origin; the element takes the size of the
 * leader element (named by `leader`), else of the largest child.
 */
final class LayerView extends BaseContext {
    private final String leaderId;

    LayerView(Object[] el, String leaderId) {
        this.leaderId = leaderId;
    }

    void layout(Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e), cs = insets(e);
        int mw = 0, mh = 0;
        for (int i = 0, n = count(e); i < n; i++) {
            Object[] c = child(e, i);
            CanvasRenderer.layoutElement(c, x + cs[0], y + cs[1], w - cs[0] - cs[2], 0);
            mw = Math.max(mw, meta(c)[3]);
            mh = Math.max(mh, meta(c)[4]);
        }
        Screen s = CanvasRenderer.findScreen(e);
        Object leader = leaderId == null || s == null ? null : s.variables.get(leaderId);
        if (leader instanceof Object[]) {
            mw = meta((Object[]) leader)[3];
            mh = meta((Object[]) leader)[4];
        }
        m[1] = x;
        m[2] = y;
        m[3] = mw + cs[0] + cs[2];
        m[4] = mh + cs[1] + cs[3];
    }
}
