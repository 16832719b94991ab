package com.jalnenix.markup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * WBXML (1.1 to 1.3) decoder: builds the same DOM as the XML parser. The dictionary maps tokens to names with
 * keys "tag.XX" and "attr.XX", XX being the hex token, preceded by the code page when it is not 0 ("tag.105").
 */
final class Navigator {
    private final String name;
    private final Hashtable tags = new Hashtable();
    private final Hashtable attributes = new Hashtable();

    /**
     * @param name decoder name, used in error messages
     * @param dictionary token dictionary
     */
    Navigator(String name, Hashtable dictionary) {
        this.name = name;
        for (Enumeration e = dictionary.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Hashtable table = key.startsWith("tag.") ? tags : key.startsWith("attr.") ? attributes : null;
            if (table != null) {
                table.put(Integer.valueOf(key.substring(key.indexOf('.') + 1), 16), dictionary.get(key));
            }
        }
    }

    /**
     * @return true when the data starts with a WBXML version byte (1.1 to 1.3), which no XML text does
     */
    static boolean isWbxml(byte[] data) {
        return data.length > 0 && data[0] >= 1 && data[0] <= 3;
    }

    /**
     * Decodes a WBXML document.
     * @param data the document
     * @param interns table the tag and attribute names are interned into
     * @param params name/value pairs used when expanding unfold elements
     * @return root element
     */
    Object[] decode(byte[] data, Hashtable interns, Object[] params) throws IOException {
        int[] at = {1};
        if (readInt(data, at) == 0) {
            readInt(data, at); // public id given as a string: not checked
        }
        String charset = readInt(data, at) == 4 ? "ISO-8859-1" : "UTF-8";
        int length = readInt(data, at);
        int table = at[0];
        at[0] += length;

        Object[] root = CanvasRenderer.newTextNode("root");
        Stack open = new Stack();
        open.push(root);
        StringBuffer text = new StringBuffer();
        int tagPage = 0;
        int attrPage = 0;
        while (open.size() > 1 || root[0] == null) {
            int token = data[at[0]++] & 0xff;
            String s = readText(token, data, at, table, charset);
            if (s != null) {
                appendText(text, s, token == 2);
            } else if (token == 0) {
                tagPage = data[at[0]++] & 0xff;
            } else if (token == 1) {
                flushText(open, text);
                Object[] node = (Object[]) open.pop();
                if (node[0] != null) {
                    ((Vector) node[0]).trimToSize();
                }
                if (node[1] != null) {
                    ((Vector) node[1]).trimToSize();
                }
            } else if ((token & 0x3f) < 4) {
                throw unsupported(token);
            } else {
                flushText(open, text);
                String tag = (token & 0x3f) == 4
                        ? readString(data, new int[] {table + readInt(data, at)}, charset)
                        : lookup(tags, tagPage, token & 0x3f, "tag");
                Object[] node = CanvasRenderer.newTextNode(CanvasRenderer.intern(tag, interns));
                if ((token & 0x80) != 0) {
                    String attr = null;
                    StringBuffer value = new StringBuffer();
                    while (true) {
                        int t = data[at[0]++] & 0xff;
                        if (t == 0) {
                            attrPage = data[at[0]++] & 0xff;
                        } else if (t == 1 || (t < 0x80 && (t & 0x3f) >= 4)) {
                            if (attr != null) {
                                if (node[1] == null) {
                                    node[1] = new Vector();
                                }
                                ((Vector) node[1]).addElement(CanvasRenderer.intern(attr, interns));
                                ((Vector) node[1]).addElement(value.toString());
                            }
                            if (t == 1) {
                                break;
                            }
                            attr = t == 4
                                    ? readString(data, new int[] {table + readInt(data, at)}, charset)
                                    : lookup(attributes, attrPage, t, "attribute");
                            value.setLength(0);
                        } else if ((s = readText(t, data, at, table, charset)) != null && attr != null) {
                            value.append(s);
                        } else {
                            throw unsupported(t);
                        }
                    }
                }
                Object[] parent = (Object[]) open.peek();
                if (tag.equals("unfold")) {
                    // expanded at once into the parent, as the XML parser does
                    if ((token & 0x40) != 0) {
                        throw new ScriptException(1, "repeated element should not  have child elements");
                    }
                    CanvasRenderer.expandForLoop(node, parent, params);
                } else if (!tag.equals("trace")) { // trace elements are dropped
                    CanvasRenderer.addChild(parent, node);
                }
                if ((token & 0x40) != 0) {
                    open.push(node);
                }
            }
        }
        return (Object[]) ((Vector) root[0]).elementAt(0);
    }

    private String lookup(Hashtable table, int page, int token, String kind) {
        String s = (String) table.get(new Integer(page << 8 | token));
        if (s == null) {
            throw new ScriptException(1, name + ": unknown WBXML " + kind + " 0x" + Integer.toHexString(page << 8 | token));
        }
        return s;
    }

    private ScriptException unsupported(int token) {
        return new ScriptException(1, name + ": unsupported WBXML token 0x" + Integer.toHexString(token));
    }

    /** Text collapses runs of whitespace to one space like the XML parser; entities are kept as they are. */
    private static void appendText(StringBuffer text, String s, boolean entity) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (entity || !CanvasRenderer.isWhitespace(c)) {
                text.append(c);
            } else if (text.length() == 0 || text.charAt(text.length() - 1) != ' ') {
                text.append(' ');
            }
        }
    }

    private static void flushText(Stack open, StringBuffer text) {
        if (text.length() > 0) {
            CanvasRenderer.appendText((Object[]) open.peek(), text.toString());
            text.setLength(0);
        }
    }

    /**
     * @return the text of an ENTITY, STR_I, STR_T or OPAQUE token, else null
     */
    private static String readText(int token, byte[] data, int[] at, int table, String charset) throws IOException {
        switch (token) {
        case 0x02:
            return String.valueOf((char) readInt(data, at));
        case 0x03:
            return readString(data, at, charset);
        case 0x83:
            return readString(data, new int[] {table + readInt(data, at)}, charset);
        case 0xc3:
            int n = readInt(data, at);
            at[0] += n;
            return new String(data, at[0] - n, n, charset);
        default:
            return null;
        }
    }

    /** Reads a NUL-terminated string. */
    private static String readString(byte[] data, int[] at, String charset) throws IOException {
        int start = at[0];
        while (data[at[0]++] != 0) {
        }
        return new String(data, start, at[0] - 1 - start, charset);
    }

    /** Reads a mb_u_int32. */
    private static int readInt(byte[] data, int[] at) {
        int value = 0;
        int b;
        do {
            b = data[at[0]++];
            value = (value << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return value;
    }
}
