package com.jalnenix.markup;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Ends the media player when its media ends, fails or is closed, and lays the video element out again.
 */
final class PlayerEventListener implements PlayerListener {

    /**
     * @param owner not used (MediaPlayerFunction passes null)
     */
    PlayerEventListener(Object owner) {
    }

    /**
     * Only end, error and close end playback; every other event, such as a start or a volume
     * change, is ignored.
     */
    public void playerUpdate(Player player, String event, Object data) {
        // events of a player that was already replaced or stopped are ignored
        if (player == MediaPlayerFunction.player
                && (END_OF_MEDIA.equals(event) || ERROR.equals(event) || CLOSED.equals(event))) {
            ScriptException.mediaPlayer.videoStop(); // closes and drops the player, lays the video element out again
        }
    }
}
