package com.jalnenix.markup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * DOM element helpers, XML serialization and XML/WBXML parsing.
 * An element is an Object[] holding its children as (child, text) pairs,
 * its attributes as (name, value) pairs, its name and its text.
 */
public final class CanvasRenderer
{

    public static final String platform = System.getProperty("microedition.platform");

    private static String[] tagNames = {
        "carousel",
        "table-menu",
        "progress-bar",
        "table",
        "tr",
        "thead",
        "tbody",
        "tfoot",
        "td",
        "popup",
        "waiting-screen",
        "barrel",
        "mbarrel",
        "softbar",
        "teaser",
        "va",
        "scr",
        "vbox",
        "hbox",
        "tick",
        "layer",
        "mirror"
    };

    private static String[] SOFTKEY_NAMES = {
        "oe",
        "os",
        "of",
        "ob"
    };

    private static int[] indexTable;

    private static int[] valueTable;

    private static int cachedNumber = Integer.MIN_VALUE;

    static String sharedText;

    private static String[] sharedTexts;

    /** WBXML decoder, created on first use. */
    static Navigator navigator;

    /** Removes the child at the given index together with its trailing text. */
    private static void removeChild(Object[] element, int idx) {
        Vector values = (Vector) element[0];
        if (values == null) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (values.size() == 2) {
            element[0] = null;
        } else {
            values.removeElementAt(idx << 1);
            values.removeElementAt(idx << 1);
        }
    }

    /**
     * Get the number of children for an element
     * @param element element to look in for child
     * @return number of children for element
     */
    private static int childCount(Object[] element) {
        Vector values = (Vector) element[0];
        return values == null ? 0 : (values.size() >> 1);
    }

    /**
     * Get the text of an element
     * @param element Element to get the text of
     * @return Text of element
     */
    static String getText2(Object[] element) {
        final String value = (String) element[3];
        return value;
    }

    /**
     * Set the text value of a node; the value must not be null.
     */
    static void setText2(Object[] element, String value) {
        if (value == null) {
            throw new NullPointerException("value null");
        }
        element[3] = value;
    }

    /**
     * Convert element to a string
     * @param element element to convert to a XML string
     * @return XML String representation of dom element
     */
    private static String toXmlString(Object[] element) {
        final StringBuffer result = appendXml(element, new StringBuffer());
        return result.toString();
    }

    /**
     * Append this element as XML to the given buffer.
     * @param element Element to add as xml
     * @param result Buffer to append XML representing the element
     */
    private static StringBuffer appendXml(Object[] element, StringBuffer result) {
        result.append('<');
        final String name = (String) element[2];
        result.append(name);
        final Vector values = (Vector) element[1];
        if (values != null) {
            for (int i = 0; i < (values.size() >> 1); i++) {
                final String attributeName = (String) values.elementAt(i << 1);
                final String value = (String) values.elementAt((i << 1) + 1);
                result.append(' ');
                result.append(attributeName);
                result.append("='");
                appendEscaped(result, value);
                result.append('\'');
            }
        }
        final String text = (String) element[3];
        if ("".equals(text)
                && childCount(element) == 0) {
            result.append("/>");
            result.append('\n');
        } else {
            result.append('>');
            if (!"".equals(text)) {
                appendEscaped(result, text);
            }
            final int count = childCount(element);
            for (int i = 0; i < count; i++) {
                final Object[] childElement =
                    getChild2(element, i);
                appendXml(childElement, result);
                final String childText = getChildText(element, i);
                if (!"".equals(childText)) {
                    appendEscaped(result, childText);
                }
            }
            result.append('<');
            result.append('/');
            result.append((String) element[2]);
            result.append(">\n");
        }
        return result;
    }

    /**
     * Append string to buffer and escape xml if necessary
     * @param result Buffer to append text to
     * @param text Text to append to buffer
     */
    private static void appendEscaped(StringBuffer result, String text) {
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            switch (ch) {
            case '<':
                result.append("&lt;");
                break;
            case '&':
                result.append("&amp;");
                break;
            case '\'':
                result.append("&apos;");
                break;
            default:
                result.append(ch);
                break;
            }
        }
    }

    /**
     * Creates the child vector of the element if it is missing; the value
     * must not be null.
     */
    private static void ensureChildren(Object[] element, Object value) {
        if (value == null) {
            throw new NullPointerException("value null");
        }
        Vector values = (Vector) element[0];
        if (values == null) {
            element[0] = new Vector();
        }
    }

    /**
     * Get the attributes of an element as (name, value) pairs
     * @return attributes, or null if the element has none
     */
    static Vector getAttributes(Object[] элемент) {
        final Vector attrs = (Vector) элемент[1];
        return attrs;
    }

    /**
     * Get the name of an element
     * @param элемент element to get the name of
     * @return Name of element
     */
    static String getName2(Object[] элемент) {
        final String name = (String) элемент[2];
        return name;
    }

    /**
     * Get the text content of a given element
     * @param элемент Element to read
     * @return Text content of element
     */
    static String getContent(Object[] элемент) {
        final String text = (String) элемент[3];
        return text;
    }

    /**
     * Return UTF-8 representation of this element
     * @param элемент Element to convert to bytes
     * @return UTF-8 representation of this element
     */
    static byte[] toBytes(Object[] элемент) {
        final String string = toXmlString(элемент);
        return encodeUtf8(string);
    }

    /**
     * Return UTF-8 representation of a string
     * @param string String to return as byte[]
     * @return Byte representation of string
     */
    static byte[] encodeUtf8(String string) {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final int len = string.length();
        for (int i = 0; i < len; ) {
            int ch;
            final char c = string.charAt(i);
            if (c >= 0xd800 && c <= 0xdbff) { //high surrogate
                ch = c;
                i++;
                if (i == string.length()) {
                    throw new ScriptException(0,
                            "Invalid surrogate in " + string + " " + ch);
                }
                final char next = string.charAt(i);
                if (next < 0xdc00 || next > 0xdfff) {
                    throw new ScriptException(0,
                            "Invalid surrogate in " + string + " " + ch + " " + (int) next);
                }
                ch = ((ch - 0xd800) << 10) + (next - 0xdc00) + 0x10000;
            } else {
                ch = c;
            }
            if (ch < 128) {
                buf.write((byte) ch);
            } else if (ch < 2048) {
                buf.write((byte) (0xc0 | (ch >> 6)));
                buf.write((byte) (0x80 | (ch & 0x3f)));
            } else if (ch < 65536) {
                buf.write((byte) (0xe0 | (ch >> 12)));
                buf.write((byte) (0x80 | ((ch >> 6) & 0x3f)));
                buf.write((byte) (0x80 | (ch & 0x3f)));
            } else {
                buf.write((byte) (0xf0 | (ch >> 18)));
                buf.write((byte) (0x80 | ((ch >> 12) & 0x3f)));
                buf.write((byte) (0x80 | ((ch >> 6) & 0x3f)));
                buf.write((byte) (0x80 | (ch & 0x3f)));
            }
            i++;
        }
        return buf.toByteArray();
    }

    /**
     * Parses either WBXML or XML
     *
     * @param data Data to read
     * @param parameters name/value pairs used when expanding unfold elements
     * @return root element
     */
    static Object[] parse(byte[] data, Object[] parameters) {
        if (Navigator.isWbxml(data)) {
            return CanvasRenderer.decodeWbxml(data, parameters);
        } else {
            return CanvasRenderer.parseXml(data, parameters);
        }
    }

    private static Object[] decodeWbxml(byte[] data, Object[] parameters) {
        if (navigator == null) {
            final String name =
                getProperty("wbxml-decoder-name");
            final String navigatorResource =
                getProperty("wbxml-dictionary");
            InputStream stream = null;
            final byte[] binaryNavigator = readResource(navigatorResource, true);
            stream = new ByteArrayInputStream(binaryNavigator);
            try {
                CanvasRenderer.navigator =
                        new Navigator(
                        name,
                        new PropertyReader(stream));
            } catch (Exception e) {
                try {
                    stream.close(); //Will never throw
                } catch (IOException ignored) {
                }
                throw new ScriptException(1,
                        e.getMessage());
            }
        }

        try {
            Object[] result = CanvasRenderer.navigator.decode(data, new Hashtable(), parameters);
            return result;
        } catch (Exception e) {
            throw new ScriptException(1,
                    e.getMessage());
        }
    }

    /**
     * Parse an XML document to Dom
     *
     * @param data
     *            XML serialized data to parse
     * @param parameters
     *          Used when expanding unfold elements.
     * @return root element
     */
    static Object[] parseXml(byte[] data, Object[] parameters) {
        final int[] counters = new int[2];
        final Hashtable internTable = new Hashtable();
        final Stack isntanced = new Stack();
        counters[1] = -1;
        final Object[] rootElement = newTextNode("root");
        isntanced.push(rootElement);
        checkAvailable(data, counters, 4);
        //Skip a UTF-8 byte order mark
        if (data[0] == (byte) 0xef && data[1] == (byte) 0xbb && data[2] == (byte) 0xbf) {
            counters[0] = 3;
        }
        int c = CanvasRenderer.readCodePoint(data, counters);
        while (c != -1) {
            if (c == '<') {
                int next = CanvasRenderer.readCodePoint(data, counters);
                switch (next) {
                case '?':
                case '!': //Skip until -->
                    int prevPrev;
                    int prev = prevPrev = '-';
                    while (prev != '-' || prevPrev != '-' || next != '>') {
                        prevPrev = prev;
                        prev = next;
                        next = CanvasRenderer.readCodePoint(data, counters);
                    }
                    break;
                case '/': //</ foo>
                    next = CanvasRenderer.readCodePoint(data, counters);
                    final int nextFK2 = next;
                    final int[] countersFK2 = counters;
                    final byte[] dataFK2 = data;
                    final StringBuffer textFK2 = new StringBuffer();
                    next =
                        CanvasRenderer.readName(
                                dataFK2,
                                countersFK2,
                                nextFK2,
                                textFK2);
                    final String endTagNameFK2 = textFK2.toString();
                    final String endTagName = endTagNameFK2;
                    if (next != '>') {
                        throw new ScriptException(
                                1,
                                "Tag does not end with >");
                    }
                    final Object[] endingFK2 = (Object[])isntanced.pop();
                    final String startTagNameFK2 = (String) endingFK2[2];
                    final String startTagName = startTagNameFK2;
                    if (!endTagName.equals(startTagName)) {
                        throw new ScriptException(
                                1,
                                "End tag "
                                        + endTagName
                                        + " does not match "
                                        + "start tag "
                                        + startTagName);
                    }
                    final Object[] ending = endingFK2;
                    {
                        final Vector textChildrenFK2 = (Vector) ending[0];
                        if (textChildrenFK2 != null) {
                            textChildrenFK2.trimToSize();
                        }
                        final Vector attributeChildrenFK2 = (Vector) ending[1];
                        if (attributeChildrenFK2 != null) {
                            attributeChildrenFK2.trimToSize();
                        }
                    }
                    break;
                default: //< foo >
                    final int firstFK2 = next;
                    final int[] countersFK = counters;
                    final byte[] dataFK = data;
                    final StringBuffer textFK = new StringBuffer();
                    next =
                        CanvasRenderer.readName(
                                dataFK,
                                countersFK,
                                firstFK2,
                                textFK);
                    final String nameFK2 =
                        textFK.toString();
                    final String name = nameFK2;

                    //unfold elements are expanded at once into the parent
                    //instead of being added to the tree
                    if (name.equals("unfold")) {
                        final Object[] unfoldedap = newTextNode(intern(name, internTable));
                        next =
                                CanvasRenderer.parseAttributes(
                                        data,
                                        counters,
                                        next,
                                        unfoldedap,
                                        internTable);
                        final Object[] parent = (Object[]) isntanced.peek();
                        expandForLoop(unfoldedap, parent, parameters);

                        if (next != '/') {
                            throw new ScriptException(1,
                                    "repeated element should not  have child elements");
                        }
                        next = CanvasRenderer.readCodePoint(data, counters);
                    } else if (name.equals("trace")) {
                        //trace elements are parsed and dropped
                        final Object[] unfoldedap =
                                newTextNode(intern(name, internTable));
                        next =
                                CanvasRenderer.parseAttributes(
                                        data,
                                        counters,
                                        next,
                                        unfoldedap,
                                        internTable);
                        if (next == '/') {
                            next = CanvasRenderer.readCodePoint(data, counters);
                        }
                    } else {
                        final Object[] newElement =
                                (Object[])
                                newTextNode(intern(name, internTable));
                        next =
                                CanvasRenderer.parseAttributes(
                                        data,
                                        counters,
                                        next,
                                        newElement,
                                        internTable);
                        final Object[] parent = (Object[]) isntanced.peek();
                        addChild(parent, newElement);
                        if (next == '/') {
                            next = CanvasRenderer.readCodePoint(data, counters);
                        } else {
                            isntanced.push(newElement);
                        }
                    }
                    if (next != '>') {
                        throw new ScriptException(1,
                                "Tag does not end with >");
                    }
                    break;
                }
                c = CanvasRenderer.readUtf8Char(data, counters);
            } else if (isntanced.size() != 1) {
                //text within an element
                final Object[] element = (Object[]) isntanced.peek();
                c = CanvasRenderer.parseText(data, counters, c, element);
            } else {
                if (!CanvasRenderer.isWhitespace(c)) {
                    throw new ScriptException(1,
                            "Non-whitespace char at top level '"
                                    + (char) c + "'"
                                    + "Index: "
                                    + counters[0] + " ");
                }
                c = CanvasRenderer.skipSpaces(data, counters, c);
            }
        }
        final int arity;
        if ((arity =
                childCount(rootElement)) != 1) {
            throw new ScriptException(1,
                    "Wrong number of root elements in XML: "
                            + arity + " "
                            + rootElement);
        }
        final Object[] rootElement2 = getChild2(rootElement, 0);
        return rootElement2;
    }

    /**
     * Returns the text with every occurrence of a string replaced.
     * @param orig Original text to search inside
     * @param ims String to search for; if null or empty orig is returned
     * @param replacment Replacement text
     * @return New text with the occurrences replaced
     */
    private static String replaceText(final String orig,
                                      final String ims,
                                      final String replacment) {
        if (ims == null || "".equals(ims)) {
            return orig;
        }
        final StringBuffer result = new StringBuffer();
        int start = 0;
        final int kLength = ims.length();
        for (int off = orig.indexOf(ims); off != -1; off = orig.indexOf(ims,
                off + 1)) {
            result.append(orig.substring(start, off));
            result.append(replacment);
            start = off + kLength;
        }
        result.append(orig.substring(start));
        return result.toString();
    }

    /**
     * Expands an unfold element: the resource named by its src attribute is
     * parsed once for each value of its var from "from" up to "to"
     * (filtered by "when" or "unless"), and the resulting children are
     * appended to the parent.
     *
     * @param element unfold element with the attributes src, var, from, to
     * @param parent Parent element to append expanded results to
     * @param parameters Name/value pairs of enclosing loop variables
     */
    public static void expandForLoop(final Object[] element,
                                    Object[] parent,
                                    Object[] parameters) {
        final String url = CanvasRenderer.getAttribute(element, "src");
        final String hier = CanvasRenderer.getAttribute(element, "var");
        final Hashtable vars = new Hashtable();
        final ExpressionCompiler fk = new ExpressionCompiler();
        Expression when = null;
        Expression unless = null;
        if (CanvasRenderer.hasAttribute(element, "when")) {
            when = fk.compile(CanvasRenderer.getAttribute(element, "when"), vars);
        } else if (CanvasRenderer.hasAttribute(element, "unless")) {
            unless = fk.compile(CanvasRenderer.getAttribute(element, "unless"), vars);
        }
        final Expression from = fk.compile(CanvasRenderer.getAttribute(element, "from"), vars);
        final int fromV = Expression.toInt(from);
        final Expression to = fk.compile(CanvasRenderer.getAttribute(element, "to"), vars);
        final int toV = Expression.toInt(to);
        if (url != null) {
            if (fromV < toV ) {
                byte[] данные = CanvasRenderer.readResource(url, false);
                byte[] bytes = null;
                String origurxml = null;
                try {
                    if (Navigator.isWbxml(данные)) {
                        final Object[] wbxml = decodeWbxml(данные, parameters);
                        final String xml = toXmlString(wbxml);
                        данные = xml.getBytes("UTF-8");
                    }
                    origurxml = new String(данные, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                for (int i = fromV; i < toV; i++) {
                    if (when != null) {
                        vars.put(hier, new Integer(i));
                        if (!ExpressionCompiler.isTrue(when)) {
                            continue;
                        }
                    } else if (unless != null) {
                        vars.put(hier, new Integer(i));
                        if (ExpressionCompiler.isTrue(unless)) {
                            continue;
                        }
                    }
                    try {
                        //{expr} is inserted after substitution, ${expr} is
                        //looked up as a variable of the current screen
                        int lastEnd = 0;
                        int start = origurxml.indexOf("{");
                        StringBuffer xml = new StringBuffer("");
                        while (start != -1) {
                            final boolean shouldEval;
                            if (start < 1 || origurxml.charAt(start - 1) != '$') {
                                shouldEval = false;
                            } else {
                                shouldEval = true;
                            }
                            final int end = origurxml.indexOf("}", start);
                            String tmp = origurxml.substring(start + 1, end);
                            tmp = replaceText(tmp, hier, Integer.toString(i));
                            if (parameters != null) {
                                for (int a = 0; a < parameters.length; a += 2) {
                                    tmp = replaceText(tmp, (String) parameters[a], parameters[a + 1].toString());
                                }
                            }
                            xml.append(origurxml.substring(lastEnd, start - (shouldEval ? 1 : 0)));
                            if (shouldEval) {
                                final String var = "*" + tmp;
                                tmp = (String) currentScreen().getVariable(var);
                            }
                            xml.append(tmp);
                            lastEnd = end + 1;
                            start = origurxml.indexOf("{", start + 1);
                        }
                        xml.append(origurxml.substring(lastEnd));
                        bytes = xml.toString().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    Object[] newParms;
                    if (parameters == null) {
                        newParms = new Object[2];
                    } else {
                        newParms = new Object[parameters.length + 2];
                        System.arraycopy(parameters, 0, newParms, 2, parameters.length);
                    }
                    newParms[0] = hier;
                    newParms[1] = new Integer(i);
                    Vector kids;
                    final Object[] parsed =
                        parse((bytes != null ? bytes : данные), newParms);
                    if ((kids = (Vector) parsed[0]) != null) {
                        final int size = kids.size();
                        for (int j = 0; j < size; j += 2) {
                            addChild(parent, (Object[]) kids.elementAt(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads character data up to the next '<' and appends it to the element
     * as text. Whitespace runs become a single space.
     * @param data Data to parse texts from
     * @param counters Location counter
     * @param c current char
     * @param element Where to append text
     * @return the '<' that ends the text
     */
    private static int parseText(
            byte[] data,
            int[] counters,
            int c,
            Object[] element) {
        final StringBuffer text = new StringBuffer();
        while (c != '<') {
            if (c == '&') {
                CanvasRenderer.readEntity(data, counters, c, text);
                c = CanvasRenderer.readCodePoint(data, counters);
            } else if (CanvasRenderer.isWhitespace(c)) {
                text.append(' ');
                c = CanvasRenderer.skipWhitespace(data, counters, c);
            } else {
                text.append((char) c);
                c = CanvasRenderer.readCodePoint(data, counters);
            }
        }
        if (text.length() > 0) {
            final String nodeText = text.toString();
            appendText(element, nodeText);
        }
        return c;
    }

    /**
     * Skip whitespace
     * @return first non-whitespace char not consumed
     */
    private static int skipWhitespace(byte[] data, int[] counters, int c) {
        while (CanvasRenderer.isWhitespace(c)) {
            c = CanvasRenderer.readCodePoint(data, counters);
        }
        return c;
    }

    /**
     * Skip whitespace outside of the root element
     * @return first non-whitespace char not consumed, or -1 at end of data
     */
    private static int skipSpaces(byte[] data, int[] counters, int c) {
        while (CanvasRenderer.isWhitespace(c)) {
            c = CanvasRenderer.readUtf8Char(data, counters);
            if (c == -1) {
                return c;
            }
        }
        return c;
    }

    /**
     * Reads a character entity from input; c is the '&' already read.
     *
     * @param buffer
     *            Buffer to append the read char to
     * @return the char ending the entity
     */
    private static int readEntity(
            byte[] data,
            int[] counters,
            int c,
            StringBuffer buffer) {
        c = CanvasRenderer.readCodePoint(data, counters);
        if (c == '#') {
            return CanvasRenderer.readCharRef(data, counters, c, buffer);
        } else {
            final StringBuffer name = new StringBuffer();
            c = CanvasRenderer.readName(data, counters, c, name);
            final String nameString = name.toString();
            if ("amp".equals(nameString)) {
                buffer.append('&');
            } else if ("lt".equals(nameString)) {
                buffer.append('<');
            } else if ("gt".equals(nameString)) {
                buffer.append('>');
            } else if ("quot".equals(nameString)) {
                buffer.append('"');
            } else if ("apos".equals(nameString)) {
                buffer.append('\'');
            } else {
                throw new ScriptException(1,
                        "Character reference " + nameString + " not recognized");
            }
            return c;
        }
    }

    /**
     * Read a numeric character reference from input; c is the '#' already
     * read.
     *
     * @param buffer
     *            Buffer holding characters already read and to append read char
     *            to.
     * @return the ';' ending the reference
     */
    private static int readCharRef(byte[] data,
                                   int[] counters,
                                   int c,
                                   StringBuffer buffer) {
        int charCode;
        int radix;
        c = CanvasRenderer.readCodePoint(data, counters);
        if (c == 'x') {
            radix = 16;
            c = CanvasRenderer.readCodePoint(data, counters);
        } else {
            radix = 10;
        }
        final StringBuffer ns = new StringBuffer();
        do {
            ns.append((char) c);
            c = CanvasRenderer.readCodePoint(data, counters);
        } while (c != ';');
        try {
            charCode = Integer.parseInt(ns.toString(), radix);
        } catch (NumberFormatException ex) {
            throw new ScriptException(1,
                    ex);
        }
        buffer.append((char) charCode);
        return c;
    }

    /**
     * Read a Name
     *
     * @param buffer
     *            Buffer holding characters already read and to append read char
     *            to.
     * @return First non-whitespace char after the name
     */
    private static int readName(
                                byte[] data,
                                int[] counters,
                                int c,
                                StringBuffer buffer) {
        if (!CanvasRenderer.isNameStart(c)) {
            throw new ScriptException(1,
                    "Invalid char " + c + " as start of Name");
        }
        do {
            buffer.append((char) c);
            c = CanvasRenderer.readCodePoint(data, counters);
        } while (CanvasRenderer.isLetterChar(c)
                || 0x30 <= c && c <= 0x39 //digit
                || c == '.'
                || c == '-'
                || c == '_' || c == ':');
        c = CanvasRenderer.skipWhitespace(data, counters, c);
        return c;
    }

    /**
     * Can this char start a Name?
     *
     * @return true if it can start a Name
     */
    private static boolean isNameStart(int c) {
        final boolean nameStart =
                CanvasRenderer.isLetterChar(c) || c == '_' || c == ':';
        return nameStart;
    }

    /**
     * Is this character whitespace?
     *
     * @return true if whitespace
     */
    private static boolean isWhitespace(int c) {
        boolean isWhitespace =
                c == 0x20 || c == 0x9 || c == 0xd || c == 0xa;
        return isWhitespace;
    }

    /**
     * Reads the attributes of a start tag into the element.
     * @return the first char after the attributes
     */
    private static int parseAttributes(
                                       byte[] data,
                                       int[] origCounter,
                                       int c,
                                       Object[] element,
                                       Hashtable interns) {
        Vector children = (Vector) element[1];
        while (CanvasRenderer.isNameStart(c)) {
            final StringBuffer name = new StringBuffer(50);
            final StringBuffer value = new StringBuffer(50);
            c =
                    CanvasRenderer.readName(
                            data,
                            origCounter,
                            c,
                            name);
            if ('=' != c) {
                throw new ScriptException(
                        1,
                        "Read char '" + ('=') + "', expected '" + ((char) c)
                                + "'.");
            }
            c =
                    CanvasRenderer.readQuotedValue(
                            data,
                            origCounter,
                            CanvasRenderer.skipWhitespace(
                                    data,
                                    origCounter,
                                    CanvasRenderer.readCodePoint(data, origCounter)),
                            value);
            final String text = new String(value.toString());
            if (children == null) {
                children = new Vector();
                element[1] = children;
            }
            children.addElement(CanvasRenderer.intern(name.toString(),
                        interns));
            children.addElement(text);
        }
        return c;
    }


    /**
     * Read a quoted string
     *
     * @param buffer
     *            Buffer holding characters already read and to append read char
     *            to.
     * @return First non-whitespace char after the closing quote
     */
    private static int readQuotedValue(
                                       byte[] data,
                                       int[] counters,
                                       int c,
                                       StringBuffer buffer) {
        if (c != '"' && c != '\'') {
            throw new ScriptException(1,
                    "Attribute value not started with '\"' or '''");
        }
        final int endDelimiter = c;
        c = CanvasRenderer.readCodePoint(data, counters);
        while (c != endDelimiter) {
            if (c == '<') {
                throw new ScriptException(1,
                        "No '<' allowed in attribute value");
            }
            if (c == '&') {
                CanvasRenderer.readEntity(data, counters, c, buffer);
            } else {
                buffer.append((char) c);
            }
            c = CanvasRenderer.readCodePoint(data, counters);
        }
        c = CanvasRenderer.skipWhitespace(data, counters, CanvasRenderer.readCodePoint(data, counters));
        return c;
    }

    /**
     * Length of a UTF-8 sequence by its lead byte, 0 for invalid lead bytes.
     */
    private static byte[] buffer2;

    private static void initUtf8Table() {
        buffer2 = new byte[256];
        int i;
        for (i = 0; i < 128; i++) {
            buffer2[i] = (byte) 1;
        }
        for (i = 0xc0; i < 0xe0; i++) {
            buffer2[i] = (byte) 2;
        }
        for (i = 0xe0; i < 0xf0; i++) {
            buffer2[i] = (byte) 3;
        }
        for (i = 0xf0; i < 0xf8; i++) {
            buffer2[i] = (byte) 4;
        }
    }

    /**
     * Reads the next UTF-8 char; counters[0] is the read position and
     * counters[1] a pending low surrogate (-1 if none). Characters outside
     * the BMP are returned as a surrogate pair over two calls.
     */
    static int readCodePoint(byte[] data, int[] counters) {
        if (counters[1] != -1) {
            final int c = counters[1];
            counters[1] = -1;
            return c;
        }
        CanvasRenderer.checkAvailable(data, counters, 1);
        final int b1 = data[counters[0]++] & 0377; //unsigned
        switch (buffer2[b1]) {
        case 1:
            return b1;
        case 2:
            CanvasRenderer.checkAvailable(data, counters, 1);
            return (b1 & 0x1F) << 6 | data[counters[0]++] & 0x3f;
        case 3: {
            CanvasRenderer.checkAvailable(data, counters, 2);
            final byte r2 = data[counters[0]++];
            final byte r3 = data[counters[0]++];
            if ((r2 & 0xc0) == 0x80 && (r3 & 0xc0) == 0x80) {
                return (b1 & 0x0F) << 12
                        | (r2 & 0x3F) << 6 | (r3 & 0x3F);
            }
            throw new ScriptException(1,
                    "Invalid bytes " + b1 + " " + r2 + " " + r3);
        }
        case 4: {
            CanvasRenderer.checkAvailable(data, counters, 3);
            final byte r2 = data[counters[0]++];
            final byte r3 = data[counters[0]++];
            final byte r4 = data[counters[0]++];
            if ((r2 & 0xc0) == 0x80 && (r3 & 0xc0) == 0x80
                    && (r4 & 0xc0) == 0x80) {
                final int c = (b1 & 7) << 18 | (r2 & 0x3F) << 12
                        | (r3 & 0x3F) << 6 | (r4 & 0x3F);
                counters[1] = (c - 0x10000) % 0x400 + 0xDC00;
                return (c - 0x10000) / 0x400 + 0xD800;
            }
            throw new ScriptException(1,
                    "Invalid bytes " + b1 + " " + r2
                            + " " + r3 + " " + r4);
        }
        default:
            throw new ScriptException(1,
                    "Invalid byte " + b1);
        }
    }


}
