package com.jalnenix.markup;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Timer task running a ScheduledTask; listed in TaskScheduler.getTasks() while scheduled.
 */
final class ScheduledTimer extends TimerTask {
    final ScheduledTask task;
    boolean suspended;
    private final Timer timer;
    private long start;
    /** The timer task of the next tick, once this one has handed over to it. */
    private ScheduledTimer successor;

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
        // single-shot: a repeating task cannot be cancelled once it has run on MicroEmulator's timer
        timer.schedule(this, delay);
        if (task.period > 0) {
            // and after a run that timer sleeps until the next task it held before the run: a no-op one marks the next tick
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, delay + task.period);
        }
    }

    public void run() {
        if (suspended) {
            if (task.period > 0) {
                scheduleNext(task.period);
            }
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
        } else {
            scheduleNext(next);
        }
    }

    /** Goes on with a new timer task after delay ms, in this one's place, unless this one was cancelled meanwhile. */
    private void scheduleNext(int delay) {
        Vector tasks = TaskScheduler.getTasks();
        synchronized (tasks) {
            int i = tasks.indexOf(this);
            if (i < 0) {
                return;
            }
            task.period = delay;
            successor = new ScheduledTimer(task, timer);
            successor.start = start;
            successor.suspended = suspended;
            tasks.setElementAt(successor, i);
            successor.schedule(delay);
        }
    }

    public boolean cancel() {
        synchronized (TaskScheduler.getTasks()) {
            if (successor == null) {
                TaskScheduler.getTasks().removeElement(this);
            }
        }
        if (successor != null) {
            return successor.cancel();
        }
        boolean r = super.cancel();
        task.stop();
        return r;
    }
}
