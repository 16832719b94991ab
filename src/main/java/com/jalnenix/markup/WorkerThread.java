package com.jalnenix.markup;

import java.util.Vector;

/**
 * Thread that runs the screens' events (actions) one at a time, off the UI thread.
 */
final class WorkerThread extends Thread {
    static WorkerThread instance;

    /** The queue of (screen, event) pairs. */
    final Events events = new Events();

    /**
     * Queues an event.
     *
     * @param screen screen whose action is run; null (with a null event) shows CanvasRenderer.pendingError
     * @param event name of the action
     */
    void dispatch(Screen screen, String event) {
        synchronized (events) {
            // Screen and event always go in as a pair under the lock, so the worker always takes
            // them out as a pair.
            events.addElement(screen);
            events.addElement(event);
            // Wakes the worker if it is waiting on an empty queue.
            events.notify();
        }
    }

    public void run() {
        while (true) {
            Screen screen;
            String event;
            synchronized (events) {
                // The queue is checked again after every wake-up. Interrupts are ignored, so the
                // thread never ends.
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                }
                screen = (Screen) events.elementAt(0);
                event = (String) events.elementAt(1);
                events.removeElementAt(0);
                events.removeElementAt(0);
                // running is set before the lock is released, so isBusy never sees an empty queue
                // with nothing running while an event is about to run.
                events.running = true;
            }
            // The action runs outside the lock, so dispatch can queue more events meanwhile.
            try {
                if (screen == null) {
                    CanvasRenderer.processPending();
                } else {
                    screen.runAction(event);
                }
            } catch (ScriptException e) {
                CanvasRenderer.showError(e);
            } catch (Throwable t) {
                // Any other failure is wrapped with code 0 and shown, and the loop goes on.
                CanvasRenderer.showError(new ScriptException(0, t));
            } finally {
                // running is cleared even when the action failed.
                events.running = false;
            }
        }
    }

    /** Pending events as screen, event pairs. */
    static final class Events extends Vector {
        volatile boolean running;

        /**
         * @return true while an event runs or waits to run
         */
        boolean isBusy() {
            return !isEmpty() || running; // queue first: the worker sets running before it lets go of the queue
        }
    }
}
