/*
 * Static registry of ScheduledTimer wrappers around ScheduledTask objects, all sharing one
 * java.util.Timer. schedule wraps and starts a task. The other methods scan the shared tasks
 * vector and cancel, suspend or resume entries chosen by task identity, task type or the screen
 * that owns the task's element. Each scan runs from the last entry down to the first.
 */
package com.jalnenix.markup;

import java.util.Timer;
import java.util.Vector;

public final class TaskScheduler {
    /* Timer that runs the scheduled tasks. */
    private static final Timer timer = new Timer();
    /**
     * Read by every scan below and returned by getTasks; its entries are ScheduledTimer objects.
     */
    private static final Vector tasks = new Vector();
    
    /**
     * No instances; all members are static.
     */
    private TaskScheduler() {}
    
    // Implementation
    
    public static void schedule(final ScheduledTask task) {
        // A new wrapper is made on every call, so scheduling the same task twice gives two
        // wrappers.
        final ScheduledTimer timerTask = new ScheduledTimer(task, timer);
        timerTask.start();
    }
    
    public static boolean isScheduled(final ScheduledTask task) {
        // Walking from the end keeps the remaining indices valid if an entry is removed while the
        // loop runs.
        for(int i=tasks.size()-1; i>=0; i--) {
            final ScheduledTimer candidate = (ScheduledTimer)tasks.elementAt(i);
            // Matching is by identity, not equals.
            if (candidate.task == task) {
                return true;
            }
        }
        return false;
    }
    
    public static void cancelFor(final ScheduledTask task) {
        for(int i=tasks.size()-1; i>=0; i--) {
            final ScheduledTimer candidate = (ScheduledTimer)tasks.elementAt(i);
            // Every wrapper for the task is cancelled, not just the first.
            if (candidate.task == task) {
                candidate.cancel();
            }
        }
    }
    
    public static void cancelTasks(final byte type) {
        for(int i=tasks.size()-1; i>=0; i--) {
            ScheduledTimer candidate = (ScheduledTimer)tasks.elementAt(i);
            // Selects by the task's type byte; IdleTimer, for example, uses 2.
            if (candidate.task.type == type) {
                candidate.cancel();
            }
        }
    }
    
    /**
     * Stop tasks scheduled from within this page
     * 
     * @param page screen whose tasks are cancelled
     */
    public static void cancelForScreen(final Screen page) {
        for(int i=tasks.size()-1; i>=0; i--) {
            ScheduledTimer candidate = (ScheduledTimer)tasks.elementAt(i);
            // Tasks whose element sits under a hidden ancestor are skipped and keep running.
            if (isHidden(candidate.task.element)) {
                continue;
            }
            // Any other task is cancelled when its element belongs to the given screen.
            Screen screen = CanvasRenderer.findScreen(candidate.task.element);
            if (screen==page) {
                candidate.cancel();
            }
        }
    }
    
    // Implementation
    
    /**
     * Suspend timers.
     */
    public static void suspendTasks(byte type) {
        for(int i=tasks.size()-1; i>=0; i--) {
            ScheduledTimer candidate = (ScheduledTimer)tasks.elementAt(i);
            if (candidate.task.type == type) {
                // Suspended wrappers stay in the vector; resumeForScreen clears the flag.
                candidate.suspended = true;
            }
        }
    }
    
    /**
     * Resume suspended timers.
     * 
     * @param page screen whose timers are resumed. Never null.
     */
    public final static void resumeForScreen(final Screen page) {
        for(int i=tasks.size()-1; i>=0; i--) {
            final ScheduledTimer candidate = (ScheduledTimer)tasks.elementAt(i);
            // Resumes by owning screen, whatever the task type, so it clears suspensions made for
            // any type.
            Screen screen = CanvasRenderer.findScreen(candidate.task.element);
            if (screen==page) {
                candidate.suspended = false;
            }
        }
    }
    
    private final static boolean isHidden(final Object[] element) {
        try {
            // Walks up from the element: the nearest ancestor of kind 8202 makes it hidden, and
            // one of kind 1 or 8201 ends the search as visible.
            for(Object[] node=element; node != null; node=CanvasRenderer.getParent(node)) {
                switch (CanvasRenderer.getKind(node)) {
                case 8202:
                    return true;
                case 1:
                case 8201:
                    return false;
                }
            }
        } catch (Exception e) {}
        
        // Reaching the top without a match, or any exception during the walk, counts as not
        // hidden.
        return false;
    }
    
    /**
     * WARNING. Tasks can be removed during the enumeration in a concurrent thread.
     * 
     * @return vector of scheduled timers.
     */
    static Vector getTasks() {
        // The live vector is returned, not a copy.
        return tasks;
    }
}
