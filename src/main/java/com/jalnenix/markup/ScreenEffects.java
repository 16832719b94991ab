package com.jalnenix.markup;

/**
 * State of the screen transition: set when a screen is pushed over another, ended when a screen is popped.
 */
final class ScreenEffects {
    /** 1: a new screen comes in over the current one; 0: no transition. */
    static byte direction;
    /** Progress of the transition, 0 at its start. */
    static byte phase;

    private ScreenEffects() {}

    static void setDirection(byte d) {
        direction = d;
    }

    static void setPhase(byte p) {
        phase = p;
    }

    /** Ends the transition as the screen leaves the stack, and asks for a full repaint of its canvas. */
    static void finish(Screen screen) {
        // Both are cleared whether or not a repaint can be asked for.
        direction = 0;
        phase = 0;
        // With no screen or canvas only the state is reset.
        if (screen != null && screen.canvas != null) {
            screen.canvas.repaint();
        }
    }
}
