package com.jalnenix.markup;

/**
 * Script function that hands a URL to the platform.
 */
class PlatformCallFunction extends ScriptException {
    /**
     * Call another application, or activate a link.
     * 
     * @param url url to jump to, never null
     * @return "" on success, otherwise an error message
     */
    final String platformRequest(final String url) {
        try {
            // A true result means the MIDlet must exit before the request can be served, so it is
            // destroyed here.
            if (CanvasRenderer.getMidlet().platformRequest(url)) {
                // The cleanup
                CanvasRenderer.midlet.notifyDestroyed();
            }
            return "";
        } catch (Exception e) {
            return "Failed to call, reason " + e + ", message " + e.getMessage();
        }
    }
}
