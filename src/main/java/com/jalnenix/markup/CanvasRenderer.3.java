package com.jalnenix.markup;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class CanvasRenderer {
    public static final String PLATFORM = System.getProperty("microedition.platform");

    private static String[] tagNames = {"carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody", "tfoot",
            "td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox", "hbox",
            "tick", "layer", "mirror"};

    static final String[] STYLE_KEYS = {"s1", "s1i", "s2", "s2i", "scl", "scli", "sop", "sopi"};

    private static String[] SOFTKEY_NAMES = {"oe", "os", "of", "ob"};

    static int[][] layoutTables;

    private static int[] columnWidths;

    private static int[] rowHeights;

    private static int[] columnStarts;

    private static int[] rowStarts;

    static int[] metrics;

    private static Image[] icons;

    private static int[] fontSizes;

    private static int stateCounter = 0;

    static char lastKeyChar;

    private static Command selectCommand;

    private static Command backCommand;

    static Screen screen;

    static int selectedIndex;

    static Vector pendingEvents = null;

    static Object[] delayedRoot;

    static int counter;

    static volatile Canvas canvas = null;

    static ScriptException lastError;

    private static int frameCount;

    private static int dirtyMin = Integer.MAX_VALUE;

    private static int dirtyMaxX = Integer.MIN_VALUE;

    private static int dirtyMaxY = Integer.MIN_VALUE;

    private static Canvas canvas2;

    static Object lock;

    static String title;

    private static String currentTitle;

    private static String[] pendingArgs;

    private static volatile Object pendingTarget;

    static int screenIndex;

    static void removeNamed(Object[] record, String elementId) {
        switch (getKind(record)) {
            case 15:
            case 16:
            case 17: {
                int count = childCount(getItems(record));
                for (int i = 0; i < count; i++) {
                    if (getValue(record, i).equals(elementId)) {
                        removeAt(record, i);
                        return;
                    }
                }
                return;
            }
        }
        throw new ScriptException(0, "Invalid type " + getKind(record));
    }

    static void removeAt(Object[] record, int index) {
        switch (getKind(record)) {
            case 15:
            case 16:
            case 17:
                removeChild(getItems(record), index);
                processEvents(record, false);
                break;
            default:
                throw new ScriptException(0, "Invalid type " + getKind(record));
        }
    }

    static String getText(Object[] record) {
        if (isWrapped(record))
            return ((ElementBehavior) record[4]).getText(record);
        switch (getKind(record)) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14:
            case 23:
            case 24:
                return (String) record[4];
            case 10:
            case 11:
            case 12:
            case 25:
                return "";
            case 15:
            case 16:
                int selected;
                if ((selected = findSelectedIndex(record)) == -1)
                    return "";
                record = getItemAt(getItems(record), selected);
                return getAttribute(record, "va");
            case 18:
                Vector text = (Vector) record[4];
                Object[] meta = (Object[]) text.elementAt(1);
                return (String) meta[1];
        }
        throw new ScriptException(0, "Invalid type " + getKind(record));
    }

    static void setText(Object[] record, String text) {
        if (isWrapped(record)) {
            ((ElementBehavior) record[4]).setText(record, text);
            return;
        }
        switch (getKind(record)) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                if (text.equals((String) record[4]))
                    return;
                boolean updated = false;
                synchronized (lock) {
                    record[4] = text;
                    switch (getKind(record)) {
                        case 2:
                            record[6] = text;
                            break;
                        case 3:
                        case 14:
                            record[6] = text;
                            if (getParent(record) == null)
                                return;
                            break;
                        case 6:
                            record[6] = (text.length() == 0) ? "" : "*****";
                            break;
                        case 7: {
                            // digits and '#' are always kept, each remaining allowed character only once
                            String numericChars = "+";
                            String allowed = "0123456789#";
                            Object[] el = record;
                            String val = (String) el[4];
                            StringBuffer buf = new StringBuffer(val.length());
                            for (int i = 0, n = val.length(); i < n; i++) {
                                char c = val.charAt(i);
                                if (allowed.indexOf(c) != -1) {
                                    buf.append(c);
                                    continue;
                                }
                                int idx = numericChars.indexOf(c);
                                if (idx != -1) {
                                    buf.append(c);
                                    StringBuffer sb = new StringBuffer(numericChars);
                                    sb.deleteCharAt(idx);
                                    numericChars = sb.toString();
                                }
                            }
                            el[6] = buf.toString();
                            el[4] = (String) el[6];
                            break;
                        }
                        case 9: {
                            Object[] numField = record;
                            try {
                                Integer.parseInt((String) numField[4]);
                                numField[6] = (String) numField[4];
                            } catch (NumberFormatException e1) {
                                numField[6] = "";
                                numField[4] = "";
                            }
                            if (text.length() == 0) {
                                record[6] = "";
                            } else {
                                record[6] = "*****";
                            }
                            break;
                        }
                        default:
                            record[6] = text;
                            break;
                    }
                    if (updateLayout(record))
                        updated = processEvents(record, true);
                    else
                        renderTree(record);
                }
                if (updated)
                    repaintCurrent();
                return;
            }
            case 10:
            case 11:
            case 12:
            case 17:
            case 25:
                return;
            case 13:
            case 23:
            case 24: {
                if (text.equals((String) record[4]))
                    return;
                record[4] = text;
                Image imgRef = null;
                if (!"".equals(text)) {
                    int targetWidth = getMeta(record)[8], targetHeight = getMeta(record)[9];
                    if (targetWidth != -1 && targetHeight == -1) {
                        imgRef = loadImagePercent(text, targetWidth);
                    } else if (targetWidth != -1 && targetHeight != -1) {
                        imgRef = loadImageSized(text, targetWidth, targetHeight);
                    } else {
                        imgRef = ImageUtil.loadImage(text);
                    }
                }
                record[5] = imgRef;
                if (getKind(record) == 24) {
                    Animator anim = (Animator) record[2];
                    if (!"".equals(text)) {
                        if (anim == null) {
                            setListener(record, new Animator(record));
                        } else {
                            anim.restart();
                        }
                    } else if (anim != null) {
                        anim.cancelled = true;
                    }
                }
                if (updateLayout(record)) {
                    processEvents(record, false);
                    return;
                }
                renderTree(record);
                return;
            }
            case 15:
                deselectValue(record, text);
                return;
            case 16:
                selectValue(record, text);
                return;
            case 18: {
                int cachedW = getMeta(record)[3];
                int cachedH = getMeta(record)[4];
                synchronized (record) {
                    getMeta(record)[5] = -1;
                    ((Vector) record[4]).removeAllElements();
                    ((Vector) record[4]).addElement(newFontRecord((Font) null, -1, (String) null));
                    ((Vector) record[3]).removeAllElements();
                    getMeta(record)[3] = 0;
                    getMeta(record)[4] = 0;
                }
                try {
                    int flags = getFlags(record);
                    int size = unpackMid(flags);
                    int style = flags & 0x3f;
                    int color = unpackHigh(flags);
                    StringBuffer sb = new StringBuffer();
                    sb.append("<text sfb=\"").append(style).append(",").append(size).append(",").append(color);
                    sb.append("\">").append(text).append("</text>");
                    byte[] frag = sb.toString().getBytes("UTF-8");
                    Object[] fragment = parseXml(frag, null);
                    Hashtable map = new Hashtable();
                    fragment = buildTextLayout(fragment, map);
                    Vector newSegments = (Vector) fragment[4];
                    record[4] = newSegments;
                } catch (UnsupportedEncodingException e) {
                }
                wrapText(record, getMeta(record)[1], getMeta(record)[2], cachedW, 0);
                if (cachedW != getMeta(record)[3] || cachedH != getMeta(record)[4]) {
                    processEvents(record, false);
                } else {
                    renderTree(record);
                }
                return;
            }
        }
        throw new ScriptException(0, "Invalid type " + getKind(record));
    }

    static void relayout(Object[] el) {
        pushClip(el, getMeta(el)[1], getMeta(el)[2], getMeta(el)[3], getMeta(el)[4]);
    }

    static boolean isLayoutValid(Object[] el) {
        return dispatchEvent(el, getMeta(el)[1], getMeta(el)[2], getMeta(el)[3], getMeta(el)[4]);
    }

    static void paintTo(Object[] el, GraphicsContext gc) {
        clipTo(gc, getMeta(el)[1], getMeta(el)[2], getMeta(el)[3], getMeta(el)[4]);
    }

    /** Lays the element out again; true when its size changed or was not known yet. */
    public static boolean updateLayout(Object[] el) {
        int w = getMeta(el)[3], h = getMeta(el)[4];
        if (w == Integer.MIN_VALUE || h == Integer.MIN_VALUE)
            return true;
        synchronized (lock) {
            getMeta(el)[3] = Integer.MIN_VALUE;
            getMeta(el)[4] = Integer.MIN_VALUE;
            layoutElement(el, getMeta(el)[1], getMeta(el)[2], w, h);
            return (w != getMeta(el)[3] || h != getMeta(el)[4]);
        }
    }

    // meta[0] holds the kind in the bits above 18 and the flags in the low 18 bits
    static int getKind(Object[] el) {
        return getMeta(el)[0] >>> 18;
    }

    static void setKind(Object[] el, int kind) {
        getMeta(el)[0] = getMeta(el)[0] & 0x3FFFF | kind << 18;
    }

    static int getFlags(Object[] el) {
        return getMeta(el)[0] & 0x3FFFF;
    }

    static void setFlags(Object[] el, int flags) {
        getMeta(el)[0] = getMeta(el)[0] & 0xFFFC0000 | flags & 0x3FFFF;
    }

    static int getX(Object[] el) {
        return getMeta(el)[1];
    }

    static void setX(Object[] el, int x) {
        getMeta(el)[1] = x;
    }

    static int getY(Object[] el) {
        return getMeta(el)[2];
    }

    static void setY(Object[] el, int y) {
        getMeta(el)[2] = y;
    }

    static int getWidth(Object[] el) {
        return getMeta(el)[3];
    }

    static void setWidth(Object[] el, int w) {
        getMeta(el)[3] = w;
    }

    static int getHeight(Object[] el) {
        return getMeta(el)[4];
    }

    static void setHeight(Object[] el, int h) {
        getMeta(el)[4] = h;
    }

    static int getIndex(Object[] el) {
        return getMeta(el)[5];
    }

    static void setIndex(Object[] el, int idx) {
        getMeta(el)[5] = idx;
    }

    static Object[] getParent(Object[] el) {
        return (Object[]) el[0];
    }

    static void setParent(Object[] el, Object[] p) {
        el[0] = p;
    }

    static String getName(Object[] el) {
        return (String) el[1];
    }

    static void setName(Object[] el, String n) {
        el[1] = n;
    }

    static void setListener(Object[] el, Node action) {
        Node existing;
        if ((existing = (Node) el[2]) != null)
            TaskScheduler.cancelFor(existing);
        el[2] = action;
    }

    static void setStyle(Object[] el, Screen s) {
        el[0] = s;
    }

    static Object[] createGroup(boolean forPopup, int flags, Vector children) {
        Object[] el = newStoreArray(6, 5);
        int baseKind = forPopup ? 17 : 18;
        setKind(el, 0x2000 | baseKind);
        getMeta(el)[5] = -1;
        setFlags(el, flags);
        ElementBehavior grp = new BoxContainer(el, children);
        el[4] = grp;
        return el;
    }

    private static void setChildren(Object[] parent, Vector newChildren) {
        parent[3] = newChildren;
        int count = newChildren.size();
        for (int i = 0; i < count; i++) {
            Object[] child = (Object[]) newChildren.elementAt(i);
            child[0] = parent;
        }
        if (newChildren.size() > 0)
            if (getMeta(parent)[5] != -1) {
                getMeta(parent)[5] = -2;
                tryFocus(parent, true, true);
                tryFocus(parent, true, false);
            }
    }

    static Object[] getChild(Object[] el, int index) {
        Vector children = (Vector) el[3];
        return (Object[]) children.elementAt(index);
    }

    static int indexOfChild(Object[] el, Object[] child) {
        Vector children = (Vector) el[3];
        return children.indexOf(child);
    }

    static int indexOfName(Object[] el, String name) {
        Vector children = (Vector) el[3];
        for (int i = 0; i < children.size(); i++) {
            Object[] child = (Object[]) children.elementAt(i);
            if (name.equals((String) child[1]))
                return i;
        }
        return -1;
    }

    static boolean isSpecial(Object[] el) {
        return (getKind(el) == 8209);
    }

    static Vector getChildren(Object[] el) {
        return (Vector) el[3];
    }

    static void assignChildren(Object[] el, Vector newChildren) {
        el[3] = newChildren;
    }

    static Object[] createElement(int kind, int flags, int span, String n, int pos, String[] softkeys, String initialText, String text) {
        Object[] el = newStoreArray(9, 9);
        setKind(el, kind);
        setFlags(el, flags);
        getMeta(el)[8] = span;
        getMeta(el)[5] = -1;
        el[5] = (n != null) ? n : "";
        getMeta(el)[7] = pos;
        setSoftkeyLabels(el, softkeys);
        boolean initialSelected = parseFlag(initialText, (kind != 14))
                || (softkeys != null && (softkeys[0] != null || softkeys[1] != null || softkeys[2] != null));
        setSelected(el, initialSelected);
        setText(el, text);
        return el;
    }

    private static void shiftPositions(Vector elements, int from, int oh, int nh, int shiftAmount) {
        int cy = (shiftAmount == 0) ? 1 : (nh - oh) * shiftAmount / 2;
        for (int i = from, n = elements.size(); i < n; i++)
            getMeta((Object[]) elements.elementAt(i))[2] = getMeta((Object[]) elements.elementAt(i))[2] + cy;
    }

    private static boolean isSelected(Object[] el) {
        return (getMeta(el)[6] == 1);
    }

    private static void setSelected(Object[] el, boolean selected) {
        getMeta(el)[6] = selected ? 1 : 0;
    }

    static Object[][] getChildArray(Object[] el) {
        Vector children = (Vector) el[3];
        Object[][] arr = new Object[children.size()][];
        children.copyInto((Object[]) arr);
        return arr;
    }

    private static boolean isWrapped(Object[] el) {
        return ((getKind(el) & 0x2000) == 8192);
    }

    static final int getBaseKind(Object[] el) {
        int kind;
        if (((kind = getKind(el)) & 0x2000) == 8192)
            return kind & 0xFFFFDFFF;
        return -1;
    }

    private static Object[] parseElement(Object[] tag, int type, int flags, Vector children, Hashtable context) {
        String name = ((String) tag[3]).trim(), cursorImg = getAttribute(tag, "cursor");
        String clayer = getAttributeOr(tag, "clayer", "bot"), uf = getAttribute(tag, "uf");
        String idAttr = getAttribute(tag, "n");
        Object[] el = newStoreArray(6, 5);
        ElementBehavior special = null;
        el[3] = children;
        setKind(el, type | 0x2000);
        setFlags(el, flags);
        getMeta(el)[5] = -1;
        getMeta(el)[3] = Integer.MIN_VALUE;
        getMeta(el)[4] = Integer.MIN_VALUE;
        if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Object[] child = (Object[]) e.nextElement();
                child[0] = el;
            }
        }
        switch (type) {
            case 0: {
                String ah = getAttributeOr(tag, "ah", "c");
                String av = getAttributeOr(tag, "av", "c");
                int tilt = getIntAttribute(tag, "tilt", 15);
                int fov = getIntAttribute(tag, "fov", 22);
                String renderType = getAttributeOr(tag, "3d", "t");
                int w = getPercentAttribute(tag, "width", 0);
                special = new CarouselView(el, ah, av, tilt, fov, renderType, w, cursorImg);
                break;
            }
            case 1: {
                int rsl = getIntAttribute(tag, "c", 0);
                int rsc = getIntAttribute(tag, "r", 0);
                special = new TableMenu(el, rsl, rsc, cursorImg, uf, clayer);
                break;
            }
            case 2: {
                String direction = getAttributeOr(tag, "direction", "h");
                int color = getColorAttribute(tag, "color", 16777215);
                int bl = getIntAttribute(tag, "size", 0);
                int dir = direction.equals("h") ? 0 : 1;
                special = new ProgressBar(el, bl, color, dir);
                if (idAttr != null && idAttr.startsWith("*")) {
                    String eventName = idAttr;
                    special.setText(el, currentScreen().getString(eventName));
                    ScriptException.addListener(idAttr, el);
                }
                break;
            }
            case 14:
                special = new Teaser();
                break;
            case 8: {
                int colspan = getIntAttribute(tag, "colspan", 1);
                special = new TableCell(colspan);
                break;
            }
            case 4:
                special = new TableRow();
                break;
            case 3: {
                int percentage = getPercentAttribute(tag, "width", 100);
                special = new TableHeaderCell(el, percentage);
                break;
            }
            case 5:
            case 6:
            case 7:
                special = new DefaultContext();
                break;
            case 9:
            case 10: {
                if (idAttr != null && !idAttr.equals("")) {
                    Object[] element = null;
                    if (type == 9) {
                        context.put(idAttr, el);
                    } else {
                        delayedRoot = el;
                        counter = getIntAttribute(tag, "delay", 250);
                    }
                    element = createGroup(true, flags, children);
                    Vector fixedChildren = new Vector();
                    fixedChildren.addElement(element);
                    el[3] = fixedChildren;
                    element[0] = el;
                    int cw = getPercentAttribute(tag, "width", 100);
                    int ch = getPercentAttribute(tag, "height", 100);
                    int canvasW = ((Displayable) canvas).getWidth();
                    int canvasH = ((Displayable) canvas).getHeight();
                    cw = canvasW * cw / 100;
                    ch = canvasH * ch / 100;
                    String ah = getAttributeOr(tag, "ah", "c");
                    String av = getAttributeOr(tag, "av", "c");
                    special = new Popup(ah, av, cw, ch, getAttribute(tag, "sel"));
                    break;
                }
                throw new ScriptException(1, "A popup must be named.");
            }
            case 11: {
                String dir = getAttributeOr(tag, "direction", "h");
                boolean isVertical = dir.equals("v");
                int itemsBef = getIntAttribute(tag, "items-before-foc", 0);
                BarrelView layoutBarrel = new BarrelView(el, itemsBef, cursorImg, uf, clayer, isVertical);
                layoutBarrel.duration = getIntAttribute(tag, "duration", 0);
                special = layoutBarrel;
                break;
            }
            case 12: {
                int layoutScale = getPercentAttribute(tag, "scale", 50);
                String dir2 = getAttributeOr(tag, "direction", "h");
                boolean isVertical2 = dir2.equals("v");
                CarouselLayout layoutCarousel = new CarouselLayout(el, cursorImg, uf, isVertical2, layoutScale, clayer);
                layoutCarousel.duration = getIntAttribute(tag, "duration", 0);
                special = layoutCarousel;
                break;
            }
            case 16: {
                if (children.isEmpty())
                    return null;
                boolean wordbreak = getBoolAttribute(tag, "sb", false);
                el[3] = null;
                Object[] loneChild = (Object[]) children.elementAt(0);
                special = new Margin(el, loneChild, wordbreak);
                break;
            }
            case 17:
            case 18: {
                if (children.isEmpty() && idAttr == null)
                    return null;
                String alignTo = getAttributeOr(tag, "leader", null);
                Object[] aligner = null;
                if (alignTo != null)
                    aligner = (Object[]) context.get(alignTo);
                special = new BoxContainer(el, children, getSoftkeyLabels(tag), aligner);
                if (type == 17 && hasAttribute(tag, "ah")) {
                    String orientation = getAttribute(tag, "ah");
                    ((BoxContainer) special).setDirection(orientation);
                } else if (type == 18 && hasAttribute(tag, "av")) {
                    String orientation = getAttribute(tag, "av");
                    ((BoxContainer) special).setDirection(orientation);
                }
                break;
            }
            case 13: {
                String[] styles = new String[STYLE_KEYS.length];
                for (int i = 0; i < STYLE_KEYS.length; i++) {
                    String skLabel = getAttributeOr(tag, STYLE_KEYS[i], null);
                    styles[i] = skLabel;
                    if (styles[i] != null) {
                        Object[] ke = newStoreArray(6, 5);
                        setKind(ke, 8207);
                        ke[4] = new SoftKeyLabel(styles[i], el);
                        context.put("softkey." + STYLE_KEYS[i], ke);
                    }
                }
                special = new EventHandler(currentScreen(), el, styles);
                if (idAttr == null)
                    setAttribute(tag, "n", "sb-" + (int) System.currentTimeMillis());
                break;
            }
            case 15:
                special = new VirtualArea((String) tag[3]);
                context.put(idAttr, el);
                break;
            case 19: {
                int period = getIntAttribute(tag, "period", 150);
                int speed = getIntAttribute(tag, "speed", 4);
                special = new Ticker(el, name, period, speed);
                break;
            }
            case 20: {
                String id = getAttributeOr(tag, "leader", null);
                special = new LayerView(el, id);
                break;
            }
            case 21: {
                String d = getAttributeOr(tag, "direction", "d");
                int lookInto = 0;
                if (d.indexOf('u') != -1)
                    lookInto = 1;
                if (d.indexOf('d') != -1)
                    lookInto |= 0x2;
                if (d.indexOf('l') != -1)
                    lookInto |= 0x4;
                if (d.indexOf('r') != -1)
                    lookInto |= 0x8;
                int ratio = getPercentAttribute(tag, "size", 25);
                int decal = getIntAttribute(tag, "decal", 5);
                int as = getIntAttribute(tag, "as", 66);
                int ae = getIntAttribute(tag, "ae", 0);
                special = new MirrorView(el, lookInto, ratio, decal, as, ae);
                break;
            }
            default:
                return null;
        }
        el[4] = special;
        setSoftkeyLabels(el, getSoftkeyLabels(tag));
        if (delayedRoot != null && type == 10)
            layoutElement(delayedRoot, 0, 0, 0, 0);
        // popups, waiting screens and value areas are kept aside instead of joining the tree
        if (type == 9 || type == 10 || type == 15)
            return null;
        return el;
    }

}
