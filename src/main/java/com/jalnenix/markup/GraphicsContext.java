package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing context: an lcdui Graphics plus the current TextFont, optionally backed by an offscreen Image.
 */
public final class GraphicsContext {
    Graphics graphics;
    TextFont font;
    /** The offscreen image behind {@link #graphics}, or null for a canvas. */
    private Image image;

    GraphicsContext(Graphics g) {
        graphics = g;
        font = FontFactory.defaultFont();
    }

    /**
     * @return a context drawing into a new mutable w x h image.
     */
    static GraphicsContext create(int w, int h) {
        Image img = Image.createImage(w, h);
        GraphicsContext g = new GraphicsContext(img.getGraphics());
        g.image = img;
        return g;
    }

    void setFont(TextFont f) {
        font = f;
    }

    void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /** Draws the string with the current font; anchor as in Graphics.drawString. */
    void drawString(String s, int x, int y, int anchor) {
        font.drawString(graphics, s, x, y, anchor);
    }

    void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    void translate(int x, int y) {
        graphics.translate(x, y);
    }

    void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        graphics.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
    }

    /**
     * Reads back the pixels of the area (x, y, w, h), in translated coordinates. Only an offscreen
     * context (see {@link #create}) can be read; a canvas context leaves rgb unchanged.
     */
    void getRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h) {
        if (image != null) {
            image.getRGB(rgb, offset, scan, x + graphics.getTranslateX(), y + graphics.getTranslateY(), w, h);
        }
    }
}
