package com.jalnenix.markup;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Makes TextFonts: system fonts, and bitmap fonts from a glyph strip (fontdef src.png + src.cfg).
 * <p>
 * The .cfg file is UTF-8 text of two lines: the first holds the characters in the order their glyphs
 * stand in the strip, left to right without gaps; the second holds the width in pixels of each glyph,
 * separated by spaces. Every glyph is as high as the strip. Example: {@code "AB \n7 6 3"}.
 */
final class FontFactory {
    private FontFactory() {}

    static TextFont defaultFont() {
        return new SystemFont(Font.getDefaultFont());
    }

    static TextFont create(int face, int style, int size) {
        return new SystemFont(Font.getFont(face, style, size));
    }

    /**
     * @param color RGB the glyph pixels are painted in (their alpha is kept), or -1 to draw the strip as it is
     */
    static TextFont create(Image glyphs, byte[] cfg, int color) {
        String text;
        try {
            text = new String(cfg, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(cfg);
        }
        int eol = text.indexOf('\n');
        String chars = text.substring(0, eol);
        if (chars.endsWith("\r")) {
            chars = chars.substring(0, chars.length() - 1);
        }
        int n = chars.length();
        int[] x = new int[n + 1];
        String widths = text.substring(eol + 1).trim() + " ";
        for (int i = 0, p = 0; i < n; i++) {
            while (widths.charAt(p) == ' ') {
                p++;
            }
            int q = widths.indexOf(' ', p);
            x[i + 1] = x[i] + Integer.parseInt(widths.substring(p, q));
            p = q;
        }
        if (color != -1) {
            int w = glyphs.getWidth(), h = glyphs.getHeight();
            int[] rgb = new int[w * h];
            glyphs.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = rgb.length - 1; i >= 0; i--) {
                rgb[i] = (rgb[i] & 0xff000000) | (color & 0xffffff);
            }
            glyphs = Image.createRGBImage(rgb, w, h, true);
        }
        return new BitmapFont(glyphs, chars, x);
    }

    /** A TextFont over an lcdui Font. */
    static final class SystemFont extends TextFont {
        private final Font font;

        SystemFont(Font f) {
            font = f;
        }

        int getHeight() {
            return font.getHeight();
        }

        int charWidth(char c) {
            return font.charWidth(c);
        }

        int substringWidth(String s, int offset, int length) {
            return font.substringWidth(s, offset, length);
        }

        int stringWidth(String s) {
            return font.stringWidth(s);
        }

        boolean isFixedStyle() {
            return false;
        }

        int getFace() {
            return font.getFace();
        }

        int getStyle() {
            return font.getStyle();
        }

        int getSize() {
            return font.getSize();
        }

        void drawString(Graphics g, String s, int x, int y, int anchor) {
            g.setFont(font);
            g.drawString(s, x, y, anchor);
        }
    }

    /** A TextFont drawn from a glyph strip; characters not in the strip take no room and are not drawn. */
    static final class BitmapFont extends TextFont {
        private final Image glyphs;
        private final String chars;
        /** x[i] is where the glyph of chars.charAt(i) starts in the strip, x[i + 1] where it ends. */
        private final int[] x;

        BitmapFont(Image glyphs, String chars, int[] x) {
            this.glyphs = glyphs;
            this.chars = chars;
            this.x = x;
        }

        int getHeight() {
            return glyphs.getHeight();
        }

        int charWidth(char c) {
            int i = chars.indexOf(c);
            return i < 0 ? 0 : x[i + 1] - x[i];
        }

        int substringWidth(String s, int offset, int length) {
            int w = 0;
            for (int i = offset + length - 1; i >= offset; i--) {
                w += charWidth(s.charAt(i));
            }
            return w;
        }

        boolean isFixedStyle() {
            return true;
        }

        int getFace() {
            return Font.FACE_SYSTEM;
        }

        int getStyle() {
            return Font.STYLE_PLAIN;
        }

        int getSize() {
            return Font.SIZE_MEDIUM;
        }

        void drawString(Graphics g, String s, int px, int py, int anchor) {
            int h = glyphs.getHeight();
            if ((anchor & Graphics.HCENTER) != 0) {
                px -= stringWidth(s) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                px -= stringWidth(s);
            }
            if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
                py -= h;
            }
            for (int k = 0, n = s.length(); k < n; k++) {
                int i = chars.indexOf(s.charAt(k));
                if (i >= 0) {
                    int w = x[i + 1] - x[i];
                    if (w > 0) {
                        g.drawRegion(glyphs, x[i], 0, w, h, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
                    }
                    px += w;
                }
            }
        }
    }
}
