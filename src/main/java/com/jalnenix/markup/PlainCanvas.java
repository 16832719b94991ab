package com.jalnenix.markup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that shows the active screen: paints it, and passes it the keys and size changes.
 */
class PlainCanvas extends Canvas {
    /** The background, dark to suit the default text colours (0x999999, focused 0xFFFFFF). */
    static final int BACKGROUND = 0x000000;

    protected void paint(Graphics g) {
        g.setColor(BACKGROUND);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        Screen screen = CanvasRenderer.activeScreen;
        if (screen != null) {
            screen.draw(new GraphicsContext(g));
        }
    }

    protected void keyPressed(int keyCode) {
        Screen screen = CanvasRenderer.activeScreen;
        if (screen != null) {
            int action;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) { // soft keys and other codes without a game action
                action = 0;
            }
            screen.handleKey(keyCode, action);
        }
    }

    protected void sizeChanged(int w, int h) {
        Screen screen = CanvasRenderer.activeScreen;
        if (screen != null && screen.canvas == this) {
            screen.resize(w, h);
        }
    }
}
