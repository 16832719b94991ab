package com.jalnenix.markup;

/**
 * Scheduled task that repaints the delayed root while idle.
 */
public final class IdleTimer extends ScheduledTask {
    /**
     * At most one idle timer exists; reschedule cancels the previous one before making another.
     */
    private static IdleTimer instance = null;
    private boolean stopped = false;
    private boolean active = false;
    
    /**
     * (Re-)Schedule the idle timer task for the delayed root.
     * @return the idle task.
     */
    public static IdleTimer reschedule() {
        if (instance != null) {
            TaskScheduler.cancelFor(instance);
            instance = null;
        }
        // Without a waiting screen nothing is scheduled and null is returned.
        if (CanvasRenderer.waitingScreen != null) {
            instance = new IdleTimer(CanvasRenderer.waitingScreen);
            instance.setTiming(0, CanvasRenderer.waitingDelay);
            TaskScheduler.schedule(instance);
        }
        return instance;
    }
    
    /**
     * Determine whether the idle timer is running.
     * @return true if the idle timer is active, false otherwise
     */
    public static boolean isRunning() {
        // True only after a tick has reached the period and before stop is called.
        if (instance!=null && !instance.stopped && instance.active) {
            return true;
        }
        return false;
    }
    
    private IdleTimer(Object[]idleRoot) {
        super(idleRoot);
        super.type = 2;
    }
    
    public final void stop() {
        boolean wasActive;
        
        synchronized (this) {
            stopped = true;
            wasActive = this.active;
        }
        
        // The repaint happens only if the delayed root was already shown, so the current screen is
        // drawn again in its place.
        if (wasActive) {
            CanvasRenderer.repaintCurrent();
        }
    }
    
    public synchronized final int tick(long offset) {
        synchronized(this) {
            // Once stopped, this returns -1; otherwise it returns the period.
            if (stopped) {
                return -1;
            }
        }
        // The delayed root becomes active only once the elapsed offset reaches the period.
        if (offset >= period) {
            this.active = true;
            CanvasRenderer.beginRepaint();
            CanvasRenderer.markDirty(super.element);
            CanvasRenderer.endRepaint();
        }
        return period;
    }
}
