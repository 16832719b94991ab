package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * `mirror`: its child with a reflection on the sides of dirMask (u1 d2 l4 r8), sizePct of the child large and
 * decal px away, fading from alphaStart % next to the child to alphaEnd % at its far end.
 */
final class MirrorView extends BaseContext {
    /**
     * Child sizes come from the child's metadata after layout, so these fields only scale them and
     * set gaps and fading.
     */
    private final int dirMask, sizePct, decal, alphaStart, alphaEnd;

    MirrorView(Object[] el, int dirMask, int sizePct, int decal, int alphaStart, int alphaEnd) {
        this.dirMask = dirMask;
        this.sizePct = sizePct;
        this.decal = decal;
        this.alphaStart = alphaStart;
        this.alphaEnd = alphaEnd;
    }

    /** Room taken by the reflection on side bit. */
    private int room(int bit, int size) {
        // Example: 40 px child, sizePct 50, decal 2: 40 * 50 / 100 + 2 = 22 px on that side.
        return (dirMask & bit) != 0 ? size * sizePct / 100 + decal : 0;
    }

    void layout(Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e);
        m[1] = x;
        m[2] = y;
        m[3] = m[4] = 0;
        if (count(e) == 0) {
            return;
        }
        Object[] c = child(e, 0);
        int[] p = meta(c);
        // A first pass at height 0 gives the child's own size, which the reflection rooms need.
        // The second pass shifts it past the left and upper rooms.
        CanvasRenderer.layoutElement(c, x, y, w, 0);
        int l = room(4, p[3]), r = room(8, p[3]), u = room(1, p[4]), d = room(2, p[4]);
        CanvasRenderer.layoutElement(c, x + l, y + u, p[3], p[4]);
        m[3] = l + p[3] + r;
        m[4] = u + p[4] + d;
    }

    void paint(Object[] e, GraphicsContext g) {
        if (count(e) == 0) {
            return;
        }
        Object[] c = child(e, 0);
        CanvasRenderer.paint(c, g);
        int[] p = meta(c);
        int cw = p[3], ch = p[4];
        if (cw <= 0 || ch <= 0) {
            return;
        }
        int[] px = CanvasRenderer.renderPixels(c, g);
        for (int side = 0; side < 4; side++) {
            boolean rows = side < 2;
            int full = rows ? ch : cw, len = full * sizePct / 100, span = rows ? cw : ch;
            // Bit 1 << side is u1 d2 l4 r8 for sides 0..3, matching dirMask.
            if ((dirMask & 1 << side) == 0 || len <= 0) {
                continue;
            }
            // up and left: the line next to the child is the last of the buffer
            boolean before = side == 0 || side == 2;
            int[] out = new int[len * span];
            for (int k = 0; k < len; k++) {
                // Row k = 0 sits next to the child with alphaStart. alphaEnd is approached but
                // never reached: start 60, end 0, len 10 gives 60, 54, ..., 6.
                int a = alphaStart + (alphaEnd - alphaStart) * k / len;
                // Source lines run from the child's edge inward, which mirrors them.
                int src = before ? k : full - 1 - k, dst = before ? len - 1 - k : k;
                for (int i = 0; i < span; i++) {
                    int v = rows ? px[src * cw + i] : px[i * cw + src];
                    // Only the alpha byte is scaled; the colour bits are kept.
                    out[rows ? dst * span + i : i * len + dst] = ((v >>> 24) * a / 100) << 24 | v & 0xFFFFFF;
                }
            }
            // Before sides sit decal + len px ahead of the child; after sides sit decal px past
            // its far edge.
            int ox = side == 2 ? p[1] - decal - len : side == 3 ? p[1] + cw + decal : p[1];
            int oy = side == 0 ? p[2] - decal - len : side == 1 ? p[2] + ch + decal : p[2];
            // as an image: MicroEmulator's drawRGB ignores the translation and the clip
            g.drawImage(Image.createRGBImage(out, rows ? span : len, rows ? len : span, true), ox, oy, Graphics.LEFT | Graphics.TOP);
        }
    }
}
