package com.jalnenix.markup;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task running a ScheduledTask; listed in TaskScheduler.getTasks() while scheduled.
 */
final class ScheduledTimer extends TimerTask {
    final ScheduledTask task;
    boolean suspended;
    private final Timer timer;
    private long start;

    ScheduledTimer(ScheduledTask task, Timer timer) {
        this.task = task;
        this.timer = timer;
    }

    void start() {
        start = System.currentTimeMillis();
        TaskScheduler.getTasks().addElement(this);
        schedule(task.delay);
    }

    private void schedule(int delay) {
        if (task.period > 0) {
            timer.schedule(this, delay, task.period);
        } else {
            timer.schedule(this, delay);
        }
    }

    public void run() {
        if (suspended) {
            return;
        }
        // a paint of the screen while it was being popped may have scheduled the task again
        Screen screen = CanvasRenderer.findScreen(task.element);
        if (screen != null && screen.disposed) {
            cancel();
            return;
        }
        int next;
        try {
            next = task.tick(System.currentTimeMillis() - start);
        } catch (RuntimeException e) {
            // an exception would end the shared Timer's thread
            next = -1;
        }
        if (next <= 0) {
            cancel();
        } else if (next != task.period || task.period <= 0) {
            // the period changed: go on with a new timer task
            TaskScheduler.getTasks().removeElement(this);
            super.cancel();
            task.period = next;
            ScheduledTimer t = new ScheduledTimer(task, timer);
            t.start = start;
            TaskScheduler.getTasks().addElement(t);
            t.schedule(next);
        }
    }

    public boolean cancel() {
        TaskScheduler.getTasks().removeElement(this);
        boolean r = super.cancel();
        task.stop();
        return r;
    }
}
