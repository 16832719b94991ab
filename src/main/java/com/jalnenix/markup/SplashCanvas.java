package com.jalnenix.markup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Start-up canvas: a progress bar that CanvasRenderer.start advances to 100 percent.
 */
final class SplashCanvas extends Canvas {
    private int percent;

    /** Adds pct percent to the progress and repaints the bar. */
    void advance(int pct) {
        // Capped at 100 however many advances arrive.
        percent = Math.min(100, percent + pct);
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // Example: 240 px wide gives a 180 px bar starting at 30.
        int bw = w * 3 / 4, bh = 6, bx = (w - bw) / 2, by = (h - bh) / 2;
        g.setColor(PlainCanvas.BACKGROUND);
        g.fillRect(0, 0, w, h);
        g.setColor(0x999999);
        // The frame lies 2 px outside the bar on every side.
        g.drawRect(bx - 2, by - 2, bw + 3, bh + 3);
        g.setColor(0xFFFFFF);
        g.fillRect(bx, by, bw * percent / 100, bh);
    }
}
