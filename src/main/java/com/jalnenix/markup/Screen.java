/*
 * Holds the state of one page: its element tree, the elements stacked above it, variables,
 * actions, soft-key commands and the canvas it draws on. initialize sets up the tables and command
 * list, and the screen shows only after runAction has run the action with the empty name, which
 * sets finished. show then installs the commands, lays out the root and marks the whole area
 * dirty. draw paints the root and then each stacked element, or the waiting screen while the idle
 * timer runs. Variable access resolves names starting with * through ScriptException, names
 * starting with $ through its properties table, and other names through this screen's variables,
 * falling back to the properties.
 */
package com.jalnenix.markup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class Screen {
    /**
     * True only while setCommands runs; resize ignores size changes during that time.
     */
    private boolean commandsUpdating;
    /**
     * initialized is set by initialize and finished by the empty-name action; show needs both.
     */
    boolean initialized, finished;
    public boolean paused;
    public boolean disposed;
    public int width, height;
    public Object[] root;
    /**
     * Even positions hold the commands that initialize copies into commands.
     */
    public Vector commandActions;
    public Vector commands;
    public Canvas canvas;
    public Hashtable variables;
    public Hashtable actions;
    /**
     * Elements stacked above the root; the last one is the top frame that receives keys.
     */
    public Vector stack;
    public EventHandler eventHandler;

    public final void initialize(Hashtable variables, Vector commandActions, Hashtable actions, boolean fullScreen) {
        this.variables = variables;
        this.commandActions = commandActions;
        this.actions = actions;

        this.stack = new Vector();
        this.commands = new Vector();
        
        // Example: six entries give three commands, from positions 0, 2 and 4.
        if (commandActions.size()!=0) {
            int size = commandActions.size()>>1;
            
            for(int i=0; i<size; i++) {
                commands.addElement(commandActions.elementAt(i<<1));
            }
        }
        
        // The canvas kind is fixed here, and its current size becomes the screen size.
        this.canvas = fullScreen ? CanvasRenderer.getCanvas() : CanvasRenderer.getPlainCanvas();
        this.width = canvas.getWidth();
        this.height = canvas.getHeight();
        this.initialized = true;
    }
    
    public final void show() {
        // Does nothing until initialize has run and the empty-name action has finished, or once
        // the screen is disposed.
        if (!initialized || disposed || !finished) {
            return;
        }
        
        // If this screen is already current and its canvas is shown, it is only made current again
        // and its tasks resumed, with no layout or repaint.
        if (CanvasRenderer.isCurrent(this)) {
            if (canvas.isShown()) {
                CanvasRenderer.setCurrent(canvas);
                TaskScheduler.resumeForScreen(this);
                return;
            }
        }
        
        // Commands move from the previous canvas to this one before layout; resize calls made
        // meanwhile are ignored.
        setCommands(commands, canvas);
        
        // Layout runs under the renderer lock, which draw also holds, so painting never sees a
        // half laid-out tree.
        synchronized (CanvasRenderer.lock) {
            CanvasRenderer.layoutElement(root, 0, 0, width, height);
        }
        
        // Timers suspended for this screen start again before it becomes the active screen.
        TaskScheduler.resumeForScreen(this);
        
        CanvasRenderer.activeScreen = this;
        CanvasRenderer.setCurrent(canvas);
        
        // The full screen area is marked dirty so the new page is repainted completely.
        CanvasRenderer.beginRepaint();
        try {
            CanvasRenderer.extendDirtyRect(0, 0, width, height);
        } finally {
            CanvasRenderer.endRepaint();
        }
    }
    
    public final void resize(int width, int height) {
        // Size reports that arrive while commands are being swapped are dropped.
        if (commandsUpdating) {
            return;
        }
        
        this.width = width;
        this.height = height;

        // Only the current screen with content is laid out and repainted; otherwise the new size
        // is just stored for the next show or redraw.
        if (root != null && CanvasRenderer.isCurrent(this)) {
            redraw(true);
        }
    }

    private boolean setCommands(Vector newCommands, Canvas c) {
        // Old commands are removed from the canvas that was current before, which may differ from
        // c.
        Vector oldCommands = CanvasRenderer.canvasCommands;
        Displayable currentCanvas = CanvasRenderer.canvas;
        
        commandsUpdating = true;
        try {
            // remove old commands in reverse order
            if (oldCommands!=null) {
                for(int i=oldCommands.size()-1; i>=0; i--) {
                    Command command = (Command)oldCommands.elementAt(i);
                    currentCanvas.removeCommand(command);
                }
            }
            
            // add new commands
            if (newCommands.size()>0) {
                int size = newCommands.size();
                for(int i=0; i < size; i++) {
                    Command command = (Command)newCommands.elementAt(i);
                    c.addCommand(command);
                }
            }
            
            // The renderer now records c and its commands as current.
            CanvasRenderer.canvasCommands = newCommands;
            CanvasRenderer.canvas = c;
            
            // True when the target canvas differs from the previous one.
            return currentCanvas != c;
            
        } finally {
            // The finally block resets the flag, stores the command count and sets the page's
            // command listener even when adding a command throws.
            commandsUpdating = false;
            CanvasRenderer.commandCount = newCommands.size();
            
            c.setCommandListener(ScriptException.listenerForPage(this));
        }
    }
    
    /**
     * Lays out the root over the whole screen and each stacked element at its current bounds; with
     * repaint true, each of those areas is also marked dirty.
     */
    public final void redraw(boolean repaint) {
        if (root!=null) {
            CanvasRenderer.layoutElement(root, 0, 0, width, height);
            if (repaint) {
                repaintRegion(0, 0, width, height);
            }
        }

        if (stack==null || stack.size()<=0) {
            return;
        }
        
        Enumeration elements = stack.elements();
        while (elements.hasMoreElements()) {
            Object[] element = (Object[])elements.nextElement();

            int x = CanvasRenderer.getX(element);
            int y = CanvasRenderer.getY(element);
            int w = CanvasRenderer.getWidth(element);
            int h = CanvasRenderer.getHeight(element);
            // Stacked elements keep their own position and size; they are laid out again, not
            // moved.
            CanvasRenderer.layoutElement(element, x, y, w, h);
            if (repaint) {
                repaintRegion(x, y, w, h);
            }
        }
    }

    /**
     * Handles a command key press.
     * 
     * @param keyCode the key code of the key being pressed
     * @param action its game action, or 0
     */
    public final void handleKey(int keyCode, int action) {
        // Keys go to the top stacked element, or to the root when the stack is empty.
        Object[] current = topFrame();
        
        // A key pressed while the event worker is busy is dropped.
        if (current == null || CanvasRenderer.worker.events.isBusy()) {
            return;
        }
        
        CanvasRenderer.beginRepaint();
        try {
            // endRepaint in the finally block runs on every path, whether the command was handled,
            // ignored or failed.
            if (!CanvasRenderer.handleCommand(current, keyCode, action)) {
                return;
            }
        } catch (Throwable t) {
            // Any failure is wrapped and shown as an error instead of reaching the caller.
            ScriptException exception = new ScriptException(0, "Handle key", t);
            CanvasRenderer.showError(exception);
            return;
        } finally {
            CanvasRenderer.endRepaint();
        }
    }

    /**
     * Paints the page content.
     * 
     * @param g graphics context to paint onto, never null.
     */
    public final void draw(GraphicsContext g) {
        // Paints under the same lock as layout in show, so the two cannot interleave.
        synchronized (CanvasRenderer.lock) {
            try {
                if (!CanvasRenderer.isCurrent(this)) {
                    // not the current screen -- stop early.
                    return;
                }

                // Content is held back only when the screen is not paused, a waiting screen
                // exists, and the idle timer has ticked past its period without being stopped.
                boolean paintDelayed = !paused && (CanvasRenderer.waitingScreen != null && IdleTimer.isRunning());
                
                if (!paintDelayed && root != null) {
                    CanvasRenderer.paint(root, g);

                    if (stack!=null && stack.size()>0) {
                        Enumeration elements = stack.elements();
                        while (elements.hasMoreElements()) {
                            CanvasRenderer.paint((Object[])elements.nextElement(), g);
                        }
                    }
                }
                
                // The waiting screen is painted in place of the content and attached to this
                // screen; when painting is not delayed, it is detached by passing null.
                if (paintDelayed) {
                    CanvasRenderer.setScreen(CanvasRenderer.waitingScreen, this);
                    CanvasRenderer.paint(CanvasRenderer.waitingScreen, g);
                } else if (CanvasRenderer.waitingScreen != null) {
                    CanvasRenderer.setScreen(CanvasRenderer.waitingScreen, null);
                }
                
            } catch (ScriptException e) {
                // Painting errors are not thrown; they are stored in pendingError and an empty
                // dispatch is posted to the worker.
                CanvasRenderer.pendingError = e;
                CanvasRenderer.worker.dispatch(null, null);
            } catch (Throwable e) {
                CanvasRenderer.pendingError = new ScriptException(0, "paint", e);
                CanvasRenderer.worker.dispatch(null, null);
            }
        }
    }
    
    /**
     * Posts an event.
     * 
     * @param eventType event type string, or null.
     */
    public final void postEvent(String eventType) {
        // A null event type is ignored.
        if (eventType == null) {
            return;
        }
        
        CanvasRenderer.worker.dispatch(this, eventType);
    }
    
    /**
     * Posts an event unless another event is already running.
     * 
     * @param eventType event type string, or null.
     */
    public final void postEventIfReady(String eventType) {
        // While another event is running, the event is dropped rather than queued.
        if (CanvasRenderer.worker.events.isBusy()) {
            return;
        }
        
        CanvasRenderer.worker.dispatch(this, eventType);
    }
    
    /**
     * Toplevel DoAction runner.
     * 
     * @param action action to run
     */
    public final void runAction(String action) {
        // Position of the running command, reported 1-based in error messages.
        int index = 0;
        
        try {
            // Unknown actions, and any action before initialize, run nothing.
            if (action != null && initialized) {
                Vector entries = (Vector)actions.get(action);
                
                if (entries != null) {
                    int size = entries.size();
                    
                    // execute each command in turn
                    for(int i=0; i<size; i++) {
                        Object[] command = (Object[])entries.elementAt(i);
                        index = i;
                        // Yields between commands so other threads get a turn during long actions.
                        Thread.yield();
                        ScriptException.runCommand(command, this);
                    }
                }
            }
        } catch (ScriptException e) {
            // Example: a failure in the third command of action "go" gets ", action 'go':3"
            // appended and is rethrown.
            e.appendMessage(", action '" + action + "':" + (index + 1));
            throw e;
        } catch (Throwable t) {
            // Other throwables are wrapped with code 0, naming the action and the same position.
            throw new ScriptException(
                    0,
                    "Error running action '" + action + "':" + (index + 1),
                    t);
        } finally {
            // running the action with the empty name marks the screen as ready to paint
            if (action == "") {
                finished = true;
            }
        }
    }
    
    /**
     * Ignored unless this screen is current and the area has positive width and height.
     */
    public final void repaintRegion(int x, int y, int w, int h) {
        if (!CanvasRenderer.isCurrent(this)) {
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        
        CanvasRenderer.beginRepaint();
        try {
            CanvasRenderer.extendDirtyRect(x, y, w, h);
        }
        finally {
            CanvasRenderer.endRepaint();
        }
    }

    /**
     * @return the topmost stacked element, or the root if the stack is empty.
     */
    public final Object[] topFrame() {
        // Root may be null, so with an empty stack the result can be null.
        Object[] result = root;

        if (stack != null) {
            int size = stack.size();
            if (size > 0) {
                result = (Object[])stack.lastElement();
            }
        }

        return result;
    }

    // Implementation

    /**
     * Accesses a variable value.
     *
     * @param name binding used to determine the variable, may not be null
     * @return variable value.
     */
    public final Object getVariable(String name) {
        Object result = null;
        
        // get variable
        if (name.startsWith("*")) {
            // Names starting with * are looked up without the marker; all others only in this
            // screen's variables.
            result = ScriptException.resolveVariable(name.substring(1));
        } else {
            // look up variable at root.
            result = variables.get(name);
        }
        
        // A missing variable throws with code 3 instead of returning null.
        if (result == null) {
            throw new ScriptException(3, "Variable " + name + " not found");
        }
        
        return result;
    }
    
    /**
     * Convenience method for getting a string variable. See {@link #hasVariable} for conditional guard.
     */
    public final String getString(String name) {
        if (name == null) {
            throw new ScriptException(3, "Variable not specified");
        }

        String result = null;
        
        // get variable
        if (name.startsWith("*")) {
            // If resolveVariable returns null, toString throws and the result becomes an empty
            // string.
            try {
                result = ScriptException.resolveVariable(name.substring(1)).toString();
            } catch (NullPointerException e) {
                result = new String("");
            }
        } else {
            // $name reads the property after the marker; a missing property gives "".
            if (name.startsWith("$")) {
                result = ScriptException.properties.containsKey(name.substring(1)) ? (String)ScriptException.properties.get(name.substring(1)) : "";
            } else {
                // A screen variable is taken as an element and its text returned; names that are
                // neither fall back to the properties table.
                if (hasVariable(name)) {
                    Object [] element = (Object[])getVariable(name);
                    result = CanvasRenderer.getText(element);
                } else {
                    result = ScriptException.properties.containsKey(name) ? (String)ScriptException.properties.get(name) : "";
                }
            }
        }
        
        return result;
    }

    /**
     * Convenience method for setting a String variable.
     * 
     * @param name name, may not be null
     * @param value value, may not be null
     */
    public final void setVariable(String name, String value) {
        // A null name throws ScriptException code 3; a null value throws NullPointerException.
        if (name == null) {
            throw new ScriptException(3, "Variable not specified");
        }
        if (value == null) {
            throw new NullPointerException("value null");
        }
        
        if (name.startsWith("*")) {
            
            // * names store the value, then update the text of each listening element and mark it
            // dirty inside one repaint bracket.
            ScriptException.setVariable(name.substring(1), value);
            
            Vector listeners = ScriptException.getListeners(name);
            if (listeners != null && !listeners.isEmpty()) {
                CanvasRenderer.beginRepaint();
                for(Enumeration enumeration=listeners.elements(); enumeration.hasMoreElements();) {
                    Object[] element = (Object[])enumeration.nextElement();
                    if (element != null) {
                        CanvasRenderer.setText(element, value);
                        CanvasRenderer.markDirty(element);
                    }
                }
                CanvasRenderer.endRepaint();
            }
            return;
        } else {

            // $ names go to the properties table with the marker removed.
            if (name.startsWith("$")) {
                name = name.substring(1);
            } else {
                if (hasVariable(name)) {
                    Object [] element = (Object[])getVariable(name);
                    
                    // The repaint bracket is opened only for elements attached to a parent.
                    if (CanvasRenderer.getParent(element) != null) {
                        CanvasRenderer.beginRepaint();
                    }
                    CanvasRenderer.setText(element, value);
                    if (CanvasRenderer.getParent(element) != null) {
                        CanvasRenderer.endRepaint();
                    }
                    
                    return;
                }
            }
        }
            
        // Plain names that are not screen variables arrive here unchanged and are stored as
        // properties.
        if (value.length()==0) { // an empty value removes the property
            ScriptException.properties.remove(name);
        } else {
            ScriptException.properties.put(name, value);
        }
    }
    
    /**
     * Convenience method to test the existence of a variable.
     * 
     * @param name binding, possibly invalid.
     */
    public final boolean hasVariable(String name) {
        // Only checks this screen's table; * names, $ names and properties are not found here.
        return variables.containsKey(name);
    }

} // Screen
