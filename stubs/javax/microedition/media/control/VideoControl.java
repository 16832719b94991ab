// Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks.
// It is on the compile path only (pom.xml: -sourcepath with -implicit:none), so no class of it is built; MicroEmulator's
// players offer no VideoControl, so the video path runs without one. It declares only the members MediaPlayerFunction calls.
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
