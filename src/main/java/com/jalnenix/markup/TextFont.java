package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;

/**
 * A font text is measured and drawn with: a system font or a bitmap font (see FontFactory).
 */
abstract class TextFont {
    /**
     * Line height in pixels; Ticker uses it as its content height.
     */
    abstract int getHeight();

    abstract int charWidth(char c);

    abstract int substringWidth(String s, int offset, int length);

    int stringWidth(String s) {
        // s must not be null; the width is that of the whole string.
        return substringWidth(s, 0, s.length());
    }

    /** @return true when the font cannot be made bold, italic or underlined (bitmap fonts). */
    abstract boolean isFixedStyle();

    /** @return the lcdui face, style and size of the font (system font values for a bitmap font). */
    abstract int getFace();

    abstract int getStyle();

    abstract int getSize();

    /** Draws s at (x, y) on g; anchor as in Graphics.drawString. */
    abstract void drawString(Graphics g, String s, int x, int y, int anchor);
}
