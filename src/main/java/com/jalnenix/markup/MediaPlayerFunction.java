/*
 * Plays audio or video through one shared MMAPI Player, held in static fields so one call can stop
 * what another started. mmaPlay closes any existing player and builds a new one from a locator, an
 * in-memory byte bank, a bundled resource or a resolved URL. When the media has a video control
 * and a video element is set, it also sizes and places the video over that element and records the
 * player as activePlayer. repositionVideo moves the video to follow the element, and videoStop
 * closes the player and clears both fields. Failures come back as message strings instead of being
 * thrown.
 */
package com.jalnenix.markup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Implementation of the media player functions.
 */
class MediaPlayerFunction extends ScriptException {
    /**
     * Player created by the last mmaPlay call; null when nothing is loaded.
     */
    static Player player;
    /**
     * Set only when the current player shows video over the video element; volatile makes its
     * updates visible to other threads reading it.
     */
    static volatile Player activePlayer;
    /**
     * One listener instance is shared by all players.
     */
    private static PlayerEventListener playerListener;

    /**
     * @return true while a player exists
     */
    protected final boolean hasPlayer() {
        return player != null;
    }
    
    /**
     * Repositions the video of the active player.
     */
    protected final void repositionVideo() {
        // Nothing to move unless mmaPlay set up video.
        if (activePlayer==null) {
            return;
        }
        
        VideoControl vc = (VideoControl)activePlayer.getControl("VideoControl");
        if (vc != null && videoElement!=null) {
            positionVideo(vc);
        }
    }
    
    protected final String mmaPlay(String url, String type) {
        try {
            // An empty type becomes null so the Manager works out the content type itself.
            if (type.length()==0) {
                type = null;
            }
            
            // stop any active players
            if (player != null) {
                // Only one player exists at a time; the old one is stopped and released before a
                // new one is built.
                player.stop();
                player.close();
                player = null;
                activePlayer = null;
            }
            
            // A string containing a colon is treated as a locator and passed straight to the
            // Manager.
            if (url.indexOf(':')!=-1) {
                player = Manager.createPlayer(url);
            } else {
                // create a new player
                byte[] bytes = ScriptException.bankBytes(url);
                
                // Bytes from the bank take precedence over a resource of the same name; if neither
                // exists, the name is resolved to a URL.
                InputStream in = bytes != null 
                    ? new ByteArrayInputStream(bytes)
                    : getClass().getResourceAsStream(url);

                if (in == null) {
                    player = Manager.createPlayer(resolveUrl(url));
                } else {
                    player = Manager.createPlayer(in, type);
                }

            }
            // Play once, without repeating.
            player.setLoopCount(1);

            if (playerListener == null) {
                // create it on first invocation, reuse later.
                playerListener = new PlayerEventListener(null);
            }
            player.addPlayerListener(playerListener);
            // Controls are only available once the player is realized, so the video control is
            // queried after this call.
            player.realize();

            VideoControl vc = (VideoControl)player.getControl("VideoControl");
            if (vc != null && videoElement!=null) {
                // Video is drawn directly onto the renderer's canvas, sized to the source and
                // moved to the element before it is made visible.
                vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, CanvasRenderer.canvas);
                fitVideoSize(vc);
                positionVideo(vc);
                vc.setVisible(true);
                CanvasRenderer.flushRepaints();
                // activePlayer is set only on this video path, so audio-only playback never
                // triggers repositioning.
                activePlayer = player;
            }

            // prefetch and start follow the video setup, so the video already has its size and
            // position when playback begins.
            player.prefetch();
            player.start();
            
            return "";
        } catch (Exception e) {
            // The error string carries the exception and its message; callers receive it as the
            // function result.
            return "Failed to start media, reason " + e + ", message " + e.getMessage();
        }
    }
    
    /**
     * Stops video and audio. 
     */
    protected final String videoStop() {
        try {
            // The inner catch turns failures into a message, while the outer finally clears both
            // fields on every path.
            try {
                if (player != null) {
                    player.stop();
                    player.close();
                    player = null;
                    activePlayer = null;
                }
            
                if (videoElement != null) {
                    CanvasRenderer.repaint(videoElement);
                }
                
                return "";
            } catch (Exception e) {
                return "Failed to stop media, reason " + e + ", message " + e.getMessage();
            }
        } finally {
            // always discard the players.
            player = null;
            activePlayer = null;
        }
    }
    
    // Implementation
    
    static void fitVideoSize(VideoControl vc) {
        int videoWidth = vc.getSourceWidth();
        int videoHeight = vc.getSourceHeight();
        
        // The element is resized and its parent invalidated only when the source size differs, so
        // an unchanged size causes no relayout.
        if (CanvasRenderer.getWidth(videoElement)!=videoWidth || CanvasRenderer.getHeight(videoElement)!=videoHeight) {
            CanvasRenderer.setWidth(videoElement, videoWidth);
            CanvasRenderer.setHeight(videoElement, videoHeight);
            CanvasRenderer.invalidate(CanvasRenderer.getParent(videoElement));
        }
    }

    static void positionVideo(VideoControl vc) {
        // Starts from the element's own position. The loop below walks its ancestors until there
        // is no parent or a kind 1 node is reached, and subtracts the offsets of the Margin in
        // slot 4 of each kind 8208 ancestor.
        int px = CanvasRenderer.getX(videoElement);
        int py = CanvasRenderer.getY(videoElement);
        
        // subtract the offsets of the enclosing elements
        for(Object[] node=videoElement; (node = CanvasRenderer.getParent(node)) != null && CanvasRenderer.getKind(node) != 1;) {
            if (CanvasRenderer.getKind(node) == 8208) {
                Margin margin = (Margin)node[4];
                px -= margin.offsetX;
                py -= margin.offsetY;
            }
        }
        
        Screen screen = CanvasRenderer.activeScreen;
        // A null platform name is treated as empty so the prefix checks cannot throw.
        String platform = CanvasRenderer.platform == null ? "" : CanvasRenderer.platform;
        // For two platform name prefixes, and only on screens taller than 144 pixels, the video is
        // moved 44 pixels up.
        if ((platform.startsWith("Nokia6260") || platform.startsWith("Nokia6600")) && screen != null && screen.height > 144) {
            // device-specific vertical correction
            py = py - 44;
        }
        
        vc.setDisplayLocation(px, py);
    }

}
