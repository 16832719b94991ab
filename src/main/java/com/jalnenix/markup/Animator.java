package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame loop of an `il` image (kind 24): meta[7] frames stacked vertically in e[5], one every meta[6] ms.
 */
final class Animator extends Node {
    /** Set to stop the loop (the image was removed). */
    boolean cancelled;
    private int frame;

    Animator(Object[] element) {
        super(element);
        int speed = CanvasRenderer.getMeta(element)[6];
        setTiming(speed, speed);
    }

    /** Starts the loop again from the first frame (new image). */
    void restart() {
        frame = 0;
        cancelled = false;
    }

    boolean isDone() {
        return cancelled;
    }

    public int tick(long elapsed) {
        if (cancelled) {
            return -1;
        }
        // meta[7] must be at least 1, since the frame index is taken modulo it; after the last
        // frame it wraps back to 0.
        frame = (frame + 1) % CanvasRenderer.getMeta(element)[7];
        CanvasRenderer.repaint(element);
        // The period is returned unchanged, so the loop ticks every meta[6] ms until it is
        // cancelled.
        return period;
    }

    void paint(Object[] e, GraphicsContext g) {
        Image img = (Image) e[5];
        if (img == null) {
            return;
        }
        int[] m = CanvasRenderer.getMeta(e);
        CanvasRenderer.clipToElement(e, g);
        try {
            if (CanvasRenderer.hasVisibleClip(g)) {
                // Frames are stacked vertically, each m[4] px tall. For frame 2 of a 20 px high
                // element, the strip is drawn 40 px higher, so only source rows 40 to 59 fall
                // inside the clip.
                g.drawImage(img, m[1], m[2] - frame * m[4], Graphics.LEFT | Graphics.TOP);
            }
        } finally {
            CanvasRenderer.restoreClip(g);
        }
    }
}
