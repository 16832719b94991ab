package com.jalnenix.markup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * `carousel`: items on an ellipse seen tilt degrees from above, the selected one in front; with 3d="t" the items
 * further back are smaller (perspective of a fov degrees view). LEFT/RIGHT turn it, FIRE runs the front item.
 */
final class CarouselView extends BarrelView {
    /** Alignment of the carousel in the element (ah) and of the items on their place (av): 0, 1 or 2 halves. */
    private final int alignH, alignV;
    private final int widthPct;
    private final double tilt, fov;
    private final boolean perspective;
    private int cx, cy, rx, ry;
    /** Scale (%) and scaled image of each item; items in painting order (back to front). */
    private int[] scales = new int[0], order;
    private Image[] images, sources;

    CarouselView(Object[] el, String ah, String av, int tilt, int fov, String renderType, int widthPct,
            String cursorImg) {
        // This gives no items before the selected one, no idle cursor, a cursor under the items
        // ("bot" is not "top"), and a horizontal layout.
        super(el, 0, cursorImg, null, "bot", false);
        alignH = CanvasRenderer.parseAlign(ah);
        alignV = CanvasRenderer.parseAlign(av);
        this.widthPct = widthPct;
        // The sine is kept: ry = rx * sin(tilt), so a tilt of 30 gives ry = rx / 2.
        this.tilt = Math.sin(Math.toRadians(tilt));
        this.fov = Math.tan(Math.toRadians(fov));
        perspective = "t".equals(renderType);
    }

    void layout(Object[] e, int x, int y, int w, int h) {
        int cw = widthPct > 0 ? w * widthPct / 100 : w;
        // Items are measured at half the carousel's width.
        int[] m = meta(e), cs = insets(e), s = measure(e, cw / 2);
        // rx keeps the widest item inside the borders; it is 0 when the items are too wide.
        rx = Math.max(0, (cw - cs[0] - cs[2] - s[0]) / 2);
        ry = (int) (rx * tilt);
        cx = x + (w - cw) * alignH / 2 + cw / 2;
        cy = y + cs[1] + ry + s[1] * alignV / 2;
        m[1] = x;
        m[2] = y;
        m[3] = w;
        m[4] = 2 * ry + s[1] + cs[1] + cs[3];
        place(e, 0);
    }

    /** Puts each item on its point of the ellipse, the selected one in front (bottom). */
    void layoutItems(int first, int x, int y, Object[][] children) {
        int n = children.length;
        if (scales.length != n) {
            scales = new int[n];
            images = new Image[n];
            sources = new Image[n];
        }
        order = new int[n];
        double[] z = new double[n];
        for (int i = 0; i < n; i++) {
            // Angle from the selected item: at a = 0, z = cos a = 1 (front) and sin a = 0
            // (centre).
            double a = 2 * Math.PI * (i - selectedIndex) / n;
            z[i] = Math.cos(a);
            // Items further back are smaller. At the back (z = -1), with fov 45 (tangent 1), s =
            // 100 / 3 = 33%.
            int s = perspective ? (int) (100 / (1 + (1 - z[i]) * fov)) : 100;
            int[] p = meta(children[i]);
            int px = cx + (int) (rx * Math.sin(a) * s / 100), sh = p[4] * s / 100;
            int py = cy + (int) (ry * z[i]) - sh * alignV / 2 + sh / 2;
            CanvasRenderer.layoutElement(children[i], px - p[3] / 2, py - p[4] / 2, p[3], p[4]);
            Image img = CanvasRenderer.getKind(children[i]) == 13 ? CanvasRenderer.getImage(children[i]) : null;
            // Only kind 13 items get scaled copies, and only below 100%. A copy is made again only
            // when the scale or source image changes.
            if (s >= 100 || img == null) {
                images[i] = null;
            } else if (s != scales[i] || images[i] == null || sources[i] != img) {
                images[i] = ImageUtil.scale(img, Math.max(1, p[3] * s / 100), Math.max(1, sh));
            }
            scales[i] = s;
            sources[i] = img;
            // insert in painting order, furthest (back) first
            int j = i;
            // Insertion by z ascending puts the furthest items first; items with equal z keep
            // index order.
            for (; j > 0 && z[order[j - 1]] > z[i]; j--) {
                order[j] = order[j - 1];
            }
            order[j] = i;
        }
    }

    /** Paints the index-th item from the back. */
    void paintItem(Object[][] children, int index, GraphicsContext g) {
        // index is the painting position, not the item's index.
        int i = order[index];
        if (images[i] == null) {
            super.paintItem(children, i, g);
        } else {
            int[] p = meta(children[i]);
            g.drawImage(images[i], p[1] + p[3] / 2, p[2] + p[4] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
