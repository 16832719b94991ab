package com.jalnenix.markup;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class CanvasRenderer {
    public static final String platform = System.getProperty("microedition.platform");
    private static String[] tagNames = { "carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody",
            "tfoot", "td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox",
            "hbox", "tick", "layer", "mirror" };
    private static Image[][] borderUpImage;
    private static Image[][] borderDownImage;
    static int[][] borderRegions;
    private static int[][] borderAltRegions;
    private static int[] borderOuterColor;
    private static int[] borderOuterSelectedColor;
    private static int[] borderInnerColor;
    private static int[] borderInnerSelectedColor;
    static TextFont[] fonts;
    static int[] colors;
    static int[] backColors;
    private static Image[] images;
    static char separator;
    private static Command button1Closed;
    static Object[] buffer;
    static ScriptException currentStyle;
    private static Canvas canvas;
    static String currentForm;
    private static String cachedIncludeName;
    private static byte[] cachedIncludeData;
    private static String[] keyNames;
    private static String[] values;
    static Scrollbar scrollbar;
    private static Stack layerStack;

    private static void loadData(Screen screen, Object[] obj) {
        // The form is loaded unless the screen has already been initialised
        if (screen == null || !screen.inited) {
            String form;
            if ((form = CanvasRenderer.getAttribute(obj, "form")) == null) {
                throw new ScriptException(1, "No form for loading data.");
            }
            CanvasRenderer.loadXmlResource(form, false, screen);
            CanvasRenderer.currentForm = form;
        }
        final Hashtable hashtable = screen.variables;
        for (int n = CanvasRenderer.childCount(obj), i = 0; i < n; i++) {
            final Object[] dupChild = CanvasRenderer.getChild(obj, i);
            Object[] readElt;
            final String string3 = (String) dupChild[2];
            final String text = CanvasRenderer.getAttribute(dupChild, "n");
            if ("c".equals(string3)) {
                CanvasRenderer.registerAction(text, screen.actions, dupChild);
            } else if ((readElt = (Object[]) hashtable.get(CanvasRenderer.getAttribute(dupChild, "n"))) != null) {
                if ("v".equals(string3)) {
                    CanvasRenderer.setText(readElt, (String) dupChild[3]);
                } else if ("init".equals(string3)) {
                    final Hashtable predefActions = new Hashtable();
                    final Vector v = new Vector();
                    parseElements(screen, dupChild, hashtable, null, predefActions, v, CanvasRenderer.getKind(readElt) == 8209);
                    CanvasRenderer.setChildren(readElt, v);
                    final Enumeration keys;
                    if ((keys = predefActions.keys()).hasMoreElements()) {
                        do {
                            final String key = (String) keys.nextElement();
                            if ("".equals(key)) {
                                final Vector vector2;
                                final int size = (vector2 = (Vector) predefActions.get(key)).size();
                                for (int j = 0; j < size; ++j) {
                                    CanvasRenderer.registerAction("", screen.actions,
                                            (Object[]) vector2.elementAt(j));
                                }
                            } else {
                                screen.actions.put(key, predefActions.get(key));
                            }
                        } while (keys.hasMoreElements());
                    }
                    if (CanvasRenderer.updateLayout(readElt)) {
                        CanvasRenderer.processEvents(readElt, false);
                    }
                } else {
                    if (!"l".equals(string3)) {
                        throw new ScriptException(4, new StringBuffer().append("Unknown element ").append(string3).toString());
                    }
                    CanvasRenderer.relayout(readElt, dupChild);
                }
                if (CanvasRenderer.getParent(readElt) != null) {
                    CanvasRenderer.invalidate(readElt);
                }
            }
        }
    }

    static void parseElements(Screen screen, Object[] obj, Hashtable variables, Vector commands,
            Hashtable actions, Vector elements, boolean vertical) {
        /*
         * soft key commands are collected in commands, other parsed elements in elements
         */
        for (int n = CanvasRenderer.childCount(obj), i = 0; i < n; i++) {
            final Object[] duplicatedElement = CanvasRenderer.getChild(obj, i);
            final String t = (String) duplicatedElement[2];
            if ("va".equals(t)) {
                CanvasRenderer.createTagElement(duplicatedElement, 15, 0, null, variables);
            } else if ("list".equals(t)) {
                Object[] relayout;
                CanvasRenderer.relayout(relayout = CanvasRenderer.createScreen(0),
                        duplicatedElement);
                variables.put(CanvasRenderer.getAttribute(duplicatedElement, "n"), relayout);
            } else if ("c".equals(t)) {
                CanvasRenderer.registerAction(CanvasRenderer.getAttributeOr(
                        duplicatedElement, "n", ""), actions, duplicatedElement);
            } else if ("bu".equals(t)) {
                final String s6 = CanvasRenderer.getAttribute(duplicatedElement, "l");
                final String attribute2 = CanvasRenderer.getAttribute(duplicatedElement, "t");
                int n2;
                if (attribute2 != null) {
                    switch (attribute2.charAt(0)) {
                    case 'o': {
                        n2 = 4;
                        break;
                    }
                    case 'c': {
                        n2 = 3;
                        break;
                    }
                    case 's': {
                        n2 = 6;
                        break;
                    }
                    case 'i': {
                        n2 = 8;
                        break;
                    }
                    case 'b': {
                        n2 = 2;
                        break;
                    }
                    case 'e': {
                        n2 = 7;
                        break;
                    }
                    case 'h': {
                        n2 = 5;
                        break;
                    }
                    default: {
                        n2 = 1;
                        break;
                    }
                    }
                } else {
                    n2 = 1;
                }
                commands.addElement(new Command(s6, n2, commands.size() + 1));
                commands.addElement(CanvasRenderer.getAttribute(duplicatedElement, "oe"));
            } else if ("style".equals(t)) {
                final int attributeAsInt = CanvasRenderer.getIntAttribute(duplicatedElement, "num", 0);
                if (CanvasRenderer.hasAttribute(duplicatedElement, "cgArr")) {
                    CanvasRenderer.images[attributeAsInt] = ImageUtil.loadImage(CanvasRenderer
                            .getAttribute(duplicatedElement, "cgArr"));
                }
                final int parseIntAttribute = CanvasRenderer.parseIntAttribute(duplicatedElement, "colU", 0,
                        16);
                final int c = CanvasRenderer.parseIntAttribute(duplicatedElement, "colS", 0, 16);
                final int slot = attributeAsInt;
                CanvasRenderer.colors[slot] = parseIntAttribute;
                CanvasRenderer.backColors[slot] = c;
            } else if ("border".equals(t)) {
                final Image image3 = CanvasRenderer.hasAttribute(duplicatedElement, "imS") ? ImageUtil.loadImage(CanvasRenderer
                        .getAttribute(duplicatedElement, "imS")) : null;
                final Image image4 = CanvasRenderer.hasAttribute(duplicatedElement, "imU") ? ImageUtil.loadImage(CanvasRenderer
                        .getAttribute(duplicatedElement, "imU")) : null;
                final int attributeAsInt2 = CanvasRenderer.getIntAttribute(duplicatedElement, "num", 0);
                final String attribute3 = CanvasRenderer.getAttribute(duplicatedElement, "wh");
                final String attribute4 = CanvasRenderer.getAttribute(duplicatedElement, "whA");
                final boolean equals = "p".equals(CanvasRenderer.getAttribute(duplicatedElement, "t"));
                final int parseIntAttribute2 = CanvasRenderer.parseIntAttribute(duplicatedElement, "colOU", -1, 16);
                final int parseIntAttribute3 = CanvasRenderer.parseIntAttribute(duplicatedElement, "colOS", 0, 16);
                final int intValue2 = CanvasRenderer.parseIntAttribute(duplicatedElement, "colIU", -1, 16);
                final int parseIntAttribute4 = CanvasRenderer.parseIntAttribute(duplicatedElement, "colIS", 0, 16);
                boolean b4 = equals;
                if (intValue2 != -1) {
                    b4 = false;
                }
                int[] array3;
                final int[] intList = array3 = CanvasRenderer.parseIntList(attribute3, 12, -1);
                int[] array4 = null;
                if (attribute4 != null) {
                    array3 = (array4 = CanvasRenderer.parseIntList(attribute4, 12, -1));
                }
                CanvasRenderer.borderUpImage[attributeAsInt2] = CanvasRenderer.splitNineSlice(image4, array3, b4);
                CanvasRenderer.borderDownImage[attributeAsInt2] = ((image3 != null && image3 != image4) ? CanvasRenderer
                        .splitNineSlice(image3, array3, b4) : CanvasRenderer.borderUpImage[attributeAsInt2]);
                CanvasRenderer.borderRegions[attributeAsInt2] = intList;
                CanvasRenderer.borderAltRegions[attributeAsInt2] = array4;
                CanvasRenderer.borderOuterColor[attributeAsInt2] = parseIntAttribute2;
                CanvasRenderer.borderOuterSelectedColor[attributeAsInt2] = parseIntAttribute3;
                CanvasRenderer.borderInnerColor[attributeAsInt2] = intValue2;
                CanvasRenderer.borderInnerSelectedColor[attributeAsInt2] = parseIntAttribute4;
            } else if ("fontdef".equals(t)) {
                final String src = CanvasRenderer.getAttributeOr(duplicatedElement, "src", "");
                final int attributeAsInt3 = CanvasRenderer.getIntAttribute(duplicatedElement, "num", 0);
                if (src.indexOf("/") == -1) {
                    CanvasRenderer.fonts[attributeAsInt3] = CanvasRenderer.parseFont(CanvasRenderer
                            .getAttributeOr(duplicatedElement, "src", ""));
                } else {
                    final Image fontImage = CanvasRenderer.hasAttribute(duplicatedElement, "src") ? ImageUtil.loadImage(CanvasRenderer
                            .getAttribute(duplicatedElement, "src")
                            + ".png")
                            : null;
                    final int parseIntAttribute5 = CanvasRenderer.parseIntAttribute(duplicatedElement, "color", 16777215,
                            16);
                    final byte[] fontConfig = CanvasRenderer.hasAttribute(duplicatedElement, "src") ? CanvasRenderer
                            .readResource(CanvasRenderer.getAttribute(duplicatedElement, "src")
                                    + ".cfg", false) : null;
                    CanvasRenderer.fonts[attributeAsInt3] = FontFactory.create(fontImage, fontConfig, parseIntAttribute5);
                }
            } else if (!"nui".equals(t) && !"anim".equals(t)) {
                if ("inc".equals(t)) {
                    CanvasRenderer.parseElements(screen, loadInclude(duplicatedElement), variables, commands,
                            actions, elements, vertical);
                } else {
                    final Object[] element;
                    if ((element = CanvasRenderer.parseElement(screen, duplicatedElement, variables, actions, true)) != null) {
                        elements.addElement(element);
                    }
                }
            }
        }
    }

    private static int parsePadding(final Object[] array) {
        String s;
        if ((s = CanvasRenderer.getAttribute(array, "sfb")) == null && (s = CanvasRenderer.getAttribute(array, "num")) != null && !"".equals(s)) {
            final StringBuffer sb = new StringBuffer(s);
            sb.append(",").append(s).append(",").append(s);
            s = sb.toString();
        }
        final int[] intList;
        return CanvasRenderer.packIndex((intList = CanvasRenderer.parseIntList(s, 3, 63))[0], intList[1], intList[2]);
    }

    private static Object[] parseElement(Screen screen, final Object[] obj, final Hashtable hashtable,
            final Hashtable hashtable2, boolean top) {
        final String string = (String) obj[2];
        final String name = CanvasRenderer.getAttribute(obj, "n");
        final int padding = CanvasRenderer.parsePadding(obj);
        // container tags are identified by their position in tagNames
        int index = -1;
        if (string != null && string.length() != 0) {
            for (int i = 0; i < CanvasRenderer.tagNames.length; i++) {
                if (string.equals(CanvasRenderer.tagNames[i])) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            final Vector v = new Vector();
            if (index == 18 || index == 17) {
                top = (index == 17);
            }
            for (int n = CanvasRenderer.childCount(obj), i = 0; i < n; ++i) {
                final Object[] parseElement;
                if ((parseElement = CanvasRenderer.parseElement(screen, CanvasRenderer.getChild(
                        obj, i), hashtable, hashtable2, top)) != null) {
                    v.addElement(parseElement);
                }
            }
            final Object[] firstLayer = CanvasRenderer.createTagElement(obj, index, padding, v, hashtable);
            final String attribute;
            if ((attribute = CanvasRenderer.getAttribute(obj, "n")) != null && firstLayer != null) {
                hashtable.put(attribute, firstLayer);
            }
            return firstLayer;
        }
        if ("scrollbar".equals(string)) {
            final boolean equals = "v".equals(CanvasRenderer.getAttributeOr(obj, "dir", "v"));
            final int attributeAsInt = CanvasRenderer.getIntAttribute(obj, "space", 0);
            final String attribute2 = CanvasRenderer.getAttribute(obj, "cursor");
            if (CanvasRenderer.scrollbar == null) {
                CanvasRenderer.scrollbar = new Scrollbar(padding, attributeAsInt, equals, attribute2);
            } else {
                CanvasRenderer.scrollbar.configure(padding, attributeAsInt, equals, attribute2);
            }
            return null;
        }
        if ("space".equals(string)) {
            return CanvasRenderer.createBox(CanvasRenderer.getIntAttribute(obj, "w", 0),
                    CanvasRenderer.getIntAttribute(obj, "h", 0));
        }
        if (!"ib".equals(string) && !"im".equals(string) && !"il".equals(string)) {
            if ("cg".equals(string)) {
                CanvasRenderer.getAttribute(obj, "oe");
                final Object[] array5;
                CanvasRenderer.relayout(array5 = CanvasRenderer.createScreen(padding), obj);
                hashtable.put(name, array5);
                return array5;
            }
            if ("cgs".equals(string)) {
                final String c = CanvasRenderer.getAttributeOr(obj, "f", "t");
                final String attribute3 = CanvasRenderer.getAttribute(obj, "oe");
                final Object[] array8;
                CanvasRenderer.setKind(array8 = CanvasRenderer.newStoreArray(7, 5), 15);
                CanvasRenderer.setFlags(array8, padding);
                CanvasRenderer.getMeta(array8)[5] = -1;
                CanvasRenderer.setSelected(array8, CanvasRenderer.toBoolean(c, true));
                CanvasRenderer.setItemText(array8, 0, attribute3);
                CanvasRenderer.relayout(array8, obj);
                hashtable.put(name, array8);
                return array8;
            }
            if ("navi".equals(string)) {
                final String a3 = CanvasRenderer.getAttribute(obj, "oe");
                final Object[] array13;
                CanvasRenderer.setKind(array13 = CanvasRenderer.newStoreArray(6, 4), 19);
                CanvasRenderer.getMeta(array13)[5] = -1;
                CanvasRenderer.setItemText(array13, 0, a3);
                return array13;
            }
            if ("fill".equals(string)) {
                return CanvasRenderer.createContainer(top);
            }
            if ("text".equals(string)) {
                return CanvasRenderer.buildTextLayout(obj, hashtable);
            }
            if ("video".equals(string)) {
                ScriptException.runVideoCommand(null, null);
                final Object[] array15;
                CanvasRenderer.setKind(array15 = CanvasRenderer.newStoreArray(6, 3), 25);
                CanvasRenderer.getMeta(array15)[5] = -1;
                return ScriptException.stateArray = array15;
            }
            if ("c".equals(string)) {
                CanvasRenderer.registerAction(CanvasRenderer.getAttributeOr(obj, "n", ""), hashtable2, obj);
                return null;
            }
            // text input: maximum length and input kind
            int n22 = -1;
            int n23 = 0;
            if ("st".equals(string)) {
                n23 = 14;
            } else {
                if (!string.startsWith("tf")) {
                    throw new ScriptException(1, new StringBuffer().append("Unknown element ").append(string).toString());
                }
                if (string.length() == 2) {
                    n22 = 4000;
                    n23 = 3;
                } else {
                    switch (string.charAt(2)) {
                    case 'u': {
                        n22 = 1000;
                        n23 = 8;
                        break;
                    }
                    case 'p': {
                        n22 = 1000;
                        n23 = 6;
                        break;
                    }
                    case 'd': {
                        n22 = 1000;
                        n23 = 2;
                        break;
                    }
                    case 't': {
                        n22 = 1000;
                        n23 = 7;
                        break;
                    }
                    case 'e': {
                        n22 = 1000;
                        n23 = 4;
                        break;
                    }
                    case 'n': {
                        n22 = 1000;
                        n23 = 5;
                        break;
                    }
                    case 's': {
                        n22 = 1000;
                        n23 = 9;
                        break;
                    }
                    default: {
                        throw new ScriptException(1, new StringBuffer().append("Unknown element ").append(string).toString());
                    }
                    }
                }
                if (CanvasRenderer.hasAttribute(obj, "ma")) {
                    n22 = CanvasRenderer.getIntAttribute(obj, "ma", 0);
                }
            }
            final boolean attributeAsBool = CanvasRenderer.getBoolAttribute(obj, "crop", false);
            final boolean attributeAsBool2 = CanvasRenderer.getBoolAttribute(obj, "auto-scroll", false);
            final Object[] element = CanvasRenderer.createElement(n23, padding, CanvasRenderer.classifyStyle(CanvasRenderer.getAttribute(obj, "ah")) | (attributeAsBool ? Integer.MIN_VALUE : (attributeAsBool2 ? 1073741824 : 0)), CanvasRenderer.getAttribute(obj, "l"), n22, CanvasRenderer.getSoftkeyLabels(obj), CanvasRenderer.getAttribute(obj, "f"), (String) obj[3]);
            if (attributeAsBool2) {
                final int period = CanvasRenderer.getIntAttribute(obj, "period", 150);
                final int speed = CanvasRenderer.getIntAttribute(obj, "speed", 4);
                final int times = CanvasRenderer.getIntAttribute(obj, "nbtimes", 0);
                final String direction = CanvasRenderer.getAttributeOr(obj, "sens", "both");
                CanvasRenderer.setListener(element, new TextNode(element, period, speed, times, direction));
            }
            CanvasRenderer.getMeta(element)[3] = Integer.MIN_VALUE;
            CanvasRenderer.getMeta(element)[4] = Integer.MIN_VALUE;
            if (name != null) {
                hashtable.put(name, element);
                if (name.startsWith("*")) {
                    CanvasRenderer.setText(element, CanvasRenderer.getScreen().getString(name));
                    ScriptException.addListener(name, element);
                }
            }
            return element;
        } else {
            final String source = ((String) obj[3]).trim();
            final String[] softkeyLabels = CanvasRenderer.getSoftkeyLabels(obj);
            Object[] array6;
            if ("il".equals(string)) {
                final int intAttribute = CanvasRenderer.getIntAttribute(obj, "len", 1);
                final int intAttribute2 = CanvasRenderer.getIntAttribute(obj, "speed", 1000);
                final Object[] array7;
                CanvasRenderer.getMeta(array7 = CanvasRenderer.newStoreArray(10, 7))[3] = Integer.MIN_VALUE;
                CanvasRenderer.getMeta(array7)[4] = Integer.MIN_VALUE;
                CanvasRenderer.setKind(array7, 24);
                CanvasRenderer.getMeta(array7)[7] = intAttribute;
                CanvasRenderer.getMeta(array7)[6] = intAttribute2;
                CanvasRenderer.getMeta(array7)[5] = -1;
                CanvasRenderer.setSoftkeyLabels(array7, softkeyLabels);
                array7[4] = source;
                array7[5] = "".equals(source) ? null : ImageUtil.loadImage(source);
                CanvasRenderer.setScrollX(array7, -1);
                CanvasRenderer.setScrollY(array7, -1);
                if (!"".equals(source)) {
                    CanvasRenderer.setListener(array7, new Animator(array7));
                }
                array6 = array7;
            } else {
                final boolean isImage = "im".equals(string);
                if (CanvasRenderer.hasAttribute(obj, "ratio")) {
                    final int attributeAsPercentage = CanvasRenderer.getPercentAttribute(obj, "ratio", 100);
                    CanvasRenderer.setScrollX(array6 = CanvasRenderer.createMenu(softkeyLabels, isImage, source,
                            CanvasRenderer.loadImagePercent(source, attributeAsPercentage)), attributeAsPercentage);
                    CanvasRenderer.setScrollY(array6, -1);
                } else if (CanvasRenderer.hasAttribute(obj, "w")
                        && CanvasRenderer.hasAttribute(obj, "h")) {
                    final int width = CanvasRenderer.getIntAttribute(obj, "w", 1);
                    final int height = CanvasRenderer.getIntAttribute(obj, "h", 1) * (isImage ? 1 : 2);
                    CanvasRenderer.setScrollX(array6 = CanvasRenderer.createMenu(softkeyLabels, isImage, source,
                            CanvasRenderer.loadImageSized(source, width, height)), width);
                    CanvasRenderer.setScrollY(array6, height);
                } else {
                    array6 = CanvasRenderer.createMenuWithImage(softkeyLabels, isImage, source);
                }
            }
            if (name != null) {
                hashtable.put(name, array6);
            }
            return array6;
        }
    }

    private static void registerAction(String s, final Hashtable hashtable, final Object[] array) {
        if (s == null) {
            s = "";
        }
        Vector vector;
        if ((vector = (Vector) hashtable.get(s)) == null) {
            vector = new Vector(2);
            hashtable.put(s, vector);
        }
        final Vector vector2 = vector;
        final Object[] array2 = array;
        final String attributeAsType;
        if (!(attributeAsType = CanvasRenderer.getAttributeOr(array, "t", "null")).startsWith("ca") && !"com".equals(attributeAsType)
                && !"if".equals(attributeAsType) && !"lst".equals(attributeAsType) && !"mai".equals(attributeAsType)
                && !"mat".equals(attributeAsType) && !"pie".equals(attributeAsType) && !"str".equals(attributeAsType)
                && !"msm".equals(attributeAsType) && !"sp".equals(attributeAsType) && !"sched".equals(attributeAsType)
                && !"ui".equals(attributeAsType) && !"stat".equals(attributeAsType) && !"mma".equals(attributeAsType)
                && !"mmav".equals(attributeAsType) && !"wma".equals(attributeAsType) && !"m20".equals(attributeAsType)) {
            throw new ScriptException(1, new StringBuffer().append("Unknown action ").append(
                CanvasRenderer.getAttribute(array2, "t")).toString());
        }
        vector2.addElement(array2);
    }

    static Vector getEntries(final String s, final Screen screen) {
        return (Vector) screen.actions.get(s);
    }

    static Vector replaceEntries(final String s, final Vector vector, final Screen screen) {
        final Vector vector2 = (Vector) screen.actions.remove(s);
        if (vector != null) {
            screen.actions.put(s, vector);
        }
        return vector2;
    }

    static Vector takeEntries(final String s, final Object[] array, final Screen screen) {
        final Vector vector = (Vector) screen.actions.remove(s);
        if (array != null) {
            CanvasRenderer.registerAction(s, screen.actions, array);
        }
        return vector;
    }

    private static Object[] loadInclude(final Object[] array) {
        final String attribute = CanvasRenderer.getAttribute(array, "src");
        // the last included resource is kept to avoid reading it again
        final byte[] data;
        if (attribute.equals(CanvasRenderer.cachedIncludeName)) {
            data = CanvasRenderer.cachedIncludeData;
        } else {
            data = CanvasRenderer.cachedIncludeData = CanvasRenderer.readResource(attribute, false);
            CanvasRenderer.cachedIncludeName = attribute;
        }
        final Object[] parse = CanvasRenderer.parse(data, (Object[]) null);
        CanvasRenderer.setAttribute(array, "src", null);
        final Vector vector;
        if ((vector = (Vector) array[1]) != null) {
            for (int size = vector.size() >> 1, i = 0; i < size; ++i) {
                CanvasRenderer.replaceInText(parse, (String) vector.elementAt(i << 1),
                        (String) vector.elementAt((i << 1) + 1));
            }
        }
        return parse;
    }

    static void replaceInText(final Object[] array, final String s, final String s2) {
        final Vector vector;
        if ((vector = (Vector) array[1]) != null) {
            for (int size = vector.size() >> 1, i = 0; i < size; ++i) {
                vector.setElementAt(CanvasRenderer.replaceFirst((String) vector.elementAt((i << 1) + 1), s,
                            s2), (i << 1) + 1);
            }
        }
        CanvasRenderer.setInnerText(array, CanvasRenderer.replaceFirst((String) (array[3]), s, s2));
        for (int n = CanvasRenderer.childCount(array), i = 0; i < n; ++i) {
            CanvasRenderer.setChildText(array, i, CanvasRenderer.replaceFirst(CanvasRenderer.getChildText(array, i), s, s2));
            CanvasRenderer.replaceInText(CanvasRenderer.getChild(array, i), s, s2);
        }
    }

    private static String replaceFirst(final String s, final String s2, final String s3) {
        final int index;
        if ((index = s.indexOf(s2)) == -1) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, index)).append(s3).append(s.substring(index + s2.length())).toString();
    }

    private static Object[] buildTextLayout(final Object[] array, final Hashtable hashtable) {
        final int n = CanvasRenderer.parsePadding(array);
        final String attribute = CanvasRenderer.getAttribute(array, "ah");
        final String attribute2 = CanvasRenderer.getAttribute(array, "av");
        final Object[] array2;
        CanvasRenderer.setKind(array2 = CanvasRenderer.newStoreArray(9, 6), 18);
        CanvasRenderer.getMeta(array2)[5] = -1;
        CanvasRenderer.setFlags(array2, n);
        CanvasRenderer.getMeta(array2)[6] = CanvasRenderer.classifyStyle(attribute);
        CanvasRenderer.getMeta(array2)[7] = CanvasRenderer.classifyStyle(attribute2);
        CanvasRenderer.getMeta(array2)[5] = -1;
        array2[4] = new Vector();
        array2[3] = new Vector();
        ((Vector) array2[4]).addElement(CanvasRenderer.newFontRecord((TextFont) null, -1, (String) null));
        ((Vector) array2[4]).addElement(CanvasRenderer.newFontRecord(CanvasRenderer.fonts[CanvasRenderer.unpackMid(n)],
                CanvasRenderer.colors[n & 0x3F], ""));
        final Object[] array5 = array2;
        CanvasRenderer.getMeta(array2)[3] = Integer.MIN_VALUE;
        CanvasRenderer.getMeta(array5)[4] = Integer.MIN_VALUE;
        final TextFont textFont = CanvasRenderer.fonts[CanvasRenderer.unpackMid(n)];
        final int n4 = CanvasRenderer.colors[n & 0x3F];
        if (CanvasRenderer.hasAttribute(array, "n")) {
            hashtable.put(CanvasRenderer.getAttribute(array, "n"), array5);
        }
        final String textData;
        if (!"".equals(textData = (String) (array[3]))) {
            CanvasRenderer.addTextItem(array5, textFont, n4, textData);
        }
        for (int n5 = CanvasRenderer.childCount(array), i = 0; i < n5; ++i) {
            CanvasRenderer.applyFormatTag(array5, CanvasRenderer.getChild(array, i), textFont, n4);
            final String childText;
            if (!"".equals(childText = CanvasRenderer.getChildText(array, i))) {
                CanvasRenderer.addTextItem(array5, textFont, n4, childText);
            }
        }
        return array5;
    }

}
