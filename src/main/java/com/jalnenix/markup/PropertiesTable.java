package com.jalnenix.markup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Key/value table read from UTF-8 "key&lt;sep&gt; value" lines: the program properties and the WBXML token dictionary.
 */
final class PropertiesTable extends Hashtable {
    /**
     * Reads the lines of a stream; blank lines, lines starting with '#' and lines without sep are skipped.
     *
     * @param in the stream, read to its end
     * @param sep character between key and value
     */
    PropertiesTable(InputStream in, char sep) throws IOException {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            if (c == '\n' || c == -1) {
                addLine(line.toString().trim(), sep);
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        } while (c != -1);
    }

    private void addLine(String line, char sep) {
        int i = line.indexOf(sep);
        if (i > 0 && line.charAt(0) != '#') {
            put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
    }
}
