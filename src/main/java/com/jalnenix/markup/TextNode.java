package com.jalnenix.markup;

import java.util.Vector;

/**
 * Auto-scroll of a one-line text element: moves the text by speed px every period ms while it does not fit.
 */
final class TextNode extends Node {
    private final int speed, times;
    /** Scroll back and forth ("both"), else wrap around moving left ("left") or right ("right"). */
    private final boolean both;
    private final boolean right;
    private int width, offset, step, passes;
    private boolean done;

    TextNode(Object[] element, int period, int speed, int times, String direction) {
        super(element);
        this.speed = speed;
        this.times = times;
        // Any other direction, null included, scrolls the text to the left.
        both = "both".equals(direction);
        right = "right".equals(direction);
        setTiming(period, period);
    }

    /** The element was laid out with this text: start again from its beginning. */
    void setText(String text) {
        // Measured with the element's font when setText is called. A later change of font is not
        // seen until setText runs again.
        width = CanvasRenderer.fonts[CanvasRenderer.unpackMid(CanvasRenderer.getFlags(element))].stringWidth(text);
        offset = passes = 0;
        // A positive step moves the text left, since the line is drawn at x = -offset.
        step = right ? -speed : speed;
        done = false;
    }

    boolean isDone() {
        return done;
    }

    /** Width left for the text inside the element's borders. */
    private int room() {
        int[] cs = BaseContext.insets(element);
        return CanvasRenderer.getMeta(element)[3] - cs[0] - cs[2];
    }

    public int tick(long elapsed) {
        int room = room();
        // Text that fits does not scroll. The offset is reset and repainted only if it had moved,
        // and ticking goes on in case the room shrinks.
        if (width <= room) {
            if (offset != 0) {
                offset = 0;
                CanvasRenderer.repaint(element);
            }
            return period;
        }
        int o = offset + step;
        if (both) {
            // Bounces between 0 and width - room, counting a pass at each return to 0. With width
            // 150 and room 100, the offset runs 0..50 and back.
            if (o <= 0 || o >= width - room) {
                step = -step;
                if (o <= 0) {
                    o = 0;
                    passes++;
                } else {
                    o = width - room;
                }
            }
        } else if (o > width) {
            o = -room;
            passes++;
        } else if (o < -room) {
            o = width;
            passes++;
        }
        offset = o;
        // times of 0 or less scrolls forever. Otherwise the text stops back at its start after
        // times passes.
        if (times > 0 && passes >= times) {
            offset = 0;
            done = true;
        }
        CanvasRenderer.repaint(element);
        return done ? -1 : period;
    }

    /** Paints the element with its line moved by the scroll offset. */
    void paint(Object[] e, GraphicsContext g) {
        Vector lines = (Vector) e[7];
        // With no laid-out line, or text that fits, the element is painted unshifted.
        if (lines == null || lines.size() == 0 || width <= room()) {
            CanvasRenderer.paintContent(e, g);
            return;
        }
        int[] line = CanvasRenderer.getMeta((Object[]) lines.elementAt(0));
        int x = line[2];
        // The first line's x is shifted only for this paint. The finally restores it even if
        // painting throws, so the layout stays as it was.
        line[2] = -offset;
        try {
            CanvasRenderer.paintContent(e, g);
        } finally {
            line[2] = x;
        }
    }
}
