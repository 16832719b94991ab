// Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which MicroEmulator does not
// serve. Compile path only (the device provides the real one); it declares only the members MediaPlayerFunction calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();
}
