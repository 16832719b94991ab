package com.jalnenix.markup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Core of the midc client: startup, screen stack, popups and XML element helpers.
public final class CanvasRenderer {
    /** Microedition platform string. */
    public static final String platform = System.getProperty("microedition.platform");

    private static String[] componentTags = {"carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody",
            "tfoot", "td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox",
            "hbox", "tick", "layer", "mirror"};
    static final String[] STYLE_KEYS = {"s1","s1i","s2","s2i","scl","scli","sop","sopi"};
    private static String[] overflowKeys = {"oe", "os", "of", "ob"};
    private static int[] overflowModes = {0, 0, 1, 2};
    private static int[] cellOffsetsX;
    private static int[] cellOffsetsY;
    private static int[] cellWidths;
    private static int[] cellHeights;
    static TextFont[] fonts;
    static int[] fontColors;
    private static Image[] images;
    private static int[] charMap;
    static char separatorChar;
    private static Command currentCommand;
    static Screen screenContext;
    static volatile Canvas canvas = null;
    private static int savedX = Integer.MIN_VALUE;
    private static int savedY = Integer.MIN_VALUE;
    private static Object initLock;
    static Object uiLock;
    static String pendingText;
    private static String[] childNamesCache;
    private static String[] values;
    static WorkerThread worker;
    private static volatile Object currentDisplayable;
    static MIDlet midlet;
    private static Stack contextStack;
    private static Hashtable cache;
    private static byte[] buffer;
    static int updateDepth;

    private static void applyFormatTag(Object[] item, Object[] elem, TextFont font, int color) {
        String tag = (String) elem[2];
        if ("font".equals(tag)) {
            String face = getAttributeOr(elem, "t", "");
            font = parseFont(face);
            String clr = getAttribute(elem, "c");
            if (clr != null) {
                color = Integer.parseInt(clr, 16);
            }
        }
        else if ("br".equals(tag)) {
            addTextItem(item, font, color, "\n");
        }
        else if ("b".equals(tag)) {
            if (!font.isFixedStyle()) {
                font = withStyleFlag(font, Font.STYLE_BOLD);
            }
        }
        else if ("i".equals(tag)) {
            if (!font.isFixedStyle()) {
                font = withStyleFlag(font, Font.STYLE_ITALIC);
            }
        }
        else if ("u".equals(tag)) {
            if (!font.isFixedStyle()) {
                font = withStyleFlag(font, Font.STYLE_UNDERLINED);
            }
        }
        else {
            throw new ScriptException(4,
                    "Unknown element " + tag);
        }

        String str = (String) elem[3];
        if (!"".equals(str)) {
            addTextItem(item, font, color, str);
        }

        int num = childCount(elem);
        for (int i = 0; i < num; ++i) {
            applyFormatTag(item, getChild2(elem, i), font,
                    color);
            str = getChildText(elem, i);
            if (!"".equals(str)) {
                addTextItem(item, font, color, str);
            }
        }
    }

    private static TextFont withStyleFlag(TextFont font, int i) {
        return FontFactory.create(
                font.getFace(),
                font.getStyle() | i,
                font.getSize());
    }

    private static boolean parseFlag(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        return "t".equals(value);
    }

    public static void exit() {
        while (contextStack != null && contextStack.size() != 0) {
            popScreen();
        }
        ScriptException.shutdown();
        try {
            RecordStore.openRecordStore("t-temp", true).closeRecordStore();
            RecordStore.deleteRecordStore("t-temp");
        } catch (Exception e) {
        }
        MIDlet current = midlet;
        midlet = null;
        if (current != null) {
            current.notifyDestroyed();
        }
    }

    static Object[] parseXml(String source) {
        return parseXmlSource(source);
    }

    public static void start(MIDlet app) {
        SplashCanvas splash = new SplashCanvas();
        Display.getDisplay(app).setCurrent(splash);
        splash.advance(0);
        splash.advance(4);
        if (midlet == app) {
            return;
        }
        contextStack = new Stack();
        cache = new Hashtable();
        midlet = app;
        loadProperties(readResource("/midc.properties.txt", true));
        splash.advance(2);
        ScriptException.settings.put("base", getProperty("base", ""));
        ScriptException.settings.put("contentgetpath", getProperty("contentgetpath", ""));
        canvas = createCanvas();
        splash.advance(1);
        initLock = new Object();
        uiLock = new Object();
        new Object();
        splash.advance(1);
        try {
            initFonts();
            ScriptException.prepare();
            initImages();
            charMap = new int[256];
            initCharTable();
            separatorChar = '.';
            splash.advance(4);
            if (WorkerThread.instance == null) {
                WorkerThread.instance = new WorkerThread();
            }
            (worker = WorkerThread.instance).start();
            splash.advance(2);
            splash.advance(51);
            try {
                ScriptException.initStore();
                ScriptException.initServices();
            } catch (Exception e) {
                throw new ScriptException(4, "Error initing", e);
            }
            splash.advance(5);
            Screen styles = new Screen();
            loadXmlResource("/midc.style.xml", false, styles);
            splash.advance(15);
            loadXmlResource("/midc.waiting-screen.xml", false, styles);
            splash.advance(5);
            String softbarDef = getProperty("sbdef");
            if (softbarDef != null) {
                loadXmlResource(softbarDef, false, styles);
            }
            splash.advance(2);
            String duration = getProperty("scroll-duration");
            if (duration != null) {
                try {
                    Scroller.duration = Integer.parseInt(duration);
                } catch (Exception e) {
                }
            }
            splash.advance(7);
            getProperty("url0");
            splash.advance(1);
            ScriptException.openUrl(getProperty("url0"));
        } catch (ScriptException ex) {
            showError(ex);
        } catch (Throwable t) {
            showError(new ScriptException(0, t));
        }
    }

    static byte[] readFully(InputStream stream) {
        return readFully(stream, 1024, null, null);
    }

    static byte[] readFully(InputStream stream, int initialSize, Object owner, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize);
            byte[] chunk = new byte[256];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (IOException e) {
        }
    }

    static void showError(ScriptException ex) {
        if (childNamesCache == values) {
            childNamesCache = new String[10];
            childNamesCache[0] = "Bug";
            childNamesCache[1] = "XML";
            childNamesCache[2] = "IO";
            childNamesCache[3] = "Action";
            childNamesCache[4] = "Init";
            childNamesCache[5] = "Variable";
            childNamesCache[6] = "State";
            childNamesCache[7] = "Record Store";
            childNamesCache[8] = "Denied";
            childNamesCache[9] = "File Connection";

            values = new String[10];
            values[0] = "An assertion has failed. This is a probable bug in the client. Please report this bug to Example Labs with instructions to reproduce it.";
            values[1] = "There was a problem in the XML. It might not have been well-formed or the schema might be invalid for this version of client.";
            values[2] = "Connection failed. This might be due to poor network coverage or invalid network settings.";
            values[3] = "Execution of an action failed. This might be due to invalid or missing action parameters.";
            values[4] = "Initialization has failed. This might be due to one a failing module or invalid XML in settings file.";
            values[5] = "An attempted use of a variable didn't succeed. This might be due to the variable not being found or being of invalid type.";
            values[6] = "The program is in invalid state. This might be caused by trying to open a file that has been deleted.";
            values[7] = "Record Store operation failed. This might be due to insufficient amount of storage on the device.";
            values[8] = "Operation was not allowed by the user.";
            values[9] = "File Connection operation failed.";
        }

        Throwable th = ex.getThrowable();
        if (th != null && th instanceof ScriptException) {
            showError((ScriptException)th);
            return;
        }

        String ecode = childNamesCache[ex.getCode()];
        String ecause = values[ex.getCode()];
        String emsgn = ex.getMessage();

        String path = "/midc.info.xml";
        try {
            Screen ctx;
            Hashtable vars;

            while (contextStack.size() > 0 && !currentScreen().initialized) {
                popScreen();
            }

            ctx = pushNewScreen();
            loadXmlResource(path, true, ctx);

            vars = currentScreen().variables;
            setEntryValue(vars, "type", ecode);
            setEntryValue(vars, "cause", ecause);
            setEntryValue(vars, "message", emsgn);

            currentScreen().runAction("");
            refreshTop();
        } catch (Exception e) {
        }
    }

    private static void setEntryValue(Hashtable vars, String key, String value) {
        Object[] entry = (Object[]) vars.get(key);
        if (entry == null) {
            return;
        }
        setText(entry, value);
    }

    static void setCurrent(Object displayable) {
        Display.getDisplay(midlet).setCurrent((Displayable) displayable);
        currentDisplayable = displayable;
    }

    static void openPopup(String popupName, String openerName, String closeAction, boolean hideSoftbar, Screen screen) {
        Object[] opener = openerName != null ? (Object[]) screen.getComponent(openerName) : null;
        Object[] popup = (Object[]) screen.getComponent(popupName);
        try {
            beginRepaint();
            Vector layers = screen.layers;
            popup[0] = screen;
            ComponentInfo info = (ComponentInfo) popup[4];
            Object[] focus = firstFocusable(popup, 0);
            String defaultName = info.defaultFocus;
            if (defaultName != null) {
                Object[] candidate = findDefaultFocus(defaultName, screen);
                if (candidate != null) {
                    // The default focus has to lie inside this popup.
                    boolean inside = false;
                    for (Object[] node = getParent(candidate); node != null; node = getParent(node)) {
                        int type = nodeType(node);
                        if (type == 1 || type == 8202) {
                            break;
                        }
                        if (type == 8201) {
                            inside = node.equals(popup);
                            break;
                        }
                    }
                    if (!inside) {
                        throw new ScriptException(1,
                                "The component named '" + defaultName
                                + "' selected by default when opening popup"
                                + " is not a subchild of the popup named '" + (String) popup[1] + "' !");
                    }
                }
                focus = candidate;
            }
            setFocus(focus, null);
            if (hideSoftbar) {
                info.hidesSoftbar = true;
                if (screen.softbar != null && screen.softbar.setHidden(true, screen)) {
                    invalidate(screen.softbar.element);
                }
            } else if (screen.softbar != null) {
                if (info.soft1Label != null) {
                    if (screen.softbar.attached) {
                        info.softbarWasAttached = true;
                        screen.softbar.detach(screen);
                    }
                    if (info.soft1Label != null && screen.softbar != null) {
                        Object[] key = (Object[]) screen.getComponent(info.soft1Name);
                        Vector actions = info.soft1Actions != null ? parseActions(info.soft1Actions, screen) : null;
                        info.savedSoft1Text = getText(key);
                        info.savedSoft1 = bindSoftkey("soft1", actions, screen);
                        setText(key, info.soft1Label);
                    }
                    if (info.soft2Label != null) {
                        Object[] key = (Object[]) screen.getComponent(info.soft2Name);
                        Vector actions = info.soft2Actions != null ? parseActions(info.soft2Actions, screen) : null;
                        info.savedSoft2Text = getText(key);
                        info.savedSoft2 = bindSoftkey("soft2", actions, screen);
                        setText(key, info.soft2Label);
                    }
                } else {
                    screen.softbar.attach(screen);
                }
                invalidate(screen.softbar.element);
            }
            info.opener = opener;
            info.closeAction = closeAction;
            info.layout(popup, 0, 0, 1, 1);
            layers.addElement(popup);
            invalidate(popup);
        } catch (ScriptException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScriptException();
        } finally {
            endRepaint();
        }
    }

    private static Object[] findDefaultFocus(String name, Screen screen) {
        Object[] found = null;
        if (name != null) {
            Object[] component = (Object[]) screen.getComponent(name);
            if (!isFocusable(component)) {
                throw new ScriptException(1,
                        "The UI component named '" + name
                        + "' is not focusable : it can not be " + "selected by default.");
            }
            found = component;
        }
        return found;
    }

    static void closePopup(Screen screen) {
        try {
            beginRepaint();
            Vector layers = screen.layers;
            Object[] popup = (Object[]) layers.lastElement();
            popup[0] = null;
            layers.removeElementAt(layers.size() - 1);
            Object[] top = screen.topElement();
            int kind = componentKind(top);
            ComponentInfo info = (ComponentInfo) popup[4];
            if (info.hidesSoftbar) {
                if (screen.softbar != null && screen.softbar.setHidden(false, screen)) {
                    invalidate(screen.softbar.element);
                }
            } else if (screen.softbar != null) {
                if (info.soft1Label != null) {
                    if (info.soft1Label != null && screen.softbar != null) {
                        bindSoftkey("soft1", info.savedSoft1, screen);
                        setText((Object[]) screen.getComponent(info.soft1Name), info.savedSoft1Text);
                    }
                    if (info.soft2Label != null && screen.softbar != null) {
                        bindSoftkey("soft2", info.savedSoft2, screen);
                        setText((Object[]) screen.getComponent(info.soft2Name), info.savedSoft2Text);
                    }
                    if (info.softbarWasAttached) {
                        screen.softbar.attach(screen);
                    }
                }
                if (kind != 9 || ((ComponentInfo) top[4]).hidesSoftbar) {
                    screen.softbar.detach(screen);
                    invalidate(screen.softbar.element);
                }
            }
            updateComponent(top, true, true);
            if (kind == 9) {
                repaintArea(getBounds(top)[1], getBounds(top)[2], getBounds(top)[3], getBounds(top)[4]);
            }
            repaintArea(getBounds(popup)[1], getBounds(popup)[2], getBounds(popup)[3], getBounds(popup)[4]);
        } catch (Exception e) {
            throw new ScriptException();
        } finally {
            endRepaint();
        }
    }

    static Screen loadScreen(String resource) {
        Screen screen = pushNewScreen();
        loadXmlResource(resource, false, screen);
        return screen;
    }

    static byte[] readResource(String path, boolean encrypted) {
        byte[] data = ScriptException.fetchBytes(path, encrypted, null);
        if (data == null) {
            throw new ScriptException(2, "Source: not found: " + path);
        }
        return data;
    }

    static Screen pushNewScreen() {
        if (screenContext != null) {
            ScreenEffects.setDirection((byte) 1);
            ScreenEffects.setPhase((byte) 0);
        }
        Screen screen = new Screen();
        contextStack.push(screen);
        return screen;
    }

    static void popScreen() {
        ScriptException.releaseScreen();
        Screen screen = (Screen) contextStack.pop();
        ScreenEffects.finish(screen);
        if (screen != null) {
            screen.disposed = true;
        }
        System.gc();
    }

    static Screen currentScreen() {
        return (Screen) contextStack.peek();
    }

    static int screenCount() {
        return contextStack.size();
    }

    static void refreshTop() {
        Screen screen;
        if (!contextStack.isEmpty() && (screen = currentScreen()) != null) {
            screen.activate();
        }
    }

    static MIDlet getMidlet() {
        return midlet;
    }

    static String getProperty(String key, String def) {
        String value = getProperty(key);
        if (value != null) {
            return value;
        }
        return def;
    }

    static int getIntProperty(String key, int def) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String getProperty(String key) {
        String value;
        if (cache != null && (value = (String) cache.get(key)) != null) {
            return value;
        }
        return midlet.getAppProperty(key);
    }

    static void loadProperties(byte[] data) {
        InputStream stream = new ByteArrayInputStream(data);
        try {
            cache = new PropertiesTable(stream, ':');
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException e2) {
            }
        }
    }

    static boolean loadXmlResource(String resource, boolean fromInternal, Screen ctx) {
        byte[] bytes;
        String name;
        Object[] elem;
        String cache;

        bytes = readResource(resource, fromInternal);
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        elem = parse(bytes, null);
        name = (String)elem[2];
        cache = getAttribute(elem, "cache");
        if ((("ngui".equals(name) || "data".equals(name)) && cache == null)
                || "false".equals(cache)) {
            ScriptException.removeCached(resource);
        }
        parseElement(ctx, elem);
        return true;
    }

    static void loadXmlBytes(byte[] data, Screen ctx) {
        parseElement(ctx, parse(data, null));
    }

    static Object[] newTextNode(String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        Object[] node = newStoreArray(0, 4);
        node[2] = text;
        node[3] = "";
        return node;
    }

    static boolean hasAttribute(Object[] node, String name) {
        Vector attrs = (Vector)node[1];
        if (attrs != null) {
            for (int i = 0, len = attrs.size()/2; i < len; ++i) {
                if (attrs.elementAt(i << 1).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void setAttribute(Object[] node, String name, String value) {
        Vector attrs = (Vector)node[1];
        if (attrs == null) {
            node[1] = attrs = new Vector();
        }
        for (int i = 0, len = attrs.size()/2; i < len; ++i) {
            if (attrs.elementAt(i << 1).equals(name)) {
                if (value != null) {
                    attrs.setElementAt(value, (i << 1) + 1);
                }
                else {
                    attrs.removeElementAt(i << 1);
                    attrs.removeElementAt(i << 1);
                    if (attrs.size() == 0) {
                        node[1] = null;
                    }
                }
                return;
            }
        }

        if (value != null) {
            attrs.addElement(name);
            attrs.addElement(value);
        }
    }

    static String getAttribute(Object[] node, String key) {
        Vector attrs = (Vector)node[1];
        if (attrs == null) {
            return null;
        }
        for (int i = 0, len = attrs.size()/2; i < len; ++i) {
            if (attrs.elementAt(i << 1).equals(key)) {
                return (String)attrs.elementAt((i << 1) + 1);
            }
        }
        return null;
    }

    static String getAttributeOr(Object[] elem, String name, String def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        return s;
    }

    static int getIntAttribute(Object[] elem, String name, int def) {
        return getIntAttribute(elem, name, def, /*radix*/10);
    }

    private static int getIntAttribute(Object[] elem, String name, int def, int radix) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
        }
        return def;
    }

    static int getPercentAttribute(Object[] elem, String name, int def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        try {
            int k = s.length()-1;
            if (s.charAt(k) != '%') {
                return def;
            }
            return Integer.parseInt(s.substring(0, k));
        } catch (NumberFormatException e) {
        }
        return def;
    }

    private static int getColorAttribute(Object[] elem, String name, int def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        try {
            if (s.charAt(0) == '#') {
                return Integer.parseInt(s.substring(1), 16);
            }
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e0) {
            return def;
        }
    }

    private static boolean getBoolAttribute(Object[] elem, String name, boolean def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        if ("f".equals(s)) {
            return false;
        }
        if ("t".equals(s)) {
            return true;
        }
        return def;
    }

    private static Object[] getChild2(Object[] node, int index) {
        ensureChildren(node, "");
        return (Object[])((Vector)node[0]).elementAt(index << 1);
    }

    private static String getChildText(Object[] node, int index) {
        ensureChildren(node, "");
        return (String)((Vector)node[0]).elementAt((index << 1) + 1);
    }

    private static void setChildText(Object[] node, int i, String text) {
        ensureChildren(node, text);
        ((Vector)node[0]).setElementAt(text, (i << 1) + 1);
    }

    static void addChild(Object[] parent, Object[] child) {
        ensureChildren(parent, child);

        Vector vec = (Vector)parent[0];
        vec.addElement(child);
        vec.addElement("");
    }

    static void appendText(Object[] elem, String value) {
        if (value == null) throw new NullPointerException("value null");
        Vector nodes = (Vector)elem[0];
        if (nodes == null) {
            String curVal = (String)elem[3];
            if (curVal == "") {
                elem[3] = value;
            }
            else {
                elem[3] = curVal + value;
            }
        }
        else {
            int num = childCount(elem);
            setChildText(elem, num-1, value);
        }
    }

}
