package com.jalnenix.markup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * `barrel`: a row (or column) of items wrapping around, the selected one itemsBefore places from the start, marked
 * by a cursor image; LEFT/RIGHT (UP/DOWN) move the selection over duration ms, FIRE runs the selected item.
 */
class BarrelView extends BaseContext {
    final Object[] element;
    final boolean vertical;
    int selectedIndex;
    /** Time of the scrolling animation in ms, 0 jumps. */
    int duration;
    private final int itemsBefore;
    /** Cursor while focused, and while not focused (uf). */
    private final Image cursor, idleCursor;
    /** The cursor is drawn over the items (clayer "top"), else under them. */
    private final boolean cursorOnTop;
    private ScheduledTask animation;

    BarrelView(Object[] el, int itemsBefore, String cursorImg, String uf, String clayer, boolean vertical) {
        element = el;
        this.itemsBefore = itemsBefore;
        this.vertical = vertical;
        cursor = load(cursorImg);
        idleCursor = load(uf);
        cursorOnTop = "top".equals(clayer);
    }

    private static Image load(String src) {
        return src == null ? null : ImageUtil.loadImage(src);
    }

    boolean isFocusable(Object[] e) {
        return count(e) > 0;
    }

    boolean tryFocus(Object[] e, boolean first, boolean check) {
        // makeVisible is asked only when check is set; false means the barrel is not in view yet,
        // and the focus stays where it was.
        if (count(e) == 0 || check && !CanvasRenderer.makeVisible(e)) {
            return false;
        }
        // Entering the barrel always focuses the selected item, never the first or last one.
        meta(e)[5] = selectedIndex;
        CanvasRenderer.tryFocus(child(e, selectedIndex), true, false);
        return true;
    }

    void updateState(Object[] e, Object[] c) {
        // With no focused child given, the selected item takes the focus, so the focus follows the
        // selection.
        if (c == null && count(e) > 0) {
            c = child(e, selectedIndex);
            CanvasRenderer.tryFocus(c, true, false);
        }
        super.updateState(e, c);
        // The base class leaves the index of the focused child here, or -2. A different index of 0
        // or more means an item was focused directly, so the selection jumps to it without
        // sliding.
        int i = meta(e)[5];
        if (i >= 0 && i != selectedIndex) {
            selectedIndex = i;
            place(e, 0);
        }
    }

    /** Stretches across (a vertical barrel also along, when given a height). */
    boolean stretches(Object[] e, boolean vertical) {
        // A barrel always stretches across; it stretches along its axis only when vertical.
        return !vertical || this.vertical;
    }

    /** The value of the selected item. */
    String getText(Object[] e) {
        return count(e) > 0 ? CanvasRenderer.getText(child(e, selectedIndex)) : "";
    }

    boolean handleCommand(Object[] e, int key, int action) {
        int n = count(e);
        if (n == 0) {
            return false;
        }
        // The selected item sees the key first; only keys it leaves unhandled move the selection.
        if (CanvasRenderer.handleCommand(child(e, selectedIndex), key, action)) {
            return true;
        }
        int i = target(action, n);
        if (i < 0) {
            return false;
        }
        select(e, i);
        return true;
    }

    /** @return the item the key moves the selection to, or -1 */
    int target(int action, int n) {
        int d = action == (vertical ? Canvas.UP : Canvas.LEFT) ? -1 : action == (vertical ? Canvas.DOWN : Canvas.RIGHT) ? 1 : 0;
        // The selection wraps around. With n = 5 and item 0 selected, LEFT gives (0 - 1 + 5) % 5 =
        // 4. With fewer than 2 items there is nowhere to move.
        return d == 0 || n < 2 ? -1 : (selectedIndex + d + n) % n;
    }

    /** Moves the selection (and the focus when the element has it) to item i. */
    final void select(Object[] e, int i) {
        Object[] c = child(e, i);
        int[] p = meta(c);
        // This is the item's position before it is placed again, which may be partway through a
        // running slide.
        int before = vertical ? p[2] : p[1];
        // The focus moves only while the element has it (meta[5] >= 0); otherwise only the
        // selection changes.
        if (meta(e)[5] >= 0) {
            CanvasRenderer.resetState(child(e, selectedIndex));
            meta(e)[5] = i;
            CanvasRenderer.tryFocus(c, true, false);
        }
        selectedIndex = i;
        place(e, 0);
        if (animation != null) {
            // Any running slide is cancelled; the new one starts from where the item was shown
            // last.
            TaskScheduler.cancelFor(animation);
            animation = null;
        }
        final int from = before - (vertical ? p[2] : p[1]);
        if (duration > 0 && from != 0) {
            // start where the item was and slide to its place
            place(e, from);
            animation = new ScheduledTask(e) {
                public int tick(long elapsed) {
                    // The shift shrinks linearly. With from = 60 and duration = 200, at 50 ms it
                    // is 60 * 150 / 200 = 45. At or after the duration it is 0, which ends the
                    // task.
                    int s = elapsed >= duration ? 0 : (int) (from * (duration - elapsed) / duration);
                    // Placing moves items that painting reads, so it is done under the renderer's
                    // lock.
                    synchronized (CanvasRenderer.lock) {
                        place(element, s);
                    }
                    CanvasRenderer.repaint(element);
                    return s == 0 ? -1 : period;
                }
            };
            // A frame every 40 ms, about 25 a second.
            animation.setTiming(40, 40);
            TaskScheduler.schedule(animation);
        }
        CanvasRenderer.repaint(e);
    }

    /** Places the items inside the borders, moved by shift px along the axis. */
    final void place(Object[] e, int shift) {
        int[] m = meta(e), cs = insets(e);
        int n = count(e);
        if (n > 0) {
            // The double modulo keeps the start index non-negative. With item 0 selected,
            // itemsBefore 2 and n = 5: (-2 % 5 + 5) % 5 = 3, so items 3 and 4 come before the
            // selected one.
            layoutItems(((selectedIndex - itemsBefore) % n + n) % n, m[1] + cs[0] + (vertical ? 0 : shift),
                    m[2] + cs[1] + (vertical ? shift : 0), CanvasRenderer.getChildArray(e));
        }
    }

    void layout(Object[] e, int x, int y, int w, int h) {
        int[] m = meta(e), cs = insets(e), s = measure(e, w - cs[0] - cs[2]);
        m[1] = x;
        m[2] = y;
        m[3] = w;
        // A vertical barrel with a given height keeps it. Otherwise a vertical barrel is the sum
        // of the item heights, and a horizontal one is as tall as its tallest item, plus insets.
        m[4] = vertical && h > 0 ? h : s[vertical ? 2 : 1] + cs[1] + cs[3];
        place(e, 0);
    }

    /** Lays the items out w wide; @return their largest width, largest height and total height. */
    final int[] measure(Object[] e, int w) {
        int[] s = new int[3];
        for (int i = 0, n = count(e); i < n; i++) {
            int[] p = meta(child(e, i));
            // Items are laid out at 0,0 only to learn their sizes; place() positions them
            // afterwards.
            CanvasRenderer.layoutElement(child(e, i), 0, 0, w, 0);
            s[0] = Math.max(s[0], p[3]);
            s[1] = Math.max(s[1], p[4]);
            s[2] += p[4];
        }
        return s;
    }

    /** Places the items one after the other from (x, y), starting with item first and wrapping around. */
    void layoutItems(int first, int x, int y, Object[][] children) {
        for (int i = 0, n = children.length; i < n; i++) {
            Object[] c = children[(first + i) % n];
            int[] p = meta(c);
            CanvasRenderer.layoutElement(c, x, y, p[3], p[4]);
            if (vertical) {
                y += p[4];
            } else {
                x += p[3];
            }
        }
    }

    void paint(Object[] e, GraphicsContext g) {
        frame(e, g);
        int[] m = meta(e), cs = insets(e);
        // The clip is the inside of the border, so items wrapping past either end are cut off.
        CanvasRenderer.pushClip(g, m[1] + cs[0], m[2] + cs[1], m[3] - cs[0] - cs[2], m[4] - cs[1] - cs[3]);
        try {
            Object[][] c = CanvasRenderer.getChildArray(e);
            if (!cursorOnTop) {
                paintCursor(e, c, g);
            }
            for (int i = 0; i < c.length; i++) {
                paintItem(c, i, g);
            }
            if (cursorOnTop) {
                paintCursor(e, c, g);
            }
        } finally {
            CanvasRenderer.restoreClip(g);
        }
    }

    private void paintCursor(Object[] e, Object[][] c, GraphicsContext g) {
        // The focused cursor is used while meta[5] >= 0, else the idle one; a null image draws no
        // cursor.
        Image img = meta(e)[5] >= 0 ? cursor : idleCursor;
        // Nothing is drawn when the selection is past the items.
        if (img != null && selectedIndex < c.length) {
            int[] p = meta(c[selectedIndex]);
            g.drawImage(img, p[1] + p[3] / 2, p[2] + p[4] / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void paintItem(Object[][] children, int index, GraphicsContext g) {
        CanvasRenderer.paint(children[index], g);
    }
}
