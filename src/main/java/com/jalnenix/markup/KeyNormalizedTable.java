/*
 * Hashtable whose key-based lookups, insertions and removals pass keys through
 * CanvasRenderer.normalizeName, so names that normalize alike share one entry.
 */
package com.jalnenix.markup;

import java.util.Hashtable;

/**
 * Hashtable whose String keys are normalized on every access.
 */
public final class KeyNormalizedTable extends Hashtable {
    public final boolean containsKey(final Object key) {
        // A key that is not a String fails here with ClassCastException.
        return super.containsKey(CanvasRenderer.normalizeName((String)key));
    }
    
    public final Object get(final Object key) {
        return super.get(CanvasRenderer.normalizeName((String)key));
    }
    
    public final Object put(final Object key, final Object value) {
        return super.put(CanvasRenderer.normalizeName((String)key), value);
    }

    public final Object remove(final Object key) {
        return super.remove(CanvasRenderer.normalizeName((String)key));
    }
}
