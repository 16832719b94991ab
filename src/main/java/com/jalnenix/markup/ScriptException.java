package com.jalnenix.markup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The program's error (codes 0..9, see CanvasRenderer.showError) and the static script runtime: variables,
 * content fetching and caching, soft keys and the actions (&lt;c t="..."/&gt;).
 */
public class ScriptException extends RuntimeException {
    /** Global String properties ($name, and plain names that are no screen variable). */
    static Hashtable properties = new Hashtable();
    /** Settings from the properties file: base, contentgetpath. */
    static Hashtable settings = new Hashtable();
    /** The media player service. */
    static MediaPlayerFunction mediaPlayer;
    /** The current &lt;video&gt; element. */
    static Object[] videoElement;

    /** Bytes the in-memory cache of the bank store may hold. */
    private static final int CACHE_BUDGET = 64 * 1024;

    /** Global variables (*name, stored without the star). */
    private static Hashtable variables;
    /** Elements bound to a global variable, by starred name: Vectors of elements. */
    private static Hashtable listeners;
    /** Screen of each bound element. */
    private static Hashtable owners;
    private static PlatformCallFunction platformCall;
    /** The bank store caching fetched content. */
    private static Object[] store;

    private final int code;
    private final Throwable throwable;
    private String message;

    public ScriptException() {
        this(0, null, null);
    }

    public ScriptException(int code, String message) {
        this(code, message, null);
    }

    public ScriptException(int code, Throwable throwable) {
        this(code, null, throwable);
    }

    public ScriptException(int code, String message, Throwable throwable) {
        this.code = code;
        this.throwable = throwable;
        if (message == null) {
            // The message is never null: empty, or the cause's text.
            this.message = throwable == null ? "" : throwable.toString();
        } else {
            // Both given: "message: cause".
            this.message = throwable == null ? message : message + ": " + throwable;
        }
    }

    /**
     * @return the error code, 0..9
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the cause, or null
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @return the message, never null
     */
    public String getMessage() {
        return message;
    }

    public void appendMessage(String text) {
        message = message + text;
    }

    // Hooks of the media player service

    /** Repositions the shown video. */
    void paint() {
        repositionVideo();
    }

    /**
     * Empty hook; paint only forwards here.
     */
    void repositionVideo() {
    }

    // Start-up and shut-down

    /** Creates the tables of the global variables. */
    static void prepare() {
        // Must run before any variable, binding or releaseScreen call, since those use these
        // tables without a null check.
        variables = new Hashtable();
        listeners = new Hashtable();
        owners = new Hashtable();
    }

    /** Makes sure the store folder exists and opens the bank store. */
    static void initStore() throws IOException {
        // The folder is made before createStore opens the bank in it; the connection is closed
        // even when mkdir throws.
        FileConnection dir = (FileConnection) Connector.open("file:///" + CanvasRenderer.localDir);
        try {
            if (!dir.exists()) {
                dir.mkdir();
            }
        } finally {
            dir.close();
        }
        store = CanvasRenderer.createStore("bank");
    }

    static void initServices() {
        mediaPlayer = new MediaPlayerFunction();
        platformCall = new PlatformCallFunction();
    }

    /** Stops the media and saves the store's index. */
    static void shutdown() {
        // Either may still be null when shutdown comes before initServices or initStore.
        if (mediaPlayer != null) {
            mediaPlayer.videoStop();
        }
        if (store != null) {
            CanvasRenderer.flush(store);
        }
    }

    /** Frees the top screen's tasks, video and bound elements; called before it is popped. */
    static void releaseScreen() {
        Screen screen = CanvasRenderer.currentScreen();
        // Tasks of the leaving screen are cancelled so none runs on it after the pop.
        TaskScheduler.cancelForScreen(screen);
        // The video is stopped only when its element belongs to this screen.
        if (videoElement != null && CanvasRenderer.findScreen(videoElement) == screen) {
            mediaPlayer.videoStop();
            videoElement = null;
        }
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            Vector bound = (Vector) e.nextElement();
            // Walks backwards so removeElementAt does not skip the next element. Emptied Vectors
            // stay in listeners.
            for (int i = bound.size() - 1; i >= 0; i--) {
                if (owners.get(bound.elementAt(i)) == screen) {
                    owners.remove(bound.elementAt(i));
                    bound.removeElementAt(i);
                }
            }
        }
    }

    // Content

    /**
     * Loads a document: an ngui document becomes a new screen, a data document fills the current one.
     * Errors are shown.
     */
    static void openUrl(String url) {
        // Whatever the outcome, the waiting task is cancelled in finally.
        IdleTimer waiting = IdleTimer.reschedule();
        try {
            byte[] data = CanvasRenderer.readResource(url, false);
            Object[] doc;
            try {
                doc = CanvasRenderer.parse(data, null);
            } catch (RuntimeException e) {
                removeCached(url); // a document that does not parse has not asked to be cached
                throw e;
            }
            String cache = CanvasRenderer.getAttribute(doc, "cache");
            // A missing cache attribute or "false" drops the url's bank record; any other value
            // leaves the bank as it is.
            if (cache == null || "false".equals(cache)) {
                removeCached(url);
            }
            // An ngui root gets a new screen, filled and started before the top is refreshed. Any
            // other root fills the current screen without a push.
            if ("ngui".equals(doc[2])) {
                Screen screen = CanvasRenderer.pushNewScreen();
                CanvasRenderer.parseElement(screen, doc);
                screen.runAction("");
                CanvasRenderer.refreshTop();
            } else {
                CanvasRenderer.parseElement(CanvasRenderer.currentScreen(), doc);
            }
        } catch (ScriptException e) {
            CanvasRenderer.showError(e);
        } catch (Throwable t) {
            // Anything that is not a ScriptException is shown as code 0 with its text.
            CanvasRenderer.showError(new ScriptException(0, t));
        } finally {
            if (waiting != null) {
                TaskScheduler.cancelFor(waiting);
            }
        }
    }

    /**
     * @param path resource path or URL
     * @param internal true to read the jar only
     * @param x unused
     * @return the bytes: from the bank cache, the jar (paths starting with "/") or HTTP; null when not found
     */
    static byte[] fetchBytes(String path, boolean internal, Object x) {
        // internal skips both the bank and HTTP.
        if (internal) {
            return readJar(path);
        }
        byte[] data = bankBytes(path);
        // Order: bank, then the jar for "/" paths, then HTTP. Only downloaded bytes are written to
        // the bank.
        if (data == null && path.startsWith("/")) {
            data = readJar(path);
        }
        if (data == null) {
            data = download(resolveUrl(path));
            // No bank write while the store is not open.
            if (data != null && store != null) {
                try {
                    CanvasRenderer.writeRecord(store, path, data, null);
                } catch (ScriptException e) {
                    // not kept in the bank: the next fetch downloads it again
                }
            }
        }
        return data;
    }

    /**
     * @return the cached bytes of a name, or null
     */
    static byte[] bankBytes(String name) {
        return store != null && CanvasRenderer.hasRecord(store, name) ? CanvasRenderer.readRecord(store, name) : null;
    }

    /**
     * @return the URL as is when it names a scheme, else the setting base followed by it
     */
    static String resolveUrl(String url) {
        return url.indexOf("://") != -1 ? url : CanvasRenderer.normalizeName(settings.get("base") + url);
    }

    /** Drops a document from the bank cache. */
    static void removeCached(String resource) {
        if (store != null) {
            CanvasRenderer.removeRecord(store, resource);
        }
    }

    /**
     * @return true when len more bytes keep the store's in-memory cache within its budget
     */
    static boolean hasCacheRoom(int len) {
        // Counts the new bytes plus everything cached: 60 KB cached plus 5 KB is over the 64 KB
        // budget, so false.
        int used = len;
        for (Enumeration e = CanvasRenderer.getCache(store).elements(); e.hasMoreElements();) {
            used += ((byte[]) e.nextElement()).length;
        }
        return used <= CACHE_BUDGET;
    }

    private static byte[] readJar(String path) {
        InputStream in = ScriptException.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return CanvasRenderer.readFully(in);
        } finally {
            CanvasRenderer.closeQuietly(in);
        }
    }

    /**
     * @return the body of an HTTP GET, null unless the answer is 200 OK
     */
    private static byte[] download(String url) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // Any answer but 200, a redirect included, gives null rather than an error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = connection.openInputStream();
            return CanvasRenderer.readFully(in);
        } catch (Exception e) {
            // Checked errors leave as unchecked; finally closes both the stream and the
            // connection, which may still be null.
            throw CanvasRenderer.rethrowUnchecked(e);
        } finally {
            CanvasRenderer.closeQuietly(in);
            CanvasRenderer.closeQuietly(connection);
        }
    }

    // Global variables

    static Object resolveVariable(String name) {
        return variables.get(name);
    }

    static void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /** Binds an element of the screen being loaded to the global variable name (with its star). */
    static void addListener(String name, Object[] element) {
        Vector bound = (Vector) listeners.get(name);
        if (bound == null) {
            // The first binding of a name creates its Vector; binding the same element twice lists
            // it twice.
            listeners.put(name, bound = new Vector());
        }
        bound.addElement(element);
        // The owner is whatever screen is current at binding time; releaseScreen unbinds by it.
        owners.put(element, CanvasRenderer.currentScreen());
    }

    static Vector getListeners(String name) {
        return (Vector) listeners.get(name);
    }

    /**
     * @return {before, after}, after null when sep is missing
     */
    static String[] split(String s, char sep) {
        int i = s.indexOf(sep);
        // Splits at the first sep only: ("a=b=c", '=') gives {"a", "b=c"}.
        return i < 0 ? new String[] {s, null} : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    // Soft keys and the text editor

    /**
     * @return listener running the oe action of each &lt;bu&gt; Command of the screen
     */
    static CommandListener listenerForPage(Screen screen) {
        return new Listener(screen, null);
    }

    /**
     * @return listener sending the TextBox editor's OK/Cancel to CanvasRenderer.handleCommand
     */
    static CommandListener commandListener(Object[] editor) {
        return new Listener(null, editor);
    }

    /**
     * One class for both roles; a non-null editor selects the editor path.
     */
    private static final class Listener implements CommandListener {
        private final Screen screen;
        private final Object[] editor;

        Listener(Screen screen, Object[] editor) {
            this.screen = screen;
            this.editor = editor;
        }

        public void commandAction(Command c, Displayable d) {
            try {
                if (editor != null) {
                    CanvasRenderer.handleCommand(editor, c);
                    return;
                }
                // The Vector holds pairs: a Command at even index i, its action at i + 1.
                Vector commandActions = screen.commandActions;
                for (int i = 0; i < commandActions.size(); i += 2) {
                    // Every pair with this Command posts its action, not only the first.
                    if (commandActions.elementAt(i) == c) {
                        screen.postEvent((String) commandActions.elementAt(i + 1));
                    }
                }
            } catch (ScriptException e) {
                CanvasRenderer.showError(e);
            } catch (Throwable t) {
                CanvasRenderer.showError(new ScriptException(0, t));
            }
        }
    }

    // Actions

    /**
     * Runs one action element &lt;c t="type" .../&gt; on a screen.
     */
    static void runCommand(Object[] cmd, Screen s) {
        // A missing t reads "null" and ends as an unsupported action.
        String t = CanvasRenderer.getAttributeOr(cmd, "t", "null");
        String f = CanvasRenderer.getAttribute(cmd, "f");
        String v = CanvasRenderer.getAttribute(cmd, "v");
        String va = CanvasRenderer.getAttribute(cmd, "va");
        String a = CanvasRenderer.getAttribute(cmd, "a");
        if ("ui".equals(t)) {
            if ("back".equals(f)) {
                // Back does nothing on the last screen.
                if (CanvasRenderer.screenCount() > 1) {
                    CanvasRenderer.popScreen();
                    CanvasRenderer.refreshTop();
                }
            } else if ("exit".equals(f)) {
                CanvasRenderer.exit();
            } else if ("popup".equals(f)) {
                CanvasRenderer.openPopup(v, null, a, "t".equals(CanvasRenderer.getAttribute(cmd, "hs")), s);
            } else if ("close".equals(f)) {
                // The close action is read from the popup on top of the screen's stack before
                // closePopup, then run once the popup is closed.
                String closeAction = ((ComponentInfo) ((Object[]) s.stack.lastElement())[4]).closeAction;
                CanvasRenderer.closePopup(s);
                s.runAction(closeAction);
            } else {
                throw new ScriptException(3, "Unknown function " + f + " of " + t);
            }
        } else if ("com".equals(t)) {
            openUrl(CanvasRenderer.getAttribute(cmd, "src"));
        } else if ("lst".equals(t)) {
            Object[] list = (Object[]) s.getVariable(v);
            // endRepaint sits in finally, so it also runs when the function is unknown or an edit
            // throws.
            CanvasRenderer.beginRepaint();
            try {
                if ("add".equals(f)) {
                    CanvasRenderer.addItem(list, CanvasRenderer.getAttribute(cmd, "te"), va,
                            CanvasRenderer.getAttribute(cmd, "src"), CanvasRenderer.getIntAttribute(cmd, "ma", 0));
                } else if ("del".equals(f)) {
                    CanvasRenderer.removeNamed(list, va);
                } else if ("sel".equals(f)) {
                    CanvasRenderer.setText(list, va);
                    CanvasRenderer.markDirty(list);
                } else if ("size".equals(f)) {
                    s.setVariable(va, String.valueOf(CanvasRenderer.getSize(list)));
                } else {
                    throw new ScriptException(3, "Unknown function " + f + " of " + t);
                }
            } finally {
                CanvasRenderer.endRepaint();
            }
        } else if ("mat".equals(t)) {
            // dec defaults to 0, an integer result.
            int dec = CanvasRenderer.getIntAttribute(cmd, "dec", 0);
            s.setVariable(v, toDecimal(CanvasRenderer.evaluateExpression(CanvasRenderer.newAssignment(va, dec), s), dec));
        } else if ("str".equals(t)) {
            s.setVariable(v, va);
        } else if ("if".equals(t)) {
            boolean yes = ExpressionCompiler.isTrue(new ExpressionCompiler().compile(va, s.variables));
            s.runAction(yes ? a : CanvasRenderer.getAttribute(cmd, "el"));
        } else if ("sched".equals(t)) {
            if ("stop".equals(f)) {
                // Cancels tasks of type 1, the type every ActionTask sets.
                TaskScheduler.cancelTasks((byte) 1);
            } else {
                ActionTask task = new ActionTask(s.root, a);
                task.setTiming(CanvasRenderer.getIntAttribute(cmd, "d", 0), CanvasRenderer.getIntAttribute(cmd, "p", 0));
                TaskScheduler.schedule(task);
            }
        } else if ("mma".equals(t)) {
            check(media(cmd));
        } else if ("mmav".equals(t)) {
            runVideoCommand(cmd, s);
        } else if (t.startsWith("ca")) {
            check(platformCall.platformRequest(CanvasRenderer.getAttribute(cmd, "src")));
        } else {
            throw new ScriptException(3, "Unsupported action " + t);
        }
    }

    /**
     * Plays or stops (f="stop") media shown in the &lt;video&gt; element; (null, null) stops the current media.
     */
    static void runVideoCommand(Object[] cmd, Screen s) {
        // A null cmd stops the current media.
        check(cmd == null ? mediaPlayer.videoStop() : media(cmd));
    }

    private static String media(Object[] cmd) {
        if ("stop".equals(CanvasRenderer.getAttribute(cmd, "f"))) {
            return mediaPlayer.videoStop();
        }
        return mediaPlayer.mmaPlay(CanvasRenderer.getAttribute(cmd, "src"), CanvasRenderer.getAttributeOr(cmd, "ty", ""));
    }

    /** Throws a non-empty error text of a service as an Action error. */
    private static void check(String error) {
        // A null or empty service result means success.
        if (error != null && error.length() > 0) {
            throw new ScriptException(3, error);
        }
    }

    /**
     * @return the fixed-point value with dec decimals after CanvasRenderer.separator
     */
    private static String toDecimal(long value, int dec) {
        // Example: -1234 with dec 2 gives "12.34", then "-12.34"; 5 with dec 2 gives "0.05".
        StringBuffer text = new StringBuffer(String.valueOf(Math.abs(value)));
        if (dec > 0) {
            // Pads with zeros until at least one digit stays before the separator.
            while (text.length() <= dec) {
                text.insert(0, '0');
            }
            text.insert(text.length() - dec, CanvasRenderer.separator);
        }
        if (value < 0) {
            text.insert(0, '-');
        }
        return text.toString();
    }

    /** Posts an action of the element's screen after the delay, then every period ms when one is set. */
    private static final class ActionTask extends ScheduledTask {
        private final String action;

        ActionTask(Object[] element, String action) {
            super(element);
            this.action = action;
            type = 1;
        }

        public int tick(long elapsed) {
            // A screen that is gone gets no event, but the task keeps its timing.
            Screen screen = CanvasRenderer.findScreen(element);
            if (screen != null) {
                screen.postEventIfReady(action);
            }
            // -1 without a period, so the task runs once.
            return period > 0 ? period : -1;
        }
    }
}
