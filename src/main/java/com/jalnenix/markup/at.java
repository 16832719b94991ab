package com.jalnenix.markup;

/**
 * The MIDP-2 canvas: a full-screen PlainCanvas (made by name in CanvasRenderer.tryMidp2Canvas).
 */
public class at extends PlainCanvas {
    public at() {
        setFullScreenMode(true);
    }

    void repaintRegion(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    void repaintFull() {
        repaint();
    }
}
