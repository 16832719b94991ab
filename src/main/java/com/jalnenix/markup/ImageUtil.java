package com.jalnenix.markup;

import javax.microedition.lcdui.Image;

/**
 * Loads images (jar resources and fetched content) and scales them.
 */
final class ImageUtil {
    private ImageUtil() {}

    /**
     * @param path a jar resource ("/x.png") or a content path, fetched as ScriptException.fetchBytes does
     * @return the image, or null if there is no such image
     */
    static Image loadImage(String path) {
        byte[] data = ScriptException.fetchBytes(path, false, null);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** @return img scaled to w x h (nearest neighbour, alpha kept); img itself when it has that size. */
    static Image scale(Image img, int w, int h) {
        int sw = img.getWidth(), sh = img.getHeight();
        if (sw == w && sh == h) {
            return img;
        }
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        ImageScaler.scaleImage(src, sw, sh, dst, w, h);
        return Image.createRGBImage(dst, w, h, true);
    }
}
