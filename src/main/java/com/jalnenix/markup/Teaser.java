/*
 * Shows one child at a time, all laid out at the same place, and a repeating 3 s timer set up
 * during layout moves to the next child and repaints. Paint and FIRE both use the shared index
 * `shown`.
 */
package com.jalnenix.markup;

import javax.microedition.lcdui.Canvas;

/**
 * `teaser`: a banner showing its children one at a time, the next one every 3 s; FIRE runs the one shown.
 */
final class Teaser extends BaseContext {
    private int shown;

    boolean isFocusable(Object[] e) {
        return count(e) > 0;
    }

    boolean tryFocus(Object[] e, boolean first, boolean check) {
        if (count(e) == 0 || check && !CanvasRenderer.makeVisible(e)) {
            return false;
        }
        meta(e)[5] = -2;
        return true;
    }

    boolean handleCommand(Object[] e, int key, int action) {
        // Only the child on show gets FIRE. The `shown < count(e)` test guards against an index
        // left over from when there were more children.
        return action == Canvas.FIRE && shown < count(e) && CanvasRenderer.handleCommand(child(e, shown), key, action);
    }

    /** All children at the same place; as high as the highest. */
    void layout(final Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e), cs = insets(e);
        int mh = 0;
        for (int i = 0, n = count(e); i < n; i++) {
            Object[] c = child(e, i);
            CanvasRenderer.layoutElement(c, x + cs[0], y + cs[1], w - cs[0] - cs[2], 0);
            mh = Math.max(mh, meta(c)[4]);
        }
        m[1] = x;
        m[2] = y;
        m[3] = w;
        m[4] = mh + cs[1] + cs[3];
        // The timer is only installed when e[2] is null and there are at least two children, since
        // with one child the rotation would change nothing.
        if (e[2] == null && count(e) > 1) {
            Node n = new Node(e) {
                public int tick(long elapsed) {
                    // The index wraps around: with 3 children, 2 becomes 0. Math.max avoids a
                    // modulo by zero if every child is gone.
                    shown = (shown + 1) % Math.max(1, count(e));
                    CanvasRenderer.repaint(element);
                    return period;
                }
            };
            n.setTiming(3000, 3000);
            CanvasRenderer.setListener(e, n);
        }
    }

    void paint(Object[] e, GraphicsContext g) {
        frame(e, g);
        if (shown < count(e)) {
            CanvasRenderer.paint(child(e, shown), g);
        }
    }
}
