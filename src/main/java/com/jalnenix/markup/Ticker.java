/*
 * Scrolls one line of text leftwards inside the element. A timer created in the constructor raises
 * `offset` by speed each period and repaints, and paint draws the text at the right inner edge
 * minus `offset`, clipped to the area inside the borders. Setting new text restarts it at offset
 * 0.
 */
package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;

/**
 * `tick`: one line of text running from right to left through the element, speed px every period ms.
 */
final class Ticker extends BaseContext {
    private String text;
    private int offset;

    Ticker(final Object[] el, String text, int period, final int speed) {
        this.text = text;
        Node n = new Node(el) {
            public int tick(long elapsed) {
                int[] m = meta(el), cs = insets(el);
                offset += speed;
                // The offset resets once the text has passed fully off the left edge. For example,
                // with 100 px inside and text 60 px wide, it resets above 160, when the text's end
                // reaches x = right edge - 100, the left inner edge.
                if (offset > m[3] - cs[0] - cs[2] + font(el).stringWidth(Ticker.this.text)) {
                    offset = 0;
                }
                CanvasRenderer.repaint(element);
                return period;
            }
        };
        n.setTiming(period, period);
        CanvasRenderer.setListener(el, n);
    }

    private static TextFont font(Object[] e) {
        return CanvasRenderer.fonts[CanvasRenderer.unpackMid(CanvasRenderer.getFlags(e))];
    }

    boolean isFocusable(Object[] e) {
        return false;
    }

    /**
     * The ticker stretches across the width it is given, never in height.
     */
    boolean stretches(Object[] e, boolean vertical) {
        return !vertical;
    }

    String getText(Object[] e) {
        return text;
    }

    void setText(Object[] e, String s) {
        text = s;
        offset = 0;
    }

    /**
     * Its height is one font line plus the top and bottom insets.
     */
    void layout(Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e), cs = insets(e);
        m[1] = x;
        m[2] = y;
        m[3] = w;
        m[4] = font(e).getHeight() + cs[1] + cs[3];
    }

    void paint(Object[] e, GraphicsContext g) {
        frame(e, g);
        int[] m = meta(e), cs = insets(e);
        CanvasRenderer.pushClip(g, m[1] + cs[0], m[2] + cs[1], m[3] - cs[0] - cs[2], m[4] - cs[1] - cs[3]);
        try {
            int f = CanvasRenderer.getFlags(e) & 0x3f;
            g.setFont(font(e));
            g.setColor(CanvasRenderer.colors[f]);
            // At offset 0 the text starts just beyond the right inner edge, so it enters from the
            // right.
            g.drawString(text, m[1] + m[3] - cs[2] - offset, m[2] + cs[1], Graphics.LEFT | Graphics.TOP);
        } finally {
            // Restoring the clip in finally keeps pushClip and restoreClip paired even when
            // drawing throws.
            CanvasRenderer.restoreClip(g);
        }
    }
}
