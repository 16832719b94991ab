package com.jalnenix.markup;

/**
 * A task run by TaskScheduler every period ms on behalf of an element.
 */
public abstract class ScheduledTask {
    /** Element whose screen owns the task. */
    Object[] element;
    /** 0 page task (suspended with its page), 1 cancellable task, 2 idle timer. */
    int type;
    /** First delay and period in ms. */
    int delay, period;

    ScheduledTask(Object[] element) {
        this.element = element;
    }

    void setTiming(int delay, int period) {
        this.delay = delay;
        this.period = period;
    }

    /**
     * @param elapsed ms since the task was scheduled
     * @return the next period in ms, or -1 to end the task
     */
    public abstract int tick(long elapsed);

    /** Called once the task is cancelled. */
    public void stop() {
    }
}
