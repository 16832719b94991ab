package com.jalnenix.markup;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Layout and painting of markup elements.
 */
public final class CanvasRenderer {
    public static final String platform;

    static {
        String p = System.getProperty("microedition.platform");
        platform = p;
    }

    private static String[] tagNames = {
        "carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody", "tfoot", "td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox", "hbox", "tick", "layer", "mirror"
    };

    private static String[] SOFTKEY_NAMES = { "oe", "os", "of", "ob" };
    private static int[]    SOFTKEY_SLOTS = {  0,    0,    1,    2    };

    private static volatile boolean painting;
    private static Image[][] altImages;

    static int[][] cellSizes;

    private static int[][] borderCache;

    static TextFont[] fonts;

    static int[] colors;

    static int[] backgroundColors;

    private static Image[] icons;

    private static int clipDepth = 0;

    static int counter;

    private static String[] childNamesCache;

    private static String[] values;

    private static Hashtable cache;

    private static byte[] buffer;

    /** Lays the element out at (x, y), storing its position and size in its metadata. */
    static synchronized void layoutElement(Object[] e, int x, int y, int w, int h) {
        if (isWrapped(e)) {
            ((ElementBehavior) e[4]).layout(e, x, y, w, h);
            return;
        }
        switch (getKind(e)) {
            case 1:
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                if (getMeta(e)[3] != w) {
                    if (getKind(e) == 14) {
                        if ("".equals((String) e[6])) {
                            getMeta(e)[3] = 0;
                            getMeta(e)[4] = 0;
                            return;
                        }
                    }
                    int[] cs = cellSizes[unpackHigh(getFlags(e))];
                    int w2 = w - (cs[0] + cs[2]);
                    int cx = x + cs[0];
                    int cy = y + cs[1];
                    int lineIdx = cy;
                    int px = cx;
                    getMeta(e)[3] = w2;
                    Vector lines = new Vector();
                    int wrapFlag = getMeta(e)[8] & 0x3fffffff;
                    int fi = unpackMid(getFlags(e));
                    TextFont f = fonts[fi];
                    int ch = f.getHeight();
                    String text = (String) e[6];
                    if ((getMeta(e)[8] & 0x40000000) != 0) {
                        int tw = f.stringWidth(text);
                        lines.addElement(newRecordOf4(0,       text.length(), 0,  0));
                        shiftPositions(lines,            0,  tw,          w2, wrapFlag);
                        getMeta(e)[4] = ch;
                        e[7] = lines;
                        Node tn = (Node) e[2];
                        if (tn != null && tn instanceof TextNode) { ((TextNode) tn).setText(text); }
                    } else {
                        // Break into lines at newlines and spaces, or mid-word when a word does not fit.
                        int sp = f.charWidth(' ');
                        int wiS = 0, wiE = 0, wi = 0, wiCc = 0;
                        int lc = 0;
                        int txTop = 0;
                        if (0 < ch) { txTop = ch; }
                        int hIdx = text.length();
                        for (int i = 0; i < hIdx; i++) {
                            char c = text.charAt(i);
                            int cw = f.charWidth(c);
                            if (c == '\n' || lc + cw >= w2) {
                                int end;
                                if (c != '\n') {
                                    if (wiE != wiS || px != cx) { lc -= wiCc; end = wiE; }
                                    else { end = i; wiE = i; wiCc = 0; }
                                } else {
                                    end = i;
                                    wiE = i + 1;
                                    wiCc = -cw;
                                }
                                while (end > wiS && text.charAt(end - 1) == ' ') {
                                    lc -= sp; end--;
                                }
                                if (wiS < end) {
                                    lines.addElement(newRecordOf4(wiS, end, px - cx, lineIdx - cy));
                                }
                                shiftPositions(lines, wi, lc, w2, wrapFlag);
                                wi = lines.size();
                                lc = wiCc + cw; px = cx; wiS = wiE;
                                lineIdx += txTop; txTop = ch;
                                continue;
                            }
                            if (c == ' ') {
                                wiE = i + 1;
                                wiCc = 0;
                            } else {
                                wiCc += cw;
                            }
                            lc += cw;
                        }
                        if (wiS >= text.length() && (text.length() != 0 || getKind(e) == 14)) {
                            txTop = 0;
                        } else {
                            lines.addElement(newRecordOf4(wiS, text.length(), px - cx, lineIdx - cy));
                        }
                        shiftPositions(lines, wi, lc, w2, wrapFlag);
                        if (lines.size() == 1 && (getMeta(e)[8] & 0x80000000) != 0) {
                            lc = f.stringWidth(text);
                            shiftPositions(lines, 0, lc, lc, wrapFlag);
                            if (lc < w2) {
                                getMeta(e)[3] = lc;
                            }
                        }
                        h = lineIdx - cy + txTop;
                        getMeta(e)[4] = h;
                        e[7] = lines;
                    }
                    w = getMeta(e)[3] + cs[0] + cs[2];
                    getMeta(e)[3] = w;
                    h = getMeta(e)[4] + cs[1] + cs[3];
                    getMeta(e)[4] = h;
                }
                return;
            }
            case 13:
            case 23:
            case 24: {
                Image img = (Image) e[5];
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                if (img == null) {
                    getMeta(e)[4] = 0; getMeta(e)[3] = 0;
                    return;
                }
                getMeta(e)[3] = img.getWidth();
                if (getKind(e) == 24) {
                    getMeta(e)[4] = img.getHeight() / getMeta(e)[7];
                } else if (getKind(e) == 23) {
                    getMeta(e)[4] = img.getHeight() / 2;
                } else {
                    getMeta(e)[4] = img.getHeight();
                }
                return;
            }
            case 10:
            case 11:
            case 12:
            case 17:
            case 25: {
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                // Fixed 30x30 placeholder unless the handler reports support.
                if (!ScriptException.videoHandler.isSupported()) {
                    getMeta(e)[3] = 30; getMeta(e)[4] = 30;
                }
                return;
            }
            case 15: {
                synchronized (e) {
                    getMeta(e)[1] = x; getMeta(e)[2] = y;
                    getMeta(e)[3] = w;
                    int size = childCount(getItems(e));
                    if (size == 0) {
                        getMeta(e)[4] = 0;
                        return;
                    }
                    int flags;
                    int fi = unpackHigh((flags = getFlags(e)));
                    int ch = cellSizes[fi][1] + cellSizes[fi][3] + fonts[unpackMid(flags)].getHeight();
                    getMeta(e)[4] = ch;
                    return;
                }
            }
            case 16: {
                synchronized (e) {
                    getMeta(e)[1] = x; getMeta(e)[2] = y;
                    getMeta(e)[3] = w;
                    int flags;
                    int fi;
                    int ch = cellSizes[fi = unpackHigh((flags = getFlags(e)))][1] + cellSizes[fi][3] + fonts[unpackMid(flags)].getHeight();
                    getMeta(e)[4] = ch * childCount(getItems(e));
                }
                return;
            }
            case 18: {
                wrapText(e, x, y, w, h);
                return;
            }
            case 19:
            case 22: {
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                return;
            }
            case 20:
            case 21: {
                if (getKind(e) == 20) w = 0;
                else h = 0;
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                getMeta(e)[3] = w; getMeta(e)[4] = h;
                return;
            }
            default: break;
        }
        getMeta(e)[1] = x; getMeta(e)[2] = y;
        getMeta(e)[3] = w; getMeta(e)[4] = h;
    }

    /** Paints through the element's attached node if it has one, otherwise paints its content directly. */
    static void paint(Object[] e, GraphicsContext g) {
        Node n = (Node) e[2];
        if (n != null) {
            if (!TaskScheduler.isScheduled(n) && !n.isDone()) TaskScheduler.schedule(n);
            n.paint(e, g);
            return;
        }
        paintContent(e, g);
    }

    static void paintContent(Object[] e, GraphicsContext g) {
        if (isWrapped(e)) {
            paintTo(e, g);
            try {
                if (hasVisibleClip(g)) ((ElementBehavior) e[4]).paint(e, g);
            } finally { restoreClip(g); }
            return;
        }
        switch (getKind(e)) {
            case 1:
                return;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                paintTo(e, g);
                try {
                    if (!hasVisibleClip(g)) {
                        return;
                    }
                } finally { restoreClip(g); }
            boolean en = getMeta(e)[5] == 0;
            int bx = getMeta(e)[1];
            int by = getMeta(e)[2];
            int flags = getFlags(e);
            int lw = getMeta(e)[3];
            int lh = getMeta(e)[4];
            drawFrame(flags, en, bx, by, lw, lh, g);

            int cellIdx = unpackHigh(flags);
            int xi = bx + cellSizes[cellIdx][0];
            int yr = by + cellSizes[cellIdx][1];
            String text = (String) e[6];

            Vector lines = (Vector) e[7];
            int minor = flags & 0x3f;
            g.setFont(fonts[unpackMid(flags)]);
            g.setColor(en ? backgroundColors[minor] : colors[minor]);

            int txTop = g.font.getHeight();

            int clipY = g.graphics.getClipY();
            int clipH = g.graphics.getClipHeight();
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                Object[] seg = (Object[]) lines.elementAt(i);
                String s = text.substring(getMeta(seg)[0], getMeta(seg)[1]);
                int yrS = yr + getMeta(seg)[3];
                if (yrS >= clipY - txTop && yrS <= clipY + clipH) {
                    g.drawString(s, xi + getMeta(seg)[2], yrS, 20);
                }
            }
                return;
            }

            case 10:
            case 11:
            case 12:
            case 17:
            case 25: {
                g.graphics.getTranslateX();
                g.graphics.getTranslateY();
                ScriptException.videoHandler.paint();
                return;
            }

            case 13:
            case 23:
            case 24: {
                Image img = (Image) e[5];
                if (img != null) {
                    paintTo(e, g);
                    try {
                        if (!hasVisibleClip(g)) {
                            return;
                        }
                        int ind = getMeta(e)[2];
                        if (getKind(e) == 23 && getMeta(e)[5] == 0) {
                            ind -= img.getHeight() / 2;
                        }
                        g.drawImage(img, getMeta(e)[1], ind, 20);
                    } finally { restoreClip(g); }
                }
                return;
            }

            case 15: {
                synchronized (e) {
                int size = childCount(getItems(e));
                if (size == 0) {
                    return;
                }
                paintTo(e, g);
                try {
                    if (!hasVisibleClip(g)) {
                        return;
                    }
            int bx = getMeta(e)[1];
            int by = getMeta(e)[2];
            int lw = getMeta(e)[3];
            int lh = getMeta(e)[4];
            int flags = getFlags(e);
            int hi = flags & 0x3f;
            int[] cs = cellSizes[unpackHigh(flags)];
            g.setFont(fonts[unpackMid(flags)]);
            Object[] opts = getItems(e);
            int sel = findSelectedIndex(e);
            if (sel == -1) { sel = 0; }
            boolean en = getMeta(e)[5] != -1;

            if (flags > 0) {
                drawFrame(flags, en, bx, by, lw, lh, g);
            }
            Image ic = icons[hi];
            if (getMeta(e)[5] != 0) { ic = null; }
            if (ic != null) {
                int icH = ic.getHeight() / 2;
                pushClip(g, bx + cs[0], by + cs[1],
                        lw - cs[0] - cs[2], icH);
                try {
                    g.drawImage(ic, bx + cs[0], by + cs[1], 20);
                    g.drawImage(ic, bx + lw - cs[2] - ic.getWidth(),
                            by + cs[1] - icH, 20);
                } finally { restoreClip(g); }
            }
            g.setColor(en ? backgroundColors[hi] : colors[hi]);
            String pr = getAttributeOr(getChildAt(opts, sel), "te", "");
            g.drawString(pr, bx + lw / 2, by + cs[1], 17);
                } finally { restoreClip(g); }
                return;
                }
            }

            case 16: {
                synchronized (e) {
                painting = true;
                paintTo(e, g);
                try {
                    if (!hasVisibleClip(g)) {
                        return;
                    }
                if (childCount(getItems(e)) == 0) { return; }
            int bx = getMeta(e)[1];
            int by = getMeta(e)[2];
            int lw = getMeta(e)[3];
            int lh = getMeta(e)[4] / childCount(getItems(e));
            int active = getMeta(e)[5];
            int flags = getFlags(e);
            int hi = flags & 0x3f;
            int cy = cellSizes[unpackHigh(flags)][1];
            g.setFont(fonts[unpackMid(flags)]);
            Object[] opts = getItems(e);
            int size = childCount(getItems(e));
            for (int i = 0; i < size; i++) {
                boolean en = i == active;
                if (flags > 0) {
                    drawFrame(flags + i % 2, en, bx, by + lh * i, lw, lh, g);
                }
                g.setColor(en ? backgroundColors[hi] : colors[hi]);
                String pr = getAttributeOr(getChildAt(opts, i), "te", "");
                g.drawString(pr, bx + lw / 2, by + cy + lh * i, 17);
            }
                } finally { restoreClip(g); painting = false; }
                return;
                }
            }

            case 18: {
                synchronized (e) {
                paintTo(e, g);
                try {
                    if (hasVisibleClip(g)) {
                        Object[] prev = (Object[]) ((Vector) e[4]).elementAt(0);
                        int size = ((Vector) e[4]).size();
                        for (int i = 1; i < size; i++) {
                            Object[] cur = (Object[]) ((Vector) e[4]).elementAt(i);
                            int ci0 = getMeta(prev)[0];
                            int ci1 = getMeta(cur)[0];
                            while (ci0 < ci1) {
                                Object[] m = (Object[]) ((Vector) e[3]).elementAt(ci0++);
                                int fi = getMeta(m)[4];
                                Object[] fn = (Object[]) ((Vector) e[4]).elementAt(fi);
                                int tx = getMeta(m)[2] + getMeta(e)[1];
                                int ty = getMeta(m)[3] + getMeta(e)[2];
                                String s = ((String) fn[1]).substring(getMeta(m)[0], getMeta(m)[1]);

                                int txTop = ((TextFont) fn[0]).getHeight();
                                int clipY = g.graphics.getClipY();
                                int clipH = g.graphics.getClipHeight();
                                if (ty >= clipY - txTop && ty <= clipY + clipH) {
                                    g.setColor(getMeta(fn)[1]);
                                    g.setFont((TextFont) fn[0]);
                                    g.drawString(s, tx, ty, 20);
                                    g.setColor(0);
                                }
                            }
                            prev = cur;
                        }
                    }
                } finally { restoreClip(g); }
                return;
                }
            }

            case 19:
                return;

            case 20:
            case 21:
                return;

            case 22:
                return;

            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }


    /** Reads the {@code pre} attribute from the widget's data node. */
    static String getPrefix(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getItems(e), "pre");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /** Reads the integer {@code count} attribute from the widget's data node. */
    static int getCount(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getIntAttribute(getItems(e), "count", 0);
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /** Increments the {@code count} attribute by one. */
    static void incrementCount(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16: {
                int cnt = getCount(e);
                setAttribute(getItems(e), "count", String.valueOf(cnt + 1));
                return;
            }
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static void addItem(Object[] e, String text, String value, String url, int maxItems) {
        switch (getKind(e)) {
            case 15:
            case 16: {
                if (url != null) {
                    ImageUtil.load(url);
                }
                if (text == null) { text = ""; }
                Object[] o = newTextNode("v");
                setAttribute(o, "te", text);
                if (url != null) { setAttribute(o, "src", url); }
                if (value != null) { setAttribute(o, "va", value); }
                if (maxItems > 0) {
                    Object[] items = getItems(e);
                    ensureChildren(items, o);
                    Vector ch = (Vector) items[0];
                    ch.insertElementAt(o, 0);
                    ch.insertElementAt("", 1);
                    while (childCount(getItems(e)) > maxItems) {
                        removeChild(getItems(e), childCount(getItems(e)) - 1);
                    }
                } else {
                    setChildren(getItems(e), o);
                }
                refresh(e, false);
                if (getMeta(e)[5] == -2) { getMeta(e)[5] = 0; }
                return;
            }
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static boolean[] getCheckedStates(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16: {
                Object[] opts = getItems(e);
                int size = childCount(opts);
                boolean[] arr = new boolean[size];
                int len = arr.length;
                for (int i = 0; i < len; i++) {
                    arr[i] = "t".equals(getChildText(opts, i));
                }
                return arr;
            }
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /** Returns the number of items in the widget. */
    static int getSize(Object[] e) {
        switch (getKind(e)) {
            case 15:
                return childCount(getItems(e));
            case 16:
                return childCount(getItems(e));
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static String getText(Object[] e, int idx) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getChildAt(getItems(e), idx), "te");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static String getValue(Object[] e, int idx) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getChildAt(getItems(e), idx), "va");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static String getSource(Object[] e, int idx) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getChildAt(getItems(e), idx), "src");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

}
