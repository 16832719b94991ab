package com.jalnenix.markup;

/**
 * `progress-bar`: a bar filled in color up to its value, out of size (size 0: the value is a percentage);
 * horizontal (dir 0) filled from the left, vertical (dir 1) from the bottom.
 */
final class ProgressBar extends BaseContext {
    private final int size, color, dir;
    private String text = "";
    private int value;

    ProgressBar(Object[] el, int size, int color, int dir) {
        // A size of 0 or less becomes 100, so the value reads as a percentage and paint never
        // divides by zero.
        this.size = size > 0 ? size : 100;
        this.color = color;
        this.dir = dir;
    }

    boolean isFocusable(Object[] e) {
        return false;
    }

    boolean stretches(Object[] e, boolean vertical) {
        return vertical == (dir == 1);
    }

    String getText(Object[] e) {
        return text;
    }

    /** Sets the value from its text (an integer, decimals dropped). */
    void setText(Object[] e, String s) {
        text = s;
        int v = 0;
        // Only leading digits count: "42.7" gives 42, while "-5", "abc" and "" give 0.
        for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); i++) {
            v = v * 10 + text.charAt(i) - '0';
        }
        // Capped at size so the fill never runs past the bar.
        value = Math.min(v, size);
        // Repaints only when e[0] is set and the bar has been given a width.
        if (e[0] != null && meta(e)[3] > 0) {
            CanvasRenderer.repaint(e);
        }
    }

    void layout(Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e), cs = insets(e);
        int t = CanvasRenderer.fonts[CanvasRenderer.unpackMid(CanvasRenderer.getFlags(e))].getHeight();
        m[1] = x;
        m[2] = y;
        m[3] = dir == 0 ? w : t + cs[0] + cs[2];
        // A vertical bar takes the given height, or four text lines plus insets when none is
        // given.
        m[4] = dir == 0 ? t + cs[1] + cs[3] : h > 0 ? h : 4 * t + cs[1] + cs[3];
    }

    void paint(Object[] e, GraphicsContext g) {
        frame(e, g);
        int[] m = meta(e), cs = insets(e);
        int w = m[3] - cs[0] - cs[2], h = m[4] - cs[1] - cs[3];
        g.setColor(color);
        if (dir == 0) {
            g.fillRect(m[1] + cs[0], m[2] + cs[1], w * value / size, h);
        } else {
            // Filled from the bottom: h 40, value 25 of 100 gives f 10, drawn from 30 px down.
            int f = h * value / size;
            g.fillRect(m[1] + cs[0], m[2] + cs[1] + h - f, w, f);
        }
    }
}
