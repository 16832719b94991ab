/*
 * Builds and drives a markup-described MIDP user interface. XML or WBXML bytes become DOM nodes,
 * and parseElement turns those nodes into element records attached to a Screen. layoutElement,
 * paintContent and handleCommand then dispatch on each record's kind, handing kinds with bit
 * 0x2000 to the ElementBehavior held in slot 4. Records are Object[] whose last slot is an int[]
 * meta: kind and packed style in meta[0], x, y, width and height in meta[1..4], and focus state in
 * meta[5]. Repaints are merged into one dirty rectangle between beginRepaint and endRepaint. The
 * class also evaluates fixed-point expressions and keeps a record store in numbered bank files;
 * start must run first because it creates the locks, tables and screen stack.
 */
package com.jalnenix.markup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
* Element handling for the markup renderer.
*/
public final class CanvasRenderer {

  /**
   * May be null when the property is not set; isNokia and clearStore both test for null before
   * comparing the value.
   */
  public static final String platform = System.getProperty("microedition.platform");
  /**
   * The position of a tag here is its type code. parseElement looks the tag up and passes the
   * index to createTagElement, whose switch and the wrapped kinds 0x2000|index depend on it, so
   * the order must not change. For example "popup" at 9 gives kind 8201 and "scr" at 16 gives kind
   * 8208. "vbox" (17) and "hbox" (18) also set the orientation passed to their children.
   */
  private static String[] tagNames = {"carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody", "tfoot",
          "td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox", "hbox",
          "tick", "layer", "mirror"};
  /**
   * Attribute names read from a softbar tag (type 13). Each one present becomes a label and a
   * holder registered in the context under "softkey." plus the key.
   */
  static final String[] SOFTBAR_KEYS = {"s1", "s1i", "s2", "s2i", "scl", "scli", "sop", "sopi"};
  /**
   * Action attributes and the label slot each one fills, paired by position with actionSlots: "oe"
   * and "os" both target slot 0 (fire), "of" slot 1 (focus) and "ob" slot 2 (blur).
   * getActionLabels fills a slot only while it is empty, so "oe" wins over "os".
   */
  private static String[] actionAttributes = {"oe","os","of","ob"};
  private static int[] actionSlots = {0,0,1,2};
  /**
   * While true, paintRegion drops requests coming from kind-16 lists. replaceItems and the kind-16
   * painter set it for the duration of their work.
   */
  private static volatile boolean repaintSuspended;

  // layouter stuff
  private static Image borderImagesDown[][];
  private static Image borderImagesUp[][];
  /**
   * Per border index (the high 6 bits of a packed style): an int[12] whose first four values are
   * the left, top, right and bottom insets used to place content. The other eight extend the
   * corner cells along the edges in drawFrame.
   */
  static int borderSizes[][];
  /**
   * Alternative insets used only to cut and draw the border images; a null entry makes drawFrame
   * fall back to borderSizes.
   */
  private static int borderImageSizes[][];
  /**
   * Fill colours per border index. An unselected value of -1 turns that fill off in drawFrame, and
   * the Down arrays hold the colours used when the element is focused.
   */
  private static int innerColorsUp[];
  private static int innerColorsDown[];
  private static int outerColorsUp[];
  private static int outerColorsDown[];
  /**
   * Fonts are indexed by the middle 6 bits of the packed style; colors and focusedColors by the
   * low 6 bits.
   */
  static TextFont fonts[];
  static int colors[];
  static int focusedColors[];
  /**
   * Per-style arrow image painted by kind-15 choice widgets in focus state 0. The image holds two
   * halves, drawn at the left and right ends.
   */
  private static Image icons[];
  /**
   * Saved clip rectangles, four ints per pushClip. Every pushClip must be paired with restoreClip.
   * start sizes the array to 256 ints, which allows 64 nested clips.
   */
  private static int clipStack[];
  private static int clipDepth = 0;
  /**
   * Decimal separator recognised by evaluateAtom; start sets it to '.'.
   */
  static char separator;
  /**
   * Both fields start null and are created together on the first text edit, so the equality test
   * in handleCommand acts as a not-yet-created check.
   */
  private static Command okCommand;
  private static Command cancelCommand;

  // pane stuff
  static Screen activeScreen;
  static int commandCount;
  static Vector canvasCommands = null;
  /**
   * Element built from the waiting-screen tag (type 10), and its delay in milliseconds (default
   * 250).
   */
  static Object[] waitingScreen;
  static int waitingDelay;
  /**
   * Canvas chosen by getCanvas during start; endRepaint and flushRepaints send their requests to
   * it.
   */
  static volatile Canvas canvas = null;
  private static Canvas frontCanvas, plainCanvas; // MIDP-2 or Nokia canvas, and
                                              // the plain fallback canvas
  private static boolean isNokia = platform != null && (platform.startsWith("Nokia") || "j2me".equals(platform));
  static ScriptException pendingError; // error shown by processPending
  /**
   * Nesting depth of beginRepaint/endRepaint pairs. The dirty bounds are reset only by the
   * outermost begin and flushed only by the outermost end.
   */
  private static int repaintDepth;
  /**
   * Union of the dirty rectangles so far; MAX_VALUE minima and MIN_VALUE maxima mean nothing is
   * dirty.
   */
  private static int dirtyMinX = Integer.MAX_VALUE, dirtyMinY = Integer.MAX_VALUE;
  private static int dirtyMaxX = Integer.MIN_VALUE, dirtyMaxY = Integer.MIN_VALUE;
  private static Object dirtyLock;

  // sync stuff
  static Object lock;
  static String currentForm;
  /**
   * One-entry cache of the last include. A repeated src reuses these bytes instead of reading the
   * resource again.
   */
  private static String cachedIncludeName;
  private static byte[] cachedIncludeData;
  /**
   * Error type names and explanations, indexed by ScriptException code 0 to 9. Both stay null, and
   * therefore equal, until showError first builds them.
   */
  private static String[] errorTypes;
  private static String errorCauses[];

  // io stuff
  static WorkerThread worker;
  /**
   * Last displayable passed to setCurrent.
   */
  private static volatile Object currentDisplayable;
  static Scrollbar scrollbar;
  static Navigator wbxmlDecoder;

  // midlet stuff
  static MIDlet midlet;
  /**
   * Stack of Screens. The top is the current screen for lookups, variables and error display.
   */
  private static Stack contextStack;
  private static Hashtable properties;
  /**
   * Length of a UTF-8 sequence, looked up by its lead byte. Continuation bytes and values from
   * 0xF8 up stay 0, and readCodePoint and readUtf8Char reject them.
   */
  private static byte utf8Lengths[];
  static String localDir = "c:/other/";
  /**
   * Upper bound for appending a record to the last bank. With the initial 0, the size test in
   * writeRecord cannot pass for non-negative sizes, so each new record starts a new bank until
   * this value is raised.
   */
  static int maxBankSize = 0;

  /**
  Returns current version number.
  */
  static String getVersion() {
    return "0.9";
  }

  /**
  Checks if an element is of kind 15 or 16.
  */
  static boolean isChoice(Object element[]) {
    // Kind 15 is built for the "cgs" tag, and kind 16 by createList for "cg" and "list"; both keep
    // their items as a DOM node in slot 4.
    switch (getKind(element)) {
      case 15:
      case 16:
        return true;
      default:
        return false;
    }
  }

  /**
  Checks if the pane holding an element is the current one.
  */
  static boolean isOnCurrentScreen(Object element[]) {
    // Walks the parent chain. Kinds 1 and 8201 hold the Screen in slot 0, which is compared with
    // activeScreen. Kind 8202 (0x2000 | 10, the waiting screen) counts as current while IdleTimer
    // reports running.
    switch (getKind(element)) {
      case 1:
      case 8201:
        return isCurrent((Screen) element[0]);
      case 8202:
        return IdleTimer.isRunning();
      default:
        return isOnCurrentScreen(getParent(element));
    }
  }

  /**
  Returns pane containing given element.
  */
  static Screen findScreen(Object element[]) {
    // Returns the Screen held by the first ancestor of kind 1, 8201 or 8202. A chain that ends
    // without one gives null, and so does any exception raised while walking it.
    try {
      while (element != null) {
        switch (getKind(element)) {
          case 1:
          case 8201:
          case 8202:
            return (Screen) element[0];
          default:
            element = getParent(element);
            continue;
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
  Checks if an element is focusable.
  */
  static boolean isFocusable(Object element[]) {
    // Text kinds 2-9 and 14 use the focus flag that createElement stores in meta[6]. Image kinds
    // 13 and 23 need at least one action label. A kind-15 choice needs both the flag and at least
    // one item. Any kind not listed throws, so a new kind must be added here and in the other kind
    // switches.
    if (isWrapped(element))
      return ((ElementBehavior) element[4]).isFocusable(element);

    switch (getKind(element)) {
      case 1:
        return false;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 14:
        return hasFocusFlag(element);
      case 10:
      case 11:
      case 12:
      case 17:
      case 25:
        return false;
      case 13:
      case 23:
        return hasActionLabels(element);
      case 15:
        if (hasFocusFlag(element) && childCount(getItems(element)) > 0)
          return true;
        return false;
      case 16:
        return true;
      case 18:
        return true;
      case 19:
        return true;
      case 20:
      case 21:
        return false;
      case 22:
        return false;
      case 24:
        return false;
      default:
        throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(getKind(element)).toString());
    }
  }

  /**
  Updates state of the given element and its ancestors.
  */
  static void updateState(Object element[], Object child[]) {
    // Marks the element as focused, then does the same for each ancestor, stopping at the screen
    // holder (1) or the waiting screen (8202). meta[5] holds focus: -1 for none, 0 for focused, -2
    // for focused but closed or empty in the list kinds, or a row index for kind 16. Kinds
    // reaching the default branch post their focus action (label slot 1) first.
    switch (getKind(element)) {
      case 1:
      case 8202:
        return;

      case 15:
        // A choice enters focus only from -1. resetSelection puts it in the closed state -2 and
        // selects item 0 if nothing is selected, and ancestors are updated only on that
        // transition.
        if (getMeta(element)[5] == -1) {
          resetSelection(element, false);
          updateState(getParent(element), element);
        }
        return;

      case 16:
        // A list enters focus on its first row, or in state -2 when it has no rows.
        if (getMeta(element)[5] == -1) {
          if (childCount(getItems(element)) > 0)
            getMeta(element)[5] = 0;
          else
            getMeta(element)[5] = -2;
        }
        updateState(getParent(element), element);
        return;

      case 18:
        getMeta(element)[5] = 0;
        updateState(getParent(element), element);
        return;

      case 23:
        getMeta(element)[5] = 0;
        updateState(getParent(element), element);
        return;

      default:
        postFocusAction(element);
        // Wrapped containers decide for themselves whether and how to continue up the tree.
        if (isWrapped(element)) {
          ((ElementBehavior) element[4]).updateState(element, child);
          return;
        }
        getMeta(element)[5] = 0;
        updateState(getParent(element), element);
        return;
    }
  }

  /**
   Resets the focus state of an element.
   */
  static void resetState(Object element[]) {
    // Clears focus from the element. The blur action (label slot 2) is posted before the state
    // changes, and only when the element's screen exists and is initialized.
    Screen pane;
    if ((pane = findScreen(element)) != null && pane.initialized)
      pane.postEvent(getActionLabel(element, 2));
    if (isWrapped(element)) {
      ((ElementBehavior) element[4]).resetState(element);
      return;
    }
    switch (getKind(element)) {
      case 1:
        return;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 14:
        getMeta(element)[5] = -1;
        return;
      case 13:
      case 23:
      case 24:
        getMeta(element)[5] = -1;
        return;
      // A choice left while open (state 0) fires its action before its state is cleared.
      case 15:
        int state;
        if ((state = getMeta(element)[5]) == 0)
          notifyCurrent(getActionLabel(element, 0));
        if (state != -1)
          getMeta(element)[5] = -1;
        return;
      case 16:
        if (getMeta(element)[5] != -1)
          getMeta(element)[5] = -1;
        return;
      case 17:
      case 25:
        return;
      case 18:
        // A text block repaints the entry that was highlighted, read from meta[5] before it is
        // cleared to -1.
        if (getMeta(element)[5] >= 0 && hasChildren(element))
          paintItem(element, getMeta(element)[5]);
        getMeta(element)[5] = -1;
        return;
      case 19:
        return;
      case 20:
      case 21:
        return;
      case 22:
        return;
      default:
        throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(getKind(element)).toString());
    }
  }

  /**
  Sets focus to an element, to its first or last child where it has several.
  */
  static boolean tryFocus(Object element[], boolean first, boolean check) {
    // Tries to give focus to the element, picking the first or last item of multi-item kinds
    // according to first. With check set, focus is taken only if the element or chosen item is
    // already in view; otherwise scrolling is started and false is returned, so the caller can try
    // again. The focus action is posted before anything else.
    postFocusAction(element);
    if (isWrapped(element)) {
      return ((ElementBehavior) element[4]).tryFocus(element, first, check);
    }
    switch (getKind(element)) {
      case 1:
        return false;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 14:
        if (check && !makeVisible(element))
          return false;
        getMeta(element)[5] = 0;
        return true;
      case 10:
      case 11:
      case 12:
      case 17:
      case 25:
        return false;
      case 13:
      case 23:
      case 24:
        if (check && !makeVisible(element))
          return false;
        getMeta(element)[5] = 0;
        return true;
      case 15:
        return resetSelection(element, check);
      case 16: {
        // An empty list still accepts focus, in state -2.
        if (childCount(getItems(element)) == 0) {
          getMeta(element)[5] = -2;
          return true;
        }
        int index = first ? 0 : childCount(getItems(element)) - 1;
        if (check && !makeItemVisible(element, index, 2))
          return false;
        getMeta(element)[5] = index;
        return true;
      }
      case 18: {
        if (!hasChildren(element)) {
          if (check && !scrollSegmentIntoView(element, 0, true))
            return false;
          getMeta(element)[5] = 0;
          return true;
        }
        int index;
        if (first) {
          index = 0;
        } else {
          // Entries are stored as pairs in slot 5, so the last entry index is size / 2 - 1. A
          // vector of 6 objects holds 3 entries, and focus goes to entry 2.
          index = ((Vector) element[5]).size() / 2 - 1;
        }
        if (check && !makeEntryVisible(element, index))
          return false;
        getMeta(element)[5] = index;
        paintItem(element, index);
        return true;
      }
      // A navigation element does not take focus here; reaching it fires its action instead.
      case 19:
        notifyCurrent(getActionLabel(element, 0));
        return false;
      case 20:
      case 21:
        return false;
      case 22:
        return false;
      default:
        throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(getKind(element)).toString());
    }
  }

  /**
  True when the element stretches along the axis (true = vertically, false = horizontally).
  */
  static boolean stretches(Object target[], boolean vertical) {
    // Reports whether the element takes extra space along an axis; wrapped kinds decide for
    // themselves. Text and list kinds stretch only horizontally. Kind 14 does so only while the
    // crop bit (0x80000000 in meta[8]) is clear. Kind 20 stretches only vertically and kind 21
    // only horizontally.
    if (isWrapped(target)) {
      return ((ElementBehavior) target[4]).stretches(target, vertical);
    }
    switch (getKind(target)) {
      case 1:
        return false;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        if (!vertical)
          return true;
        return false;
      case 10:
      case 11:
      case 12:
      case 17:
      case 25:
        return false;
      case 13:
      case 24:
        return false;
      case 14:
        if ((getMeta(target)[8] & 0x80000000) == 0 && !vertical)
          return true;
        return false;
      case 15:
        if (!vertical)
          return true;
        return false;
      case 16:
        if (!vertical)
          return true;
        return false;
      case 18:
        if (!vertical)
          return true;
        return false;
      case 19:
        return false;
      case 20:
        return vertical;
      case 21:
        if (!vertical)
          return true;
        return false;
      case 22:
        return false;
      case 23:
        return false;
      default:
        throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(getKind(target)).toString());
    }
  }

  /**
  Returns current element focus level.
  */
  static int getLevel(Object target[]) {
    // Focus level per kind: 0, 1 or 2. Kind 14 with the crop bit set counts as level 2, like the
    // image kinds.
    if (isWrapped(target))
      return ((ElementBehavior) target[4]).getLevel(target);
    switch (getKind(target)) {
      case 1:
        return 0;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        return 1;
      case 13:
      case 22:
      case 23:
      case 24:
      case 25:
        return 2;
      case 14:
        if ((getMeta(target)[8] & 0x80000000) != 0)
          return 2;
        return 1;
      case 15:
      case 16:
        return 1;
      case 18:
        return 1;
      case 19:
        return 0;
      case 20:
      case 21:
        return 0;
      default:
        throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(getKind(target)).toString());
    }
  }

  /**
   Scrolls the rectangle into view in the panes that hold the element; false while it is not in view yet.
   */
  private static boolean makeVisible(Object o[], int x, int y, int w, int h) {
    // The rectangle is in the element's coordinates; render false is passed on to the scrolling
    // container.
    return scrollIntoView(o, x, y, w, h, false);
  }

  /**
   * Climbs to the first scrolling container (kind 8208, which has a Margin in slot 4) and lets it
   * handle the rectangle. If a screen holder, popup or waiting screen is reached first, nothing
   * scrolls and the rectangle counts as visible.
   */
  static boolean scrollIntoView(Object o[], int x, int y, int w, int h, boolean render) {
    switch (getKind(o)) {
      case 1:
      case 8201:
      case 8202:
        return true;
      case 8208:
        return ((Margin) o[4]).scrollIntoView(o, x, y, w, h, render);
      default:
        return scrollIntoView(getParent(o), x, y, w, h, render);
    }
  }

  /**
   This is the state transitions facility.
   */
  static boolean handleCommand(Object o[], int key, int action) {
    // Handles a key for the element and returns true when the key was consumed; false lets the
    // caller move focus elsewhere. For input kinds, FIRE opens a native TextBox whose constraints
    // follow the kind. The edit is applied later by handleCommand(Object[], Command).
    if (isWrapped(o))
      return ((ElementBehavior) o[4]).handleCommand(o, key, action);
    switch (getKind(o)) {
      case 1:
        return false;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 14: {
        if (action != Canvas.FIRE)
          return false;
        int kind;
        if ((kind = getKind(o)) == 14) {
          notifyCurrent(getActionLabel(o, 0));
        } else {
          Screen screen = activeScreen;
          String title = (String) o[5];
          int maxLength = getMeta(o)[7];
          if (cancelCommand == okCommand) {
            okCommand = new Command(getProperty("MIDC_OK", "Ok"), Command.OK, 1);
            cancelCommand = new Command(getProperty("MIDC_CANCEL", "Cancel"), Command.CANCEL, 1);
          }
          // open a native text editor for the element
          Object editor[];
          (editor = newStoreArray(1, 3))[2] = o;
          // The editor record keeps the edited element in slot 2, the screen to return to in slot
          // 0 and the TextBox in slot 1. Its kind is copied so the command handler knows which
          // input kind it is finishing.
          setKind(editor, kind);
          editor[0] = screen;
          int editorKind = getKind(editor);
          Object source[] = getInnerRecord(editor);
          switch (editorKind) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
              String text;
              // TextBox rejects initial text longer than its maximum size, so the current value is
              // first cut to maxLength.
              if ((text = getText(source)).length() > maxLength && maxLength != -1)
                text = text.substring(0, maxLength);
              // Without a maximum (-1), the box allows 4000 characters for kind 3 and 1000 for the
              // other kinds.
              int size = maxLength == -1 ? editorKind == 3 ? 4000 : 1000 : maxLength;
              int constraints;
              switch (editorKind) {
                case 2:
                  constraints = TextField.DECIMAL;
                  break;
                case 3:
                  constraints = TextField.ANY;
                  break;
                case 4:
                  constraints = TextField.EMAILADDR;
                  break;
                case 5:
                  constraints = TextField.NUMERIC;
                  break;
                case 6:
                  constraints = TextField.PASSWORD;
                  break;
                case 7:
                  constraints = TextField.PHONENUMBER;
                  break;
                case 8:
                  constraints = TextField.URL;
                  break;
                case 9:
                  constraints = TextField.PASSWORD | TextField.NUMERIC;
                  break;
                case 16:
                  constraints = TextField.EMAILADDR;
                  break;
                default:
                  throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(editorKind).toString());
              }
              TextBox box = new TextBox(title, text, size, constraints);
              editor[1] = box;
              Displayable displayable;
              (displayable = (Displayable) editor[1]).addCommand(okCommand);
              displayable.addCommand(cancelCommand);
              displayable.setCommandListener(ScriptException.commandListener(editor));
              setCurrent((Displayable) editor[1]);
              break;
            }
            default:
              throw new ScriptException(0, new StringBuffer().append("Invalid type ").append(editorKind).toString());
          }
        }
        return true;
      }
      case 13:
      case 23:
      case 24:
        if (action != Canvas.FIRE)
          return false;
        notifyCurrent(getActionLabel(o, 0));
        return true;
      // Choice widget. FIRE with exactly two items flips the selection and fires. Otherwise FIRE
      // toggles between open (0) and closed (-2), firing the action when it closes. LEFT and RIGHT
      // move the selection only while open. The widget is repainted after each FIRE.
      case 15: {
        int state = getMeta(o)[5];
        if (action == Canvas.FIRE) {
          if (childCount(getItems(o)) == 2) {
            if (findSelectedIndex(o) == 0)
              moveFocusDown(o);
            else
              moveFocusUp(o);
            getMeta(o)[5] = -2;
            notifyCurrent(getActionLabel(o, 0));
          } else if (state == -2) {
            getMeta(o)[5] = 0;
          } else {
            getMeta(o)[5] = -2;
            notifyCurrent(getActionLabel(o, 0));
          }
          repaint(o);
          return true;
        }
        if (state == 0) {
          if (action == Canvas.LEFT) {
            moveFocusUp(o);
            return true;
          }
          if (action == Canvas.RIGHT) {
            moveFocusDown(o);
            return true;
          }
        }
        return false;
      }
      // List. FIRE makes the focused row the only selected one ("t" in its trailing text) and
      // fires. UP and DOWN move the focused row after scrolling it into view; at either end false
      // is returned, so focus can leave the list. In state -1 no key is taken.
      case 16: {
        if (getMeta(o)[5] == -1)
          return false;
        if (action == Canvas.FIRE) {
          int selected = getMeta(o)[5];
          clearSelectionExcept(o, selected);
          setChildText(getItems(o), selected, "t");
          repaint(o);
          notifyCurrent(getActionLabel(o, 0));
          return true;
        }
        int previous;
        int j = previous = getMeta(o)[5];
        switch (action) {
          case Canvas.UP:
            j--;
            break;
          case Canvas.LEFT:
            return false;
          case Canvas.RIGHT:
            return false;
          case Canvas.DOWN:
            j++;
            break;
          default:
            break;
        }
        // The row changes only after makeItemVisible succeeds. While scrolling is still
        // incomplete, the key is refused and the row stays the same.
        if (j >= 0 && j < childCount(getItems(o))) {
          if (!makeItemVisible(o, j, 2))
            return false;
          setChildText(getItems(o), previous, "");
          setChildText(getItems(o), j, "t");
          repaint(o);
          getMeta(o)[5] = j;
          return true;
        }
        return false;
      }
      // Text block. UP and DOWN move between focusable entries (pairs in slot 5) or, when there
      // are none, scroll toward the first or last line segment. Returning true while the scroll is
      // incomplete keeps the key consumed without moving. FIRE posts the entry's event text, which
      // is stored just after the entry at the odd index.
      case 18:
        switch (action) {
          case Canvas.UP:
          case Canvas.DOWN: {
            int current;
            int next = (current = getMeta(o)[5]) + (action == Canvas.DOWN ? 1 : -1);
            boolean hasEntries;
            int count = (hasEntries = hasChildren(o)) ? ((Vector) o[5]).size() / 2 : ((Vector) o[3]).size();
            if (next >= 0 && next < count) {
              if (!hasEntries) {
                // Without entries, the target jumps straight to the last or first segment, so a
                // single key press scrolls toward that end of the text.
                next = action == Canvas.DOWN ? count - 1 : 0;
                if (!scrollSegmentIntoView(o, next, false))
                  return true;
              } else if (!makeEntryVisible(o, next)) {
                return true;
              }
              getMeta(o)[5] = next;
              if (hasEntries) {
                paintItem(o, current);
                paintItem(o, next);
              }
              return true;
            }
            return false;
          }
          case Canvas.FIRE:
            if (hasChildren(o)) {
              String text = (String) ((Vector) o[5]).elementAt((getMeta(o)[5] << 1) + 1);
              notifyCurrent(text);
              return true;
            }
            break;
          default:
            break;
        }
        return false;
      default:
        return false;
    }
  }

  /**
   Repaints a region of the pane holding the element.
   */
  static void paintRegion(Object o[], int x, int y, int w, int h) {
    // Passes a repaint rectangle up to the screen holder. A scrolling container (8208) handles the
    // rectangle itself, and kind-16 lists drop it while repaintSuspended is set.
    switch (getKind(o)) {
      case 1:
      case 8201:
      case 8202:
        if ((Screen) o[0] != null) {
          ((Screen) o[0]).repaintRegion(x, y, w, h);
          return;
        }
        break;
      case 16:
        if (!repaintSuspended)
          paintRegion(getParent(o), x, y, w, h);
        return;
      case 8208:
        ((Margin) o[4]).paintRegion(o, x, y, w, h);
        return;
      default:
        paintRegion(getParent(o), x, y, w, h);
        break;
    }
  }

  /**
  Invalidates the element's layout and redraws the active pane.
  */
  static boolean invalidate(Object target[]) {
    return invalidate(target, false);
  }

  /**
   * Clears the cached size (MIN_VALUE in meta[3] and meta[4]) of the element and each ancestor, up
   * to the nearest popup (8201) or waiting screen (8202), or up to the screen holder. The next
   * layout therefore recomputes them. The active screen is redrawn only if it is the top of
   * contextStack. With deferRepaint the caller calls repaintCurrent itself, which lets setText do
   * so after leaving the lock.
   */
  private static boolean invalidate(Object target[], boolean deferRepaint) {
    boolean repaint = false;
    synchronized (lock) {
      for (; target != null && getKind(target) != 1; target = getParent(target)) {
        getMeta(target)[3] = Integer.MIN_VALUE;
        getMeta(target)[4] = Integer.MIN_VALUE;
        int kind;
        if ((kind = getKind(target)) == 8202 || kind == 8201)
          break;
      }

      Screen pane;
      // contextStack.size() is checked first because currentScreen peeks the stack, and that
      // throws on an empty stack.
      if (contextStack.size() > 0 && (pane = currentScreen()) != null && pane == activeScreen) {
        activeScreen.redraw(false);
        repaint = true;
      }
    }
    if (repaint && !deferRepaint) {
      repaintCurrent();
      return true;
    }
    return repaint;
  }

/**
 * Layout and painting of markup elements.
 */

    /** Lays the element out at (x, y), storing its position and size in its metadata. */
    static synchronized void layoutElement(Object[] e, int x, int y, int w, int h) {
        if (isWrapped(e)) {
            ((ElementBehavior) e[4]).layout(e, x, y, w, h);
            return;
        }
        switch (getKind(e)) {
            case 1:
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                // Text is laid out again only when the offered width differs from the cached one;
                // updateLayout and invalidate force a new layout by setting meta[3] to MIN_VALUE.
                // Because meta[3] ends up holding the outer width, a repeated call with the same w
                // does nothing.
                if (getMeta(e)[3] != w) {
                    if (getKind(e) == 14) {
                        // Kind 14 with empty text takes no space at all, whereas the input kinds
                        // keep one empty line.
                        if ("".equals((String) e[6])) {
                            getMeta(e)[3] = 0;
                            getMeta(e)[4] = 0;
                            return;
                        }
                    }
                    // Insets of the element's border (high 6 bits of the style). The content
                    // starts at the left and top insets, and its width is w minus the left and
                    // right insets.
                    int[] cs = borderSizes[unpackHigh(getFlags(e))];
                    int innerWidth = w - (cs[0] + cs[2]);
                    int cx = x + cs[0];
                    int cy = y + cs[1];
                    int lineY = cy;
                    int lineX = cx;
                    getMeta(e)[3] = innerWidth;
                    Vector lines = new Vector();
                    // The low bits of meta[8] hold the alignment from parseAlign (0 left, 1
                    // centre, 2 right). Bit 30 selects a single scrolling line and bit 31
                    // cropping.
                    int align = getMeta(e)[8] & 0x3fffffff;
                    int fontIndex = unpackMid(getFlags(e));
                    TextFont font = fonts[fontIndex];
                    int fontHeight = font.getHeight();
                    String text = (String) e[6];
                    // Auto-scroll text is one unbroken line of font height. The attached TextNode,
                    // if there is one, is given the whole string.
                    if ((getMeta(e)[8] & 0x40000000) != 0) {
                        int textWidth = font.stringWidth(text);
                        lines.addElement(newRecordOf4(0,       text.length(), 0,  0));
                        shiftPositions(lines, 0, textWidth, innerWidth, align);
                        getMeta(e)[4] = fontHeight;
                        e[7] = lines;
                        Node node = (Node) e[2];
                        if (node != null && node instanceof TextNode) { ((TextNode) node).setText(text); }
                    } else {
                        // Break into lines at newlines and spaces, or mid-word when a word does not fit.
                        int spaceWidth = font.charWidth(' ');
                        // Scans the characters while tracking breakPos (the index after the last
                        // space) and wordWidth (the width since it). Example with 10 px per
                        // character, innerWidth 50 and "ab cd ef": at 'd' the line would reach 50,
                        // which is not below the width, so the line ends at the space. Trailing
                        // spaces are dropped and segment 0-2 is emitted, and "c" carries over. The
                        // result is three lines: "ab", "cd" and "ef".
                        int lineStart = 0, breakPos = 0, firstSegment = 0, wordWidth = 0;
                        int lineWidth = 0;
                        int lineHeight = 0;
                        // The line height starts as one font line; a font height of zero or less
                        // leaves it at 0.
                        if (0 < fontHeight) { lineHeight = fontHeight; }
                        int length = text.length();
                        for (int i = 0; i < length; i++) {
                            char c = text.charAt(i);
                            int cw = font.charWidth(c);
                            // The test is >=, so a line must stay strictly narrower than
                            // innerWidth.
                            if (c == '\n' || lineWidth + cw >= innerWidth) {
                                int end;
                                if (c != '\n') {
                                    // If the line has a break point, it is cut there and the
                                    // partial word carries over. A single word wider than the line
                                    // is cut at the current character instead.
                                    if (breakPos != lineStart || lineX != cx) { lineWidth -= wordWidth; end = breakPos; }
                                    else { end = i; breakPos = i; wordWidth = 0; }
                                } else {
                                    // A newline ends the line at itself, and the next line starts
                                    // after it. wordWidth = -cw cancels the newline's own width
                                    // when lineWidth is reset below.
                                    end = i;
                                    breakPos = i + 1;
                                    wordWidth = -cw;
                                }
                                // Trailing spaces are removed from the segment and from lineWidth,
                                // so alignment uses the visible width.
                                while (end > lineStart && text.charAt(end - 1) == ' ') {
                                    lineWidth -= spaceWidth; end--;
                                }
                                // A line holding only spaces produces no segment but still
                                // advances lineY.
                                if (lineStart < end) {
                                    lines.addElement(newRecordOf4(lineStart, end, lineX - cx, lineY - cy));
                                }
                                // Aligns the segments just closed before the next line starts.
                                shiftPositions(lines, firstSegment, lineWidth, innerWidth, align);
                                firstSegment = lines.size();
                                // The new line already contains the carried word plus the current
                                // character, which is why the loop continues without adding cw
                                // again.
                                lineWidth = wordWidth + cw; lineX = cx; lineStart = breakPos;
                                lineY += lineHeight; lineHeight = fontHeight;
                                continue;
                            }
                            if (c == ' ') {
                                breakPos = i + 1;
                                wordWidth = 0;
                            } else {
                                wordWidth += cw;
                            }
                            lineWidth += cw;
                        }
                        // Text that ends exactly at a break gets no empty last line. Empty text of
                        // the non-14 kinds still gets one segment and one line of height.
                        if (lineStart >= text.length() && (text.length() != 0 || getKind(e) == 14)) {
                            lineHeight = 0;
                        } else {
                            lines.addElement(newRecordOf4(lineStart, text.length(), lineX - cx, lineY - cy));
                        }
                        shiftPositions(lines, firstSegment, lineWidth, innerWidth, align);
                        // With the crop bit set, a one-line text shrinks to its string width when
                        // that is narrower than the content area.
                        if (lines.size() == 1 && (getMeta(e)[8] & 0x80000000) != 0) {
                            lineWidth = font.stringWidth(text);
                            shiftPositions(lines, 0, lineWidth, lineWidth, align);
                            if (lineWidth < innerWidth) {
                                getMeta(e)[3] = lineWidth;
                            }
                        }
                        h = lineY - cy + lineHeight;
                        getMeta(e)[4] = h;
                        e[7] = lines;
                    }
                    // Converts the content size back to the outer size: a content width of 100
                    // with insets 2 and 2 gives 104.
                    w = getMeta(e)[3] + cs[0] + cs[2];
                    getMeta(e)[3] = w;
                    h = getMeta(e)[4] + cs[1] + cs[3];
                    getMeta(e)[4] = h;
                }
                return;
            }
            case 13:
            case 23:
            case 24: {
                Image img = (Image) e[5];
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                if (img == null) {
                    getMeta(e)[4] = 0; getMeta(e)[3] = 0;
                    return;
                }
                getMeta(e)[3] = img.getWidth();
                // Kind 24 images stack meta[7] animation frames vertically, so one frame is height
                // / frames high. Kind 23 stacks two states, so it is half the height.
                if (getKind(e) == 24) {
                    getMeta(e)[4] = img.getHeight() / getMeta(e)[7];
                } else if (getKind(e) == 23) {
                    getMeta(e)[4] = img.getHeight() / 2;
                } else {
                    getMeta(e)[4] = img.getHeight();
                }
                return;
            }
            case 10:
            case 11:
            case 12:
            case 17:
            case 25: {
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                // Fixed 30x30 placeholder unless the handler reports support.
                if (!ScriptException.mediaPlayer.hasPlayer()) {
                    getMeta(e)[3] = 30; getMeta(e)[4] = 30;
                }
                return;
            }
            case 15: {
                // Layout of the list kinds locks the element, as painting and
                // moveFocusUp/moveFocusDown do.
                synchronized (e) {
                    getMeta(e)[1] = x; getMeta(e)[2] = y;
                    getMeta(e)[3] = w;
                    int size = childCount(getItems(e));
                    if (size == 0) {
                        getMeta(e)[4] = 0;
                        return;
                    }
                    int flags;
                    int cellIndex = unpackHigh((flags = getFlags(e)));
                    // A choice shows a single row: the top and bottom insets plus one font height,
                    // for example 2 + 2 + 14 = 18.
                    int rowHeight = borderSizes[cellIndex][1] + borderSizes[cellIndex][3] + fonts[unpackMid(flags)].getHeight();
                    getMeta(e)[4] = rowHeight;
                    return;
                }
            }
            case 16: {
                synchronized (e) {
                    getMeta(e)[1] = x; getMeta(e)[2] = y;
                    getMeta(e)[3] = w;
                    int flags;
                    int cellIndex;
                    int rowHeight = borderSizes[cellIndex = unpackHigh((flags = getFlags(e)))][1] + borderSizes[cellIndex][3] + fonts[unpackMid(flags)].getHeight();
                    // A list is one such row per item. Rows of 18 pixels and 5 items give 90, and
                    // the painter divides that back by the count.
                    getMeta(e)[4] = rowHeight * childCount(getItems(e));
                }
                return;
            }
            case 18: {
                // Text blocks wrap their runs, using the offered height as the minimum.
                wrapText(e, x, y, w, h);
                return;
            }
            case 19:
            case 22: {
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                return;
            }
            case 20:
            case 21: {
                // Fill elements keep only the stretching axis: kind 20 keeps the height and kind
                // 21 keeps the width.
                if (getKind(e) == 20) w = 0;
                else h = 0;
                getMeta(e)[1] = x; getMeta(e)[2] = y;
                getMeta(e)[3] = w; getMeta(e)[4] = h;
                return;
            }
            default: break;
        }
        // Kinds that break out of the switch take the given box unchanged.
        getMeta(e)[1] = x; getMeta(e)[2] = y;
        getMeta(e)[3] = w; getMeta(e)[4] = h;
    }

    /** Paints through the element's attached node if it has one, otherwise paints its content directly. */
    static void paint(Object[] e, GraphicsContext g) {
        // An attached Node in slot 2 (an animator or scrolling text) paints instead of the
        // element. It is scheduled first if it is neither queued nor finished, so painting keeps
        // an unfinished node scheduled.
        Node n = (Node) e[2];
        if (n != null) {
            if (!TaskScheduler.isScheduled(n) && !n.isDone()) TaskScheduler.schedule(n);
            n.paint(e, g);
            return;
        }
        paintContent(e, g);
    }

    static void paintContent(Object[] e, GraphicsContext g) {
        // Wrapped kinds paint only when their bounds intersect the current clip, and the clip is
        // restored even if painting throws.
        if (isWrapped(e)) {
            clipToElement(e, g);
            try {
                if (hasVisibleClip(g)) ((ElementBehavior) e[4]).paint(e, g);
            } finally { restoreClip(g); }
            return;
        }
        switch (getKind(e)) {
            case 1:
                return;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                // The element clip only decides whether anything is visible; it is restored before
                // the frame and the lines are drawn.
                clipToElement(e, g);
                try {
                    if (!hasVisibleClip(g)) {
                        return;
                    }
                } finally { restoreClip(g); }
            // Focus state 0 selects the focused frame images and the focused colour.
            boolean focused = getMeta(e)[5] == 0;
            int bx = getMeta(e)[1];
            int by = getMeta(e)[2];
            int flags = getFlags(e);
            int lw = getMeta(e)[3];
            int lh = getMeta(e)[4];
            drawFrame(flags, focused, bx, by, lw, lh, g);

            int cellIdx = unpackHigh(flags);
            int textX = bx + borderSizes[cellIdx][0];
            int textY = by + borderSizes[cellIdx][1];
            String text = (String) e[6];

            Vector lines = (Vector) e[7];
            int style = flags & 0x3f;
            g.setFont(fonts[unpackMid(flags)]);
            g.setColor(focused ? focusedColors[style] : colors[style]);

            int fontHeight = g.font.getHeight();

            int clipY = g.graphics.getClipY();
            int clipH = g.graphics.getClipHeight();
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                Object[] seg = (Object[]) lines.elementAt(i);
                String s = text.substring(getMeta(seg)[0], getMeta(seg)[1]);
                int lineY = textY + getMeta(seg)[3];
                // A line is drawn only if its top lies between one font height above the clip and
                // the bottom of the clip.
                if (lineY >= clipY - fontHeight && lineY <= clipY + clipH) {
                    g.drawString(s, textX + getMeta(seg)[2], lineY, Graphics.LEFT | Graphics.TOP);
                }
            }
                return;
            }

            case 10:
            case 11:
            case 12:
            case 17:
            case 25: {
                g.graphics.getTranslateX();
                g.graphics.getTranslateY();
                // Media kinds are drawn by the shared media player, not from element data.
                ScriptException.mediaPlayer.paint();
                return;
            }

            case 13:
            case 23:
            case 24: {
                Image img = (Image) e[5];
                if (img != null) {
                    clipToElement(e, g);
                    try {
                        if (!hasVisibleClip(g)) {
                            return;
                        }
                        int imageY = getMeta(e)[2];
                        // A focused kind-23 image is drawn shifted up by half its height, so the
                        // element's clip shows the lower state.
                        if (getKind(e) == 23 && getMeta(e)[5] == 0) {
                            imageY -= img.getHeight() / 2;
                        }
                        g.drawImage(img, getMeta(e)[1], imageY, Graphics.LEFT | Graphics.TOP);
                    } finally { restoreClip(g); }
                }
                return;
            }

            case 15: {
                synchronized (e) {
                int size = childCount(getItems(e));
                if (size == 0) {
                    return;
                }
                clipToElement(e, g);
                try {
                    if (!hasVisibleClip(g)) {
                        return;
                    }
            int bx = getMeta(e)[1];
            int by = getMeta(e)[2];
            int lw = getMeta(e)[3];
            int lh = getMeta(e)[4];
            int flags = getFlags(e);
            int style = flags & 0x3f;
            int[] cs = borderSizes[unpackHigh(flags)];
            g.setFont(fonts[unpackMid(flags)]);
            Object[] items = getItems(e);
            int selected = findSelectedIndex(e);
            // With nothing selected, the first item's label is still shown.
            if (selected == -1) { selected = 0; }
            boolean focused = getMeta(e)[5] != -1;

            // A packed style of 0 means no frame is drawn.
            if (flags > 0) {
                drawFrame(flags, focused, bx, by, lw, lh, g);
            }
            Image icon = icons[style];
            // The arrows appear only in open state 0.
            if (getMeta(e)[5] != 0) { icon = null; }
            if (icon != null) {
                // The icon image holds two halves, each clipped to one half height. The top half
                // is drawn at the left, and the bottom half, shifted up by iconHeight, is drawn at
                // the right.
                int iconHeight = icon.getHeight() / 2;
                pushClip(g, bx + cs[0], by + cs[1],
                        lw - cs[0] - cs[2], iconHeight);
                try {
                    g.drawImage(icon, bx + cs[0], by + cs[1], Graphics.LEFT | Graphics.TOP);
                    g.drawImage(icon, bx + lw - cs[2] - icon.getWidth(),
                            by + cs[1] - iconHeight, Graphics.LEFT | Graphics.TOP);
                } finally { restoreClip(g); }
            }
            g.setColor(focused ? focusedColors[style] : colors[style]);
            // The label is the item's "te" attribute, centred horizontally just below the top
            // inset.
            String label = getAttributeOr(getChildNode(items, selected), "te", "");
            g.drawString(label, bx + lw / 2, by + cs[1], Graphics.HCENTER | Graphics.TOP);
                } finally { restoreClip(g); }
                return;
                }
            }

            case 16: {
                synchronized (e) {
                // repaintSuspended is set while the list paints, so region requests from kind-16
                // lists are dropped meanwhile; the finally block clears it.
                repaintSuspended = true;
                clipToElement(e, g);
                try {
                    if (!hasVisibleClip(g)) {
                        return;
                    }
                if (childCount(getItems(e)) == 0) { return; }
            int bx = getMeta(e)[1];
            int by = getMeta(e)[2];
            int lw = getMeta(e)[3];
            // The row height is the laid-out height divided back by the item count.
            int lh = getMeta(e)[4] / childCount(getItems(e));
            int active = getMeta(e)[5];
            int flags = getFlags(e);
            int style = flags & 0x3f;
            int topInset = borderSizes[unpackHigh(flags)][1];
            g.setFont(fonts[unpackMid(flags)]);
            Object[] items = getItems(e);
            int size = childCount(getItems(e));
            for (int i = 0; i < size; i++) {
                boolean focused = i == active;
                if (flags > 0) {
                    // Rows alternate their packed value by adding i % 2. The row equal to meta[5]
                    // uses the focused images and colour.
                    drawFrame(flags + i % 2, focused, bx, by + lh * i, lw, lh, g);
                }
                g.setColor(focused ? focusedColors[style] : colors[style]);
                String label = getAttributeOr(getChildNode(items, i), "te", "");
                g.drawString(label, bx + lw / 2, by + topInset + lh * i, Graphics.HCENTER | Graphics.TOP);
            }
                } finally { restoreClip(g); repaintSuspended = false; }
                return;
                }
            }

            case 18: {
                synchronized (e) {
                clipToElement(e, g);
                try {
                    if (hasVisibleClip(g)) {
                        // Runs in slot 4 start with a sentinel whose meta[0] is 0. Each run's
                        // meta[0] is the end index of its segments in slot 3, as set by wrapText.
                        // The segments from the previous run's end up to this run's end are the
                        // ones to draw in this pass.
                        Object[] prev = (Object[]) ((Vector) e[4]).elementAt(0);
                        int size = ((Vector) e[4]).size();
                        for (int i = 1; i < size; i++) {
                            Object[] cur = (Object[]) ((Vector) e[4]).elementAt(i);
                            int index = getMeta(prev)[0];
                            int end = getMeta(cur)[0];
                            while (index < end) {
                                Object[] segment = (Object[]) ((Vector) e[3]).elementAt(index++);
                                // The segment's own run index picks the font, the colour and the
                                // string to draw.
                                int runIndex = getMeta(segment)[4];
                                Object[] run = (Object[]) ((Vector) e[4]).elementAt(runIndex);
                                int tx = getMeta(segment)[2] + getMeta(e)[1];
                                int ty = getMeta(segment)[3] + getMeta(e)[2];
                                String s = ((String) run[1]).substring(getMeta(segment)[0], getMeta(segment)[1]);

                                int fontHeight = ((TextFont) run[0]).getHeight();
                                int clipY = g.graphics.getClipY();
                                int clipH = g.graphics.getClipHeight();
                                if (ty >= clipY - fontHeight && ty <= clipY + clipH) {
                                    g.setColor(getMeta(run)[1]);
                                    g.setFont((TextFont) run[0]);
                                    g.drawString(s, tx, ty, Graphics.LEFT | Graphics.TOP);
                                    g.setColor(0);
                                }
                            }
                            prev = cur;
                        }
                    }
                } finally { restoreClip(g); }
                return;
                }
            }

            case 19:
                return;

            case 20:
            case 21:
                return;

            case 22:
                return;

            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }


    /** Reads the {@code pre} attribute from the widget's data node. */
    static String getPrefix(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getItems(e), "pre");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /** Reads the integer {@code count} attribute from the widget's data node. */
    static int getCount(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getIntAttribute(getItems(e), "count", 0);
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /** Increments the {@code count} attribute by one. */
    static void incrementCount(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16: {
                // count is stored as an attribute string on the items node, so "4" becomes "5". A
                // missing or invalid value counts as 0.
                int cnt = getCount(e);
                setAttribute(getItems(e), "count", String.valueOf(cnt + 1));
                return;
            }
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /**
     * Adds an item node "v" with te, src and va attributes to a choice or list. With maxItems
     * above 0, the item is inserted first and items are removed from the end until only maxItems
     * remain; otherwise it is appended. The image is loaded up front. A list in focus state -2
     * moves to row 0.
     */
    static void addItem(Object[] e, String text, String value, String url, int maxItems) {
        switch (getKind(e)) {
            case 15:
            case 16: {
                if (url != null) {
                    ImageUtil.loadImage(url);
                }
                if (text == null) { text = ""; }
                Object[] item = newTextNode("v");
                setAttribute(item, "te", text);
                if (url != null) { setAttribute(item, "src", url); }
                if (value != null) { setAttribute(item, "va", value); }
                if (maxItems > 0) {
                    Object[] items = getItems(e);
                    // ensureChildren creates the (child, text) vector when the node has none. The
                    // item and an empty trailing text are then inserted together as one pair.
                    ensureChildren(items, item);
                    Vector children = (Vector) items[0];
                    children.insertElementAt(item, 0);
                    children.insertElementAt("", 1);
                    while (childCount(getItems(e)) > maxItems) {
                        removeChild(getItems(e), childCount(getItems(e)) - 1);
                    }
                } else {
                    addChild(getItems(e), item);
                }
                invalidate(e, false);
                if (getMeta(e)[5] == -2) { getMeta(e)[5] = 0; }
                return;
            }
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /**
     * Item i is checked when the text after it is "t", the same marker that findSelectedIndex and
     * setChildText use.
     */
    static boolean[] getCheckedStates(Object[] e) {
        switch (getKind(e)) {
            case 15:
            case 16: {
                Object[] opts = getItems(e);
                int size = childCount(opts);
                boolean[] checked = new boolean[size];
                int len = checked.length;
                for (int i = 0; i < len; i++) {
                    checked[i] = "t".equals(getChildText(opts, i));
                }
                return checked;
            }
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /** Returns the number of items in the widget. */
    static int getSize(Object[] e) {
        switch (getKind(e)) {
            case 15:
                return childCount(getItems(e));
            case 16:
                return childCount(getItems(e));
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /**
     * Item lookups read attributes of the item node: "te" is the label, "va" the value and "src"
     * the image source.
     */
    static String getText(Object[] e, int idx) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getChildNode(getItems(e), idx), "te");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static String getValue(Object[] e, int idx) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getChildNode(getItems(e), idx), "va");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    static String getSource(Object[] e, int idx) {
        switch (getKind(e)) {
            case 15:
            case 16:
                return getAttribute(getChildNode(getItems(e), idx), "src");
            default:
                throw new ScriptException(0, "Invalid type " + getKind(e));
        }
    }

    /**
     * Removes only the first item whose value matches; nothing happens when none matches.
     */
    static void removeNamed(Object[] record, String value) {
        switch (getKind(record)) {
            case 15:
            case 16:
            case 17: {
                int count = childCount(getItems(record));
                for (int i = 0; i < count; i++) {
                    if (value.equals(getValue(record, i))) {
                        removeAt(record, i);
                        return;
                    }
                }
                return;
            }
        }
        throw new ScriptException(0, "Invalid type " + getKind(record));
    }

    /**
     * Removal invalidates the widget, so its height, which depends on the item count, is
     * recomputed.
     */
    static void removeAt(Object[] record, int index) {
        switch (getKind(record)) {
            case 15:
            case 16:
            case 17:
                removeChild(getItems(record), index);
                invalidate(record, false);
                break;
            default:
                throw new ScriptException(0, "Invalid type " + getKind(record));
        }
    }

    /**
     * Text and image kinds return the raw value in slot 4 (slot 6 holds what is displayed), and
     * media kinds give "". Choice and list kinds return the "va" of the selected item, or "" when
     * none is selected. Text blocks return the string of run 1, the first run after the sentinel.
     */
    static String getText(Object[] record) {
        if (isWrapped(record))
            return ((ElementBehavior) record[4]).getText(record);
        switch (getKind(record)) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 14:
            case 23:
            case 24:
                return (String) record[4];
            case 10:
            case 11:
            case 12:
            case 25:
                return "";
            case 15:
            case 16:
                int selected;
                if ((selected = findSelectedIndex(record)) == -1)
                    return "";
                record = getChildNode(getItems(record), selected);
                return getAttribute(record, "va");
            case 18:
                Vector runs = (Vector) record[4];
                Object[] firstRun = (Object[]) runs.elementAt(1);
                return (String) firstRun[1];
        }
        throw new ScriptException(0, "Invalid type " + getKind(record));
    }

    /**
     * Stores a new value. Text kinds keep the raw value in slot 4 and a display string in slot 6,
     * then lay out again. A changed size invalidates the tree and repaints after the lock is
     * released; otherwise only the element's area is marked dirty. Image kinds reload the image,
     * list kinds select by value, and text blocks reparse the text as markup.
     */
    static void setText(Object[] record, String text) {
        if (isWrapped(record)) {
            ((ElementBehavior) record[4]).setText(record, text);
            return;
        }
        switch (getKind(record)) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                // Setting the same value again does nothing, so no relayout or repaint happens.
                if (text.equals((String) record[4]))
                    return;
                boolean updated = false;
                synchronized (lock) {
                    record[4] = text;
                    switch (getKind(record)) {
                        case 2:
                            record[6] = text;
                            break;
                        case 3:
                        case 14:
                            record[6] = text;
                            // Kinds 3 and 14 without a parent, as during createElement, only store
                            // the strings; their layout waits until they join a tree.
                            if (getParent(record) == null)
                                return;
                            break;
                        case 6:
                            // Password kinds display five stars whenever the value is not empty.
                            record[6] = (text.length() == 0) ? "" : "*****";
                            break;
                        case 7: {
                            // digits and '#' are always kept, each remaining allowed character only once
                            String numericChars = "+";
                            // Example: "+1 (555) +2" keeps the first '+' and the digits, and drops
                            // the spaces, brackets and the second '+'. The result "+15552" becomes
                            // both the value and the display text.
                            String allowed = "0123456789#";
                            String val = (String) record[4];
                            StringBuffer buf = new StringBuffer(val.length());
                            for (int i = 0, n = val.length(); i < n; i++) {
                                char c = val.charAt(i);
                                if (allowed.indexOf(c) != -1) {
                                    buf.append(c);
                                    continue;
                                }
                                int idx = numericChars.indexOf(c);
                                if (idx != -1) {
                                    buf.append(c);
                                    StringBuffer sb = new StringBuffer(numericChars);
                                    sb.deleteCharAt(idx);
                                    numericChars = sb.toString();
                                }
                            }
                            record[6] = buf.toString();
                            record[4] = (String) record[6];
                            break;
                        }
                        // A numeric password must parse as an int; otherwise the value and the
                        // display text are cleared.
                        case 9: {
                            try {
                                Integer.parseInt((String) record[4]);
                                record[6] = (String) record[4];
                            } catch (NumberFormatException e) {
                                record[6] = "";
                                record[4] = "";
                            }
                            if (text.length() == 0) {
                                record[6] = "";
                            } else {
                                record[6] = "*****";
                            }
                            break;
                        }
                        default:
                            record[6] = text;
                            break;
                    }
                    // updateLayout runs under the lock. A changed size defers the repaint, so
                    // repaintCurrent is called outside the synchronized block.
                    if (updateLayout(record))
                        updated = invalidate(record, true);
                    else
                        markDirty(record);
                }
                if (updated)
                    repaintCurrent();
                return;
            }
            case 10:
            case 11:
            case 12:
            case 17:
            case 25:
                return;
            case 13:
            case 23:
            case 24: {
                if (text.equals((String) record[4]))
                    return;
                record[4] = text;
                Image imgRef = null;
                if (!"".equals(text)) {
                    // meta[8] and meta[9] hold the target size set during parsing. A width alone
                    // is a percentage, both together are an exact size in pixels, and -1 means the
                    // natural size.
                    int targetWidth = getMeta(record)[8], targetHeight = getMeta(record)[9];
                    if (targetWidth != -1 && targetHeight == -1) {
                        imgRef = loadImagePercent(text, targetWidth);
                    } else if (targetWidth != -1 && targetHeight != -1) {
                        imgRef = loadImageSized(text, targetWidth, targetHeight);
                    } else {
                        imgRef = ImageUtil.loadImage(text);
                    }
                }
                record[5] = imgRef;
                // An animated image (24) gets an Animator when it first has a source. A new source
                // restarts the existing animator, and an empty source cancels it.
                if (getKind(record) == 24) {
                    Animator anim = (Animator) record[2];
                    if (!"".equals(text)) {
                        if (anim == null) {
                            setListener(record, new Animator(record));
                        } else {
                            anim.restart();
                        }
                    } else if (anim != null) {
                        anim.cancelled = true;
                    }
                }
                if (updateLayout(record)) {
                    invalidate(record, false);
                    return;
                }
                markDirty(record);
                return;
            }
            case 15:
                selectValueAndRelayout(record, text);
                return;
            case 16:
                selectValue(record, text);
                return;
            case 18: {
                // The old size is kept so that, afterwards, the code can choose between a full
                // invalidate and a dirty mark.
                int cachedW = getMeta(record)[3];
                int cachedH = getMeta(record)[4];
                synchronized (record) {
                    // Focus, runs and segments are reset under the element lock, because paint and
                    // wrapText read them under the same lock. meta[3] = 0 makes wrapText, which
                    // returns early on an unchanged width, run again for any non-zero width.
                    getMeta(record)[5] = -1;
                    ((Vector) record[4]).removeAllElements();
                    ((Vector) record[4]).addElement(newTextRun(null, -1, null));
                    ((Vector) record[3]).removeAllElements();
                    getMeta(record)[3] = 0;
                    getMeta(record)[4] = 0;
                }
                try {
                    int flags = getFlags(record);
                    int size = unpackMid(flags);
                    int style = flags & 0x3f;
                    int color = unpackHigh(flags);
                    StringBuffer sb = new StringBuffer();
                    // The text is wrapped in a text element whose sfb carries the element's own
                    // style, in the low, mid, high order that parseStyleFlags packs. Markup tags
                    // inside the text (font, br, b, i, u) are therefore handled by
                    // buildTextLayout.
                    sb.append("<text sfb=\"").append(style).append(",").append(size).append(",").append(color);
                    sb.append("\">").append(text).append("</text>");
                    byte[] frag = sb.toString().getBytes("UTF-8");
                    Object[] fragment = parseXml(frag, null);
                    Hashtable map = new Hashtable();
                    fragment = buildTextLayout(fragment, map);
                    Vector newSegments = (Vector) fragment[4];
                    record[4] = newSegments;
                } catch (UnsupportedEncodingException e) {
                }
                // Rewraps with the cached width and a minimum height of zero.
                wrapText(record, getMeta(record)[1], getMeta(record)[2], cachedW, 0);
                if (cachedW != getMeta(record)[3] || cachedH != getMeta(record)[4]) {
                    invalidate(record, false);
                } else {
                    markDirty(record);
                }
                return;
            }
        }
        throw new ScriptException(0, "Invalid type " + getKind(record));
    }

    static void repaint(Object[] el) {
        paintRegion(el, getMeta(el)[1], getMeta(el)[2], getMeta(el)[3], getMeta(el)[4]);
    }

    static boolean makeVisible(Object[] el) {
        return makeVisible(el, getMeta(el)[1], getMeta(el)[2], getMeta(el)[3], getMeta(el)[4]);
    }

    /**
     * Must be paired with restoreClip.
     */
    static void clipToElement(Object[] el, GraphicsContext gc) {
        pushClip(gc, getMeta(el)[1], getMeta(el)[2], getMeta(el)[3], getMeta(el)[4]);
    }

    /** Lays the element out again; true when its size changed or was not known yet. */
    public static boolean updateLayout(Object[] el) {
        // An unknown size means the element was never laid out or was invalidated. True is
        // returned without any layout, so the caller invalidates anyway.
        int w = getMeta(el)[3], h = getMeta(el)[4];
        if (w == Integer.MIN_VALUE || h == Integer.MIN_VALUE)
            return true;
        synchronized (lock) {
            // Clearing the cache forces the text kinds, which skip layout on an unchanged width,
            // to lay out again within the old box.
            getMeta(el)[3] = Integer.MIN_VALUE;
            getMeta(el)[4] = Integer.MIN_VALUE;
            layoutElement(el, getMeta(el)[1], getMeta(el)[2], w, h);
            return (w != getMeta(el)[3] || h != getMeta(el)[4]);
        }
    }

    // meta[0] holds the kind in the bits above 18 and the flags in the low 18 bits
    static int getKind(Object[] el) {
        // The unsigned shift keeps kinds of up to 14 bits positive. For example, setKind(el,
        // 0x2000 | 17) makes getKind return 8209.
        return getMeta(el)[0] >>> 18;
    }

    static void setKind(Object[] el, int kind) {
        // Keeps the low 18 flag bits and replaces the kind above them.
        getMeta(el)[0] = getMeta(el)[0] & 0x3FFFF | kind << 18;
    }

    static int getFlags(Object[] el) {
        return getMeta(el)[0] & 0x3FFFF;
    }

    static void setFlags(Object[] el, int flags) {
        // Flags are masked to 18 bits, which is three 6-bit fields (see packIndex).
        getMeta(el)[0] = getMeta(el)[0] & 0xFFFC0000 | flags & 0x3FFFF;
    }

    static int getX(Object[] el) {
        return getMeta(el)[1];
    }

    static void setX(Object[] el, int x) {
        getMeta(el)[1] = x;
    }

    static int getY(Object[] el) {
        return getMeta(el)[2];
    }

    static void setY(Object[] el, int y) {
        getMeta(el)[2] = y;
    }

    static int getWidth(Object[] el) {
        return getMeta(el)[3];
    }

    static void setWidth(Object[] el, int w) {
        getMeta(el)[3] = w;
    }

    static int getHeight(Object[] el) {
        return getMeta(el)[4];
    }

    static void setHeight(Object[] el, int h) {
        getMeta(el)[4] = h;
    }

    static int getIndex(Object[] el) {
        return getMeta(el)[5];
    }

    static void setIndex(Object[] el, int idx) {
        getMeta(el)[5] = idx;
    }

    static Object[] getParent(Object[] el) {
        return (Object[]) el[0];
    }

    static void setParent(Object[] el, Object[] p) {
        el[0] = p;
    }

    static String getName(Object[] el) {
        return (String) el[1];
    }

    static void setName(Object[] el, String n) {
        el[1] = n;
    }

    /**
     * The previous node's scheduled tasks are cancelled through TaskScheduler before the new node
     * is stored.
     */
    static void setListener(Object[] el, Node action) {
        Node existing;
        if ((existing = (Node) el[2]) != null)
            TaskScheduler.cancelFor(existing);
        el[2] = action;
    }

    static void setScreen(Object[] el, Screen screen) {
        el[0] = screen;
    }

    /**
     * Builds a wrapped box with a BoxContainer behaviour over the children. forPopup gives base
     * kind 17, otherwise 18. Focus starts at -1.
     */
    static Object[] createGroup(boolean forPopup, int flags, Vector children) {
        Object[] el = newStoreArray(6, 5);
        int baseKind = forPopup ? 17 : 18;
        setKind(el, 0x2000 | baseKind);
        getMeta(el)[5] = -1;
        setFlags(el, flags);
        el[4] = new BoxContainer(el, children);
        return el;
    }

    /**
     * Replaces the children and points each child's slot 0 back at the new parent. If the
     * container has focus, it is set to -2 and focus is tried twice: first requiring visibility,
     * then without it, so a child ends up focused even when scrolling has not finished.
     */
    private static void setChildren(Object[] parent, Vector newChildren) {
        parent[3] = newChildren;
        int count = newChildren.size();
        for (int i = 0; i < count; i++) {
            Object[] child = (Object[]) newChildren.elementAt(i);
            child[0] = parent;
        }
        if (newChildren.size() > 0)
            if (getMeta(parent)[5] != -1) {
                getMeta(parent)[5] = -2;
                tryFocus(parent, true, true);
                tryFocus(parent, true, false);
            }
    }

    static Object[] getChild(Object[] el, int index) {
        Vector children = (Vector) el[3];
        return (Object[]) children.elementAt(index);
    }

    static int indexOfChild(Object[] el, Object[] child) {
        Vector children = (Vector) el[3];
        return children.indexOf(child);
    }

    /**
     * Linear search by the child name in slot 1; returns -1 when it is absent.
     */
    static int indexOfName(Object[] el, String name) {
        Vector children = (Vector) el[3];
        for (int i = 0; i < children.size(); i++) {
            Object[] child = (Object[]) children.elementAt(i);
            if (name.equals((String) child[1]))
                return i;
        }
        return -1;
    }

    /**
     * 8209 is 0x2000 | 17, the wrapped kind of vbox tags and popup groups.
     */
    static boolean isSpecial(Object[] el) {
        return (getKind(el) == 8209);
    }

    static Vector getChildren(Object[] el) {
        return (Vector) el[3];
    }

    static void assignChildren(Object[] el, Vector newChildren) {
        el[3] = newChildren;
    }

    /**
     * Creates a text or input element: title in slot 5, value in slot 4, display text in slot 6,
     * maximum length in meta[7], and alignment with the crop and scroll bits in meta[8]. It is
     * focusable if the "f" attribute is "t" (the default for every kind except 14) or if any
     * action label exists. setText runs last, so the kind's display rules apply to the initial
     * text.
     */
    static Object[] createElement(int kind, int flags, int alignFlags, String title, int maxLength, String[] actionLabels, String focusableAttr, String text) {
        Object[] el = newStoreArray(9, 9);
        setKind(el, kind);
        setFlags(el, flags);
        getMeta(el)[8] = alignFlags;
        getMeta(el)[5] = -1;
        el[5] = (title != null) ? title : "";
        getMeta(el)[7] = maxLength;
        setActionLabels(el, actionLabels);
        boolean focusable = parseFlag(focusableAttr, (kind != 14))
                || (actionLabels != null && (actionLabels[0] != null || actionLabels[1] != null || actionLabels[2] != null));
        setFocusFlag(el, focusable);
        setText(el, text);
        return el;
    }

    /**
     * The offset is (width - lineWidth) * align / 2, so align 1 centres and 2 aligns right. A
     * 60-pixel line in 100 pixels moves 20 when centred and 40 when right-aligned.
     */
    private static void shiftPositions(Vector lines, int from, int lineWidth, int width, int align) {
        int offsetX = (align == 0) ? 0 : (width - lineWidth) * align / 2;
        for (int i = from, n = lines.size(); i < n; i++)
            getMeta((Object[]) lines.elementAt(i))[2] = getMeta((Object[]) lines.elementAt(i))[2] + offsetX;
    }

    private static boolean hasFocusFlag(Object[] el) {
        return (getMeta(el)[6] == 1);
    }

    private static void setFocusFlag(Object[] el, boolean focusable) {
        getMeta(el)[6] = focusable ? 1 : 0;
    }

    static Object[][] getChildArray(Object[] el) {
        Vector children = (Vector) el[3];
        Object[][] arr = new Object[children.size()][];
        children.copyInto(arr);
        return arr;
    }

    /**
     * Bit 0x2000 of the kind marks records whose slot 4 holds an ElementBehavior.
     */
    private static boolean isWrapped(Object[] el) {
        return ((getKind(el) & 0x2000) == 0x2000);
    }

    /**
     * Strips the 0x2000 bit, so 8201 gives 9; kinds without the bit give -1.
     */
    static final int getBaseKind(Object[] el) {
        int kind;
        if (((kind = getKind(el)) & 0x2000) == 0x2000)
            return kind & 0xFFFFDFFF;
        return -1;
    }

    /**
     * Creates a wrapped element for the tag at position type in tagNames, with its behaviour in
     * slot 4; the children are re-parented to it first. Types 9, 10 and 15 are stored aside (in
     * the context or in waitingScreen) and return null. Type 16 and types 17/18 with nothing to
     * hold also return null, as does any unhandled type; the caller then adds nothing to the tree.
     */
    private static Object[] createTagElement(Object[] tag, int type, int flags, Vector children, Hashtable context) {
        String name = ((String) tag[3]).trim(), cursorImg = getAttribute(tag, "cursor");
        String clayer = getAttributeOr(tag, "clayer", "bot"), uf = getAttribute(tag, "uf");
        String idAttr = getAttribute(tag, "n");
        Object[] el = newStoreArray(6, 5);
        ElementBehavior special = null;
        el[3] = children;
        setKind(el, type | 0x2000);
        setFlags(el, flags);
        getMeta(el)[5] = -1;
        // An unknown size forces the first layout.
        getMeta(el)[3] = Integer.MIN_VALUE;
        getMeta(el)[4] = Integer.MIN_VALUE;
        if (children != null) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Object[] child = (Object[]) e.nextElement();
                child[0] = el;
            }
        }
        switch (type) {
            case 0: {
                String ah = getAttributeOr(tag, "ah", "c");
                String av = getAttributeOr(tag, "av", "c");
                int tilt = getIntAttribute(tag, "tilt", 15);
                int fov = getIntAttribute(tag, "fov", 22);
                String renderType = getAttributeOr(tag, "3d", "t");
                int w = getPercentAttribute(tag, "width", 0);
                special = new CarouselView(el, ah, av, tilt, fov, renderType, w, cursorImg);
                break;
            }
            case 1: {
                int cols = getIntAttribute(tag, "c", 0);
                int rows = getIntAttribute(tag, "r", 0);
                special = new TableMenu(el, cols, rows, cursorImg, uf, clayer);
                break;
            }
            case 2: {
                String direction = getAttributeOr(tag, "direction", "h");
                int color = getColorAttribute(tag, "color", 0xFFFFFF);
                int size = getIntAttribute(tag, "size", 0);
                int dir = direction.equals("h") ? 0 : 1;
                special = new ProgressBar(el, size, color, dir);
                // A name starting with '*' binds the bar to the screen string of that name and
                // registers it for later updates.
                if (idAttr != null && idAttr.startsWith("*")) {
                    special.setText(el, currentScreen().getString(idAttr));
                    ScriptException.addListener(idAttr, el);
                }
                break;
            }
            case 14:
                special = new Teaser();
                break;
            case 8: {
                int colspan = getIntAttribute(tag, "colspan", 1);
                special = new TableCell(colspan);
                break;
            }
            case 4:
                special = new TableRow();
                break;
            case 3: {
                int percentage = getPercentAttribute(tag, "width", 100);
                special = new TableHeaderCell(el, percentage);
                break;
            }
            case 5:
            case 6:
            case 7:
                special = new DefaultContext();
                break;
            case 9:
            case 10: {
                // Popups and waiting screens must be named. A popup is stored in the context under
                // its name, and a waiting screen in the static fields. The children are wrapped in
                // a group (kind 8209) that becomes the only child. Its size is a percentage of the
                // canvas: "80%" of 240 pixels gives 192.
                if (idAttr != null && !idAttr.equals("")) {
                    Object[] element = null;
                    if (type == 9) {
                        context.put(idAttr, el);
                    } else {
                        waitingScreen = el;
                        waitingDelay = getIntAttribute(tag, "delay", 250);
                    }
                    element = createGroup(true, flags, children);
                    Vector fixedChildren = new Vector();
                    fixedChildren.addElement(element);
                    el[3] = fixedChildren;
                    element[0] = el;
                    int cw = getPercentAttribute(tag, "width", 100);
                    int ch = getPercentAttribute(tag, "height", 100);
                    int canvasW = ((Displayable) canvas).getWidth();
                    int canvasH = ((Displayable) canvas).getHeight();
                    cw = canvasW * cw / 100;
                    ch = canvasH * ch / 100;
                    String ah = getAttributeOr(tag, "ah", "c");
                    String av = getAttributeOr(tag, "av", "c");
                    special = new ComponentInfo(ah, av, cw, ch, getAttribute(tag, "sel"));
                    break;
                }
                throw new ScriptException(1, "A popup must be named.");
            }
            case 11: {
                String dir = getAttributeOr(tag, "direction", "h");
                boolean isVertical = dir.equals("v");
                int itemsBefore = getIntAttribute(tag, "items-before-foc", 0);
                BarrelView barrel = new BarrelView(el, itemsBefore, cursorImg, uf, clayer, isVertical);
                barrel.duration = getIntAttribute(tag, "duration", 0);
                special = barrel;
                break;
            }
            case 12: {
                int scale = getPercentAttribute(tag, "scale", 50);
                String dir = getAttributeOr(tag, "direction", "h");
                boolean isVertical = dir.equals("v");
                CarouselLayout carousel = new CarouselLayout(el, cursorImg, uf, isVertical, scale, clayer);
                carousel.duration = getIntAttribute(tag, "duration", 0);
                special = carousel;
                break;
            }
            case 16: {
                // A scroll container needs content; only its first child is used.
                if (children.isEmpty())
                    return null;
                boolean showScrollbar = getBoolAttribute(tag, "sb", false);
                // Slot 3 is cleared, and the Margin is given the child instead.
                el[3] = null;
                Object[] loneChild = (Object[]) children.elementAt(0);
                special = new Margin(el, loneChild, showScrollbar);
                break;
            }
            case 17:
            case 18: {
                // An empty unnamed box is dropped; a named one is kept so data can fill it later.
                if (children.isEmpty() && idAttr == null)
                    return null;
                // "leader" names another element in the context that the box is built with as its
                // aligner.
                String alignTo = getAttributeOr(tag, "leader", null);
                Object[] aligner = null;
                if (alignTo != null)
                    aligner = (Object[]) context.get(alignTo);
                special = new BoxContainer(el, children, getActionLabels(tag), aligner);
                if (type == 17 && hasAttribute(tag, "ah")) {
                    String align = getAttribute(tag, "ah");
                    ((BoxContainer) special).setAlign(align);
                } else if (type == 18 && hasAttribute(tag, "av")) {
                    String align = getAttribute(tag, "av");
                    ((BoxContainer) special).setAlign(align);
                }
                break;
            }
            case 13: {
                // Each softbar key present gets a holder of kind 8207 (0x2000 | 15), registered as
                // "softkey." + key.
                String[] labels = new String[SOFTBAR_KEYS.length];
                for (int i = 0; i < SOFTBAR_KEYS.length; i++) {
                    labels[i] = getAttributeOr(tag, SOFTBAR_KEYS[i], null);
                    if (labels[i] != null) {
                        Object[] holder = newStoreArray(6, 5);
                        setKind(holder, 8207);
                        holder[4] = new SoftKeyLabel(labels[i], el);
                        context.put("softkey." + SOFTBAR_KEYS[i], holder);
                    }
                }
                special = new EventHandler(currentScreen(), el, labels);
                // An unnamed softbar gets a generated name based on the current time.
                if (idAttr == null)
                    setAttribute(tag, "n", "sb-" + (int) System.currentTimeMillis());
                break;
            }
            case 15:
                special = new VirtualArea((String) tag[3]);
                context.put(idAttr, el);
                break;
            case 19: {
                int period = getIntAttribute(tag, "period", 150);
                int speed = getIntAttribute(tag, "speed", 4);
                special = new Ticker(el, name, period, speed);
                break;
            }
            case 20: {
                String leaderId = getAttributeOr(tag, "leader", null);
                special = new LayerView(el, leaderId);
                break;
            }
            case 21: {
                String direction = getAttributeOr(tag, "direction", "d");
                int lookInto = 0;
                // Mirror directions become bits: u is 1, d is 2, l is 4 and r is 8. So "ud" gives
                // 3, and the default "d" gives 2.
                if (direction.indexOf('u') != -1)
                    lookInto = 1;
                if (direction.indexOf('d') != -1)
                    lookInto |= 0x2;
                if (direction.indexOf('l') != -1)
                    lookInto |= 0x4;
                if (direction.indexOf('r') != -1)
                    lookInto |= 0x8;
                int ratio = getPercentAttribute(tag, "size", 25);
                int decal = getIntAttribute(tag, "decal", 5);
                int alphaStart = getIntAttribute(tag, "as", 66);
                int alphaEnd = getIntAttribute(tag, "ae", 0);
                special = new MirrorView(el, lookInto, ratio, decal, alphaStart, alphaEnd);
                break;
            }
            default:
                return null;
        }
        el[4] = special;
        setActionLabels(el, getActionLabels(tag));
        // Creating a waiting screen lays out the stored waiting screen once, in a zero box.
        if (waitingScreen != null && type == 10)
            layoutElement(waitingScreen, 0, 0, 0, 0);
        // popups, waiting screens and value areas are kept aside instead of joining the tree
        if (type == 9 || type == 10 || type == 15)
            return null;
        return el;
    }

	/**
	 * Clears every item except the focused row (meta[5]; -1 and -2 clear all items). It then
	 * selects the first item whose "va" matches and, if the list has a focused row, moves focus
	 * there. With no match, only the focused row's marker may remain.
	 */
	private static void selectValue(Object[] _menu, String _value){
		int selected = getMeta(_menu)[5];
		clearSelectionExcept(_menu, selected);
		Object[] items = getItems(_menu);
		int count = childCount(items);
		for (int i = 0; i < count; i++){
			if (_value.equals(getAttribute(getChildNode(items, i), "va"))){
				setChildText(items, i, "t");
				if (selected >= 0) getMeta(_menu)[5] = i;
				return;
			}
		}
	}

	/**
	 * Puts a choice in the closed focus state -2 and selects the first item when none is selected.
	 * With _semiFocused set, it fails while the choice is not yet visible.
	 */
	private static boolean resetSelection(Object[] _menu, boolean _semiFocused){
		if (_semiFocused && !makeVisible(_menu)) return false;
		getMeta(_menu)[5] = -2;
		if (findSelectedIndex(_menu) == -1) setChildText(getItems(_menu), 0, "t");
		return true;
	}

	/**
	 * Moves the selection one item up. Nothing happens on the first item or when nothing is
	 * selected. It locks the element, as layout and paint do.
	 */
	private static void moveFocusUp(Object[] _menu){
		synchronized(_menu){
			int index;
			if ((index = findSelectedIndex(_menu)) > 0){
				Object[] items = getItems(_menu);
				setChildText(items, index, "");
				setChildText(items, index-1, "t");
				repaint(_menu);
			}
		}
	}

	/**
	 * Moves the selection one item down. Nothing happens on the last item or when nothing is
	 * selected.
	 */
	private static void moveFocusDown(Object[] _menu){
		synchronized(_menu){
			int index = findSelectedIndex(_menu);
			if (index < childCount(getItems(_menu))-1 && index >= 0){
				Object[] items = getItems(_menu);
				setChildText(items, index, "");
				setChildText(items, index+1, "t");
				repaint(_menu);
			}
		}
	}

	/**
	 * Collects the fire, focus and blur labels. For example, oe="a" os="b" ob="c" gives {"a",
	 * null, "c"}, because os finds slot 0 already filled.
	 */
	private static String[] getActionLabels(Object[] _menu){
		String[] labels = new String[3];
		for (int i = 0; i < actionSlots.length; i++){
			int pos = actionSlots[i];
			if (labels[pos] == null)
				labels[pos] = getAttribute(_menu, actionAttributes[i]);
		}
		return labels;
	}

	private static void setActionLabels(Object[] _menu, String[] _labels){
		for (int i = 0; _labels != null && i < _labels.length; i++){
			setActionLabel(_menu, i, _labels[i]);
		}
	}

	/**
	 * Non-wrapped kinds keep their labels as an Object[3] in slot 3; any non-null entry counts.
	 */
	static boolean hasActionLabels(Object[] _element){
		if (isWrapped(_element)){
			ElementBehavior behavior = (ElementBehavior)_element[4];
			for (int i = 0; i < 3; i++)
				if (behavior.getActionLabel(i) != null) return true;
			return false;
		}
		switch(getKind(_element)){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 23:
			case 24:
				Object[] items = (Object[])_element[3];
				if (items != null){
					for (int i = 0; i < items.length; i++){
						if (items[i] != null) return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * For the kinds listed, slot 3 must be the label array; null means no labels were ever set.
	 */
	static String getActionLabel(Object[] _element, int _id){
		if (isWrapped(_element)) return ((ElementBehavior)_element[4]).getActionLabel(_id);
		switch(getKind(_element)){
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 19:
			case 23:
			case 24:
				Object[] items = (Object[])_element[3];
				if (items != null){
					return (String)items[_id];
				}
				return null;
			default:
				return null;
		}
	}

	/**
	 * The array is created on first use and written back into slot 3.
	 */
	static void setActionLabel(Object[] _element, int _id, String _text){
		if (isWrapped(_element)){
			((ElementBehavior)_element[4]).setActionLabel(_id, _text);
			return;
		}
		Object[] items = (Object[])_element[3];
		if (items == null) items = new Object[3];
		items[_id] = _text;
		_element[3] = items;
	}

	/**
	 * Posts the focus action (slot 1) to the element's screen once that screen is initialized.
	 */
	private static void postFocusAction(Object[] _menu){
		Screen listener = findScreen(_menu);
		if (listener != null && listener.initialized){
			listener.postEvent(getActionLabel(_menu, 1));
		}
	}

	/**
	 * List record of kind 16. replaceItems later places the items node in slot 4.
	 */
	private static Object[] createList(int _flags){
		Object[] element = newStoreArray(6, 5);
		setKind(element, 16);
		setFlags(element, _flags);
		getMeta(element)[5] = -1;
		getActionLabel(element, 0);
		return element;
	}

	/**
	 * Loads items from a source node into the list's items node, creating the node ("l") when it
	 * is missing. With "repl" (default "t"), existing items and text are discarded; otherwise
	 * items are appended. Items without "te" get an empty one, so painting finds a label.
	 * Afterwards, an unfocused list with no previous selection selects item 0. A replaced list
	 * that has focus moves focus and selection to item 0 and scrolls that row into view.
	 */
	private static void replaceItems(Object[] _menu, Object[] _source){
		repaintSuspended = true;
		try{
			Object[] items = getItems(_menu);
			if (items == null) items = newTextNode("l");
			_menu[4] = items;
			// The selection is read before clearing, so an earlier selection suppresses the
			// default one.
			int selected = findSelectedIndex(_menu);
			boolean replace = getBoolAttribute(_source, "repl", true);
			if (replace){
				items[0] = null;
				items[3] = "";
			}
			int count = childCount(_source);
			for (int i = 0; i < count; i++){
				Object[] child = getChildNode(_source, i);
				if (!hasAttribute(child, "te")) setAttribute(child, "te", "");
				addChild(items, child);
			}
			getMeta(_menu)[4] = 0;
			invalidate(_menu, false);
			if (childCount(getItems(_menu)) > 0){
				int current = getMeta(_menu)[5];
				if (current == -1 && selected == -1){
					setChildText(items, 0, "t");
				} else if (replace && current != -1){
					getMeta(_menu)[5] = 0;
					setChildText(items, 0, "t");
					// The row height is the list height divided by the item count, as in layout.
					scrollIntoView(_menu, getMeta(_menu)[1], getMeta(_menu)[2], getMeta(_menu)[3],
							getMeta(_menu)[4] / childCount(getItems(_menu)), true);
				}
			}
		} finally {
			repaintSuspended = false;
		}
	}

	private static void selectValueAndRelayout(Object[] _menu, String _value){
		int selected = getMeta(_menu)[5];
		clearSelectionExcept(_menu, selected);
		Object[] items = getItems(_menu);
		int count = childCount(items);
		for (int i = 0; i < count; i++){
			if (_value.equals(getAttribute(getChildNode(items, i), "va"))){
				setChildText(items, i, "t");
				if (selected >= 0) getMeta(_menu)[5] = i;
				repaint(_menu);
				return;
			}
		}
	}

	/**
	 * Scrolls the row at _pos into view. With 5 rows in 90 pixels, each row is 18 high, so row 2
	 * starts 36 pixels below the top of the list. An empty list has no row and returns false.
	 */
	private static boolean makeItemVisible(Object[] _menu, int _pos, int _length){
		int count;
		if ((count = childCount(getItems(_menu))) == 0) return false;
		int itemHeight = getMeta(_menu)[4] / count;
		return makeVisible(_menu, getMeta(_menu)[1], getMeta(_menu)[2] + itemHeight * _pos, getMeta(_menu)[3], itemHeight);
	}

	private static void clearSelectionExcept(Object[] _menu, int _except){
		Object[] items = getItems(_menu);
		int count = childCount(getItems(_menu));
		for (int i = 0; i < count; i++){
			if (i != _except) setChildText(items, i, "");
		}
	}

	/**
	 * The selection is the first item whose trailing text is "t"; -1 if there is none.
	 */
	private static int findSelectedIndex(Object[] _menu){
		Object[] items = getItems(_menu);
		for (int i = 0, length = childCount(getItems(_menu)); i < length; i++){
			if ("t".equals(getChildText(items, i))) return i;
		}
		return -1;
	}

	private static Object[] getItems(Object[] _formOrLayer){
		return (Object[])_formOrLayer[4];
	}

	/**
	 * The first letter decides: c or m give 1 (centre), b or r give 2 (end), and anything else,
	 * null or empty gives 0.
	 */
	static int parseAlign(String _align){
		return _align == null || _align.length() == 0?0:(
			_align.charAt(0) == 'c' || _align.charAt(0) == 'm'?1:(_align.charAt(0) == 'b' || _align.charAt(0) == 'r'?2:0));
	}

	/**
	 * Rectangle of one line segment: the host position plus the segment offset, the width of the
	 * segment's substring in its run's font, and the height of that font.
	 */
	private static boolean scrollSegmentIntoView(Object[] _host, int _id, boolean _render){
		Object[] segment = (Object[])((Vector)_host[3]).elementAt(_id);
		Vector runs = (Vector)_host[4];
		int left = getMeta(_host)[1] + getMeta(segment)[2];
		int top = getMeta(_host)[2] + getMeta(segment)[3];
		Object[] run = (Object[])runs.elementAt(getMeta(segment)[4]);
		int start = getMeta(segment)[0];
		int length = getMeta(segment)[1] - start;
		return scrollIntoView(_host, left, top, ((TextFont)run[0]).substringWidth((String)run[1], start, length),
				fontHeightOf((Object[])runs.elementAt(getMeta(segment)[4])), _render);
	}

	/**
	 * Entries are at the even indices of slot 5, with left, top, bottom and right in meta[2],
	 * meta[3], meta[4] and meta[5], relative to the host.
	 */
	private static boolean makeEntryVisible(Object[] _menu, int _pos){
		Object[] el = (Object[])((Vector)_menu[5]).elementAt(_pos<<1);
		return makeVisible(_menu,
				getMeta(_menu)[1]+getMeta(el)[2], getMeta(_menu)[2]+getMeta(el)[3],
				getMeta(el)[5]-getMeta(el)[2], getMeta(el)[4]-getMeta(el)[3]);
	}

	/**
	 * Repaints one entry's rectangle, as used when focus moves between entries.
	 */
	private static void paintItem(Object[] _menu, int _pos){
		Object[] el = (Object[])((Vector)_menu[5]).elementAt(_pos<<1);
		paintRegion(_menu, getMeta(_menu)[1]+getMeta(el)[2], getMeta(_menu)[2]+getMeta(el)[3],
				getMeta(el)[5]-getMeta(el)[2], getMeta(el)[4]-getMeta(el)[3]);
	}

	// Breaks the text runs into line segments fitting into _width
	private static void wrapText(Object[] _layout, int _x, int _y, int _width, int _minHeight){
		// Wraps all runs (slot 4, from index 1) into segments stored in slot 3 as (run, start,
		// end, dx, dy). A row may mix runs, so it ends only at a newline or when the next
		// character would pass the width. Each run's meta[0] records how many segments exist after
		// it, which paint uses to group them. Unlike the single-font text layout, a row may fill
		// the width exactly (<=).
		synchronized(_layout){
			getMeta(_layout)[1] = _x;
			getMeta(_layout)[2] = _y;
			// Only the position is updated when the width is unchanged; callers force a rewrap by
			// changing meta[3] first.
			if (getMeta(_layout)[3] == _width) return;
			getMeta(_layout)[3] = _width;
			((Vector)_layout[3]).removeAllElements();
			int rowWidth = 0;
			int rowHeight = 0;
			int beginIndex = 0;
			int wordWidth = 0;
			int splitPos = 0;
			int dx = _x;
			int dy = _y;
			int rowStart = 0;
			int size = ((Vector)_layout[4]).size();
			for (int i = 1; i < size; i++){
				Object[] run = (Object[])((Vector)_layout[4]).elementAt(i);
				int runStartWidth = rowWidth;
				TextFont font = (TextFont)run[0];
				int fontHeight = font.getHeight();
				String runText = (String)run[1];
				int spaceWidth = font.charWidth(' ');
				// The row height grows to the tallest font used on the row.
				if (rowHeight < fontHeight) rowHeight = fontHeight;
				int length = runText.length();
				for (int j = 0; j < length; j++){
					char c = runText.charAt(j);
					int cw = font.charWidth(c);
					if (c != '\n' && rowWidth + cw <= _width){
						if (c == ' '){
							splitPos = j + 1;
							wordWidth = 0;
						} else {
							wordWidth += cw;
						}
						rowWidth += cw;
					} else {
						int endIndex;
						if (c == '\n'){
							endIndex = j;
							splitPos = j + 1;
							wordWidth = -cw;
						} else if (beginIndex == splitPos && dx == _x){
							// single word wider than the row
							endIndex = j;
							splitPos = j;
							wordWidth = 0;
						} else {
							// Otherwise the row ends at the last space, and the partial word moves
							// to the next row, taking its width with it.
							endIndex = splitPos;
							rowWidth -= wordWidth;
						}
						while (endIndex > beginIndex && runText.charAt(endIndex - 1) == ' '){
							endIndex--;
							rowWidth -= spaceWidth;
						}
						if (beginIndex < endIndex)
							((Vector)_layout[3]).addElement(newRecordOf5(i, beginIndex, endIndex, dx - _x, dy - _y));
						// The run's end count is updated at every break, even when no segment was
						// added, so paint sees the correct run boundaries.
						getMeta(run)[0] = ((Vector)_layout[3]).size();
						alignRow(_layout, rowStart, ((Vector)_layout[3]).size(), rowWidth, rowHeight);
						rowStart = ((Vector)_layout[3]).size();
						dx = _x;
						dy += rowHeight;
						// The next row already holds the carried word and the character that
						// caused the break.
						rowWidth = wordWidth + cw;
						rowHeight = fontHeight;
						beginIndex = splitPos;
						// On a new row the current run starts at x 0, so its width is counted from
						// there.
						runStartWidth = 0;
					}
				}
				// The rest of the run forms a segment on the current row. A run ending exactly at
				// a break contributes no height.
				if (beginIndex < runText.length()){
					((Vector)_layout[3]).addElement(newRecordOf5(i, beginIndex, runText.length(), dx - _x, dy - _y));
					getMeta(run)[0] = ((Vector)_layout[3]).size();
				} else {
					rowHeight = 0;
				}
				// The next run continues to the right of this run's part of the row.
				dx += rowWidth - runStartWidth;
				beginIndex = 0;
				splitPos = 0;
				wordWidth = 0;
			}
			alignRow(_layout, rowStart, ((Vector)_layout[3]).size(), rowWidth, rowHeight);
			// The height is the bottom of the last row, but at least _minHeight.
			getMeta(_layout)[4] = Math.max(_minHeight, dy - _y + rowHeight);
		}
	}

	// Shifts the segments of one row according to the horizontal and vertical alignment
	private static void alignRow(Object[] _layout, int _start, int _end, int _rowWidth, int _rowHeight){
		// meta[6] and meta[7] hold parseAlign values for horizontal and vertical alignment; both 0
		// means no shift.
		int alignX = getMeta(_layout)[6];
		int alignY = getMeta(_layout)[7];
		if (alignX == 0 && alignY == 0) return;
		int offsetX = (getMeta(_layout)[3] - _rowWidth) * alignX / 2;
		for (; _start < _end; _start++){
			Object[] segment = (Object[])((Vector)_layout[3]).elementAt(_start);
			// The vertical offset is computed per segment, so smaller fonts sit centred or at the
			// bottom of the row. A row height of 20 with a 14-pixel font and alignY 1 moves the
			// segment down 3.
			int offsetY = (_rowHeight - fontHeightOf((Object[])((Vector)_layout[4]).elementAt(getMeta(segment)[4]))) * alignY / 2;
			getMeta(segment)[2] += offsetX;
			getMeta(segment)[3] += offsetY;
		}
	}

	private static void addTextItem(Object[] _layout, TextFont _font, int _color, String _text){
		synchronized(_layout){
			((Vector)_layout[4]).addElement(newTextRun(_font, _color, _text));
		}
	}

	/**
	 * Only slot 5 entries count; text blocks without entries scroll by segments instead.
	 */
	private static boolean hasChildren(Object[] _component){
		Vector children = (Vector)_component[5];
		return children != null && children.size() > 0;
	}

	static Object[] createContainer(boolean _vertical){
		Object[] element = newStoreArray(6, 3);
		setKind(element, _vertical ? 20 : 21);
		getMeta(element)[5] = -1;
		return element;
	}

	static Object[] createBox(int _w, int _h){
		// A 0 by 0 space creates nothing, so the caller adds no element.
		if (_w == 0 && _h == 0) return null;

		Object[] box = newStoreArray(6, 3);
		setKind(box, 22);
		getMeta(box)[5] = -1;
		getMeta(box)[3] = _w;
		getMeta(box)[4] = _h;
		return box;
	}

	private static Image loadImageSized(String _src, int _w, int _h) {
		if ("".equals(_src)) return null;
		Image image = ImageUtil.loadImage(_src);
		if (image == null) return null;
		return ImageUtil.scale(image, _w, _h);
	}

	private static Image loadImagePercent(String _src, int _percent) {
		if ("".equals(_src)) return null;
		Image image = ImageUtil.loadImage(_src);
		if (image == null) return null;
		int w = image.getWidth();
		int h = image.getHeight();

		// 0 and 100 keep the natural size, while 50 turns 80 by 40 into 40 by 20. The image goes
		// through ImageUtil.scale either way.
		if (_percent != 100 && _percent != 0) {
			w = w * _percent / 100;
			h = h * _percent / 100;
		}
		return ImageUtil.scale(image, w, h);
	}

	private static Object[] createImageItem(String[] _labels, boolean _isImage, String _src, Image _image){
		Object[] item = newStoreArray(10, 7);
		getMeta(item)[3] = Integer.MIN_VALUE;
		getMeta(item)[4] = Integer.MIN_VALUE;
		// _isImage selects kind 13; otherwise the item is kind 23, the two-state image whose
		// layout height is half the image height.
		setKind(item, _isImage ? 13 : 23);
		getMeta(item)[5] = -1;
		setActionLabels(item, _labels);
		item[4] = _src;
		item[5] = _image; //image
		// A target size of -1 means setText reloads the image at its natural size.
		setTargetWidth(item, -1);
		setTargetHeight(item, -1);
		return item;
	}

	static Object[] createImageItem(String[] _labels, boolean _isImage, String _src){
		Image image = loadImagePercent(_src, 100);
		return createImageItem(_labels, _isImage, _src, image);
	}

	static int getColumns(Object[] _menu){
		return getMeta(_menu)[6];
	}

	static int getRows(Object[] _menu){
		return getMeta(_menu)[7];
	}

	private static void setTargetWidth(Object[] _menu, int _width){
		getMeta(_menu)[8] = _width;
	}

	private static void setTargetHeight(Object[] _menu, int _height){
		getMeta(_menu)[9] = _height;
	}

	static Image getImage(Object[] _menu){
		return (Image) _menu[5];
	}

	static void setImage(Object[] _menu, Image _image){
		_menu[5] = _image;
	}

	/**
	 * Returns the element's pixels as width * height ARGB values. Kind 13 reads straight from its
	 * image. Any other kind copies what the context already shows under the element, draws that
	 * into an offscreen context, and paints the element over it with its origin translated to 0,0.
	 */
	static int[] renderPixels(Object[] _element, GraphicsContext _context){
		int w = getMeta(_element)[3];
		int h = getMeta(_element)[4];
		int[] res = new int[w*h];
		if (getKind(_element) == 13) {
			Image image = (Image)_element[5];
			image.getRGB(res, 0, w, 0, 0, w, h);
		}else{
			int x = getMeta(_element)[1];
			int y = getMeta(_element)[2];
			if (_context != null){
				_context.getRGB(res, 0, w, x, y, w, h);
			}
			GraphicsContext g = GraphicsContext.create(w, h);
			// before the translation: MicroEmulator's drawRGB ignores it
			g.drawRGB(res, 0, w, 0, 0, w, h, true);
			g.translate(-x, -y);
			paintContent(_element, g);
			g.translate(x, y);
			g.getRGB(res, 0, w, 0, 0, w, h);
		}
		return res;
	}

	/**
	 * Until a border tag is parsed, all 64 indices share the slot-0 arrays: six null images and
	 * twelve zero insets. Indices 1 to 63 get outer colours that are not -1, so drawFrame fills
	 * them; index 0 and all inner colours stay 0.
	 */
	private static void initCaches(){
		borderImagesUp = new Image[64][];
		borderImagesDown = new Image[64][];
		borderSizes = new int[64][];
		borderImageSizes = new int[64][];
		outerColorsUp = new int[64];
		outerColorsDown = new int[64];
		innerColorsUp = new int[64];
		innerColorsDown = new int[64];
		borderImagesUp[0] = borderImagesDown[0] = new Image[6];
		borderSizes[0] = borderImageSizes[0] = new int[12];
		for (int i = 1; i < 64; i++){
			borderImagesDown[i] = borderImagesUp[i] = borderImagesUp[0];
			borderSizes[i] = borderImageSizes[i] = borderSizes[0];
			outerColorsUp[i] = 0xFF00FF;
			outerColorsDown[i] = 0x00FFFF;
		}
	}

	/**
	 * Cuts a border image into drawable parts using the 12 insets (left, top, right, bottom, then
	 * the corner extensions). [0] is the whole image, whose corners drawFrame shows through
	 * clipping. [1] to [4] are the top, left, right and bottom edge strips, and [5] is the
	 * optional centre. Edge strips and the centre are tiled to at least 32 pixels. A null source
	 * gives six nulls.
	 */
	private static Image[] splitBorders(Image _source, int[] _insets, boolean _withCenter){
		if (_source == null) return new Image[6];
		int width = _source.getWidth();
		int height = _source.getHeight();
		Image center = null;
		if (_withCenter){
			center = tileImage(32, false, tileImage(32, true, cropImage(_source, _insets[0], _insets[1],
					width - _insets[0] - _insets[2], height - _insets[1] - _insets[3])));
		}
		Image[] res = new Image[6];
		res[0] = _source;
		res[1] = tileImage(32, false, cropImage(_source, _insets[0] + _insets[4], 0,
				width - _insets[0] - _insets[4] - _insets[6] - _insets[2], _insets[1]));
		res[2] = tileImage(32, true, cropImage(_source, 0, _insets[1] + _insets[5],
				_insets[0], height - _insets[1] - _insets[5] - _insets[9] - _insets[3]));
		res[3] = tileImage(32, true, cropImage(_source, width - _insets[2], _insets[1] + _insets[7],
				_insets[2], height - _insets[1] - _insets[7] - _insets[11] - _insets[3]));
		res[4] = tileImage(32, false, cropImage(_source, _insets[0] + _insets[8], height - _insets[3],
				width - _insets[0] - _insets[8] - _insets[10] - _insets[2], _insets[3]));
		res[5] = center;
		return res;
	}

	/**
	 * Reads up to _maxValues comma-separated ints from the front of _src. Positions not given stay
	 * 0, and a null source gives all zeros. Values above _maxValue (unless it is -1), and any text
	 * left over after _maxValues values, throw code 1.
	 */
	private static int[] parseIntList(String _src, int _maxValues, int _maxValue) {
		int[] res = new int[_maxValues];
		int pos = 0;
		String[] strs = new String[2];
		while (_src != null && pos != _maxValues){
			strs = ScriptException.split(_src, ',');
			try{
				int value;
				if ((value = Integer.parseInt(strs[0])) > _maxValue && _maxValue != -1)
					throw new ScriptException(1, "Maximum value ("+_maxValue+") is exceeded : "+strs[0]);
				res[pos++] = value;
			} catch (NumberFormatException nfe){
				throw new ScriptException(1, "Invalid Number Format for value : "+strs[0]);
			}
			_src = strs[1];
		}
		if (strs[1] != null && strs[1].length() > 0) throw new ScriptException(1, "Invalid Number Format for value : "+strs[0]+","+strs[1]);
		return res;
	}

	/**
	 * Returns null for a null source, an empty rectangle or a rectangle reaching outside the
	 * image. Returns the source itself when the rectangle covers the whole image.
	 */
	private static Image cropImage(Image _source, int _x, int _y, int _w, int _h){
		if (_source != null && _w > 0 && _h > 0){
			int width = _source.getWidth();
			int height = _source.getHeight();
			if (_x >= 0 && _y >= 0 && _x + _w <= width && _y + _h <= height){
				if (_w == _source.getWidth() && _h == _source.getHeight()) return _source;
				return Image.createImage(_source, _x, _y, _w, _h, 0);
			}
			return null;
		}
		return null;
	}

	// Repeats a short border image until its side reaches 32 pixels
	private static Image tileImage(int _minSize, boolean _vertical, Image _source){
		if (_source == null) return null;
		int w = _source.getWidth();
		int h = _source.getHeight();
		if (_vertical && h >= 32 || !_vertical && w >= 32) return _source;
		// Tiling repeats the strip 32 / size + 1 times, so a 5-pixel-wide horizontal strip becomes
		// 35 pixels.
		int tiledWidth = _vertical ? w : (32 / w + 1) * w;
		int tiledHeight = _vertical ? (32 / h + 1) * h : h;
		int[] rgbTarget = new int[tiledWidth*tiledHeight];
		int[] rgb = new int[w*h];
		_source.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int y = 0; y < tiledHeight; y += h){
			for (int x = 0; x < tiledWidth; x += w){
				int target = y * tiledWidth;
				int src = 0;
				for (int row = 0; row < h; row++){
					for (int col = 0; col < w; col++){
						rgbTarget[col + x + target] = rgb[col + src];
					}
					target += tiledWidth;
					src += w;
				}
			}
		}
		Image border = Image.createRGBImage(rgbTarget, tiledWidth, tiledHeight, true);
		System.gc();
		return border;
	}

	/**
	 * Draws the frame for border index unpackHigh(packed), using the selected images and colours
	 * when down. Each of the four corners draws the whole image anchored at that corner and
	 * clipped to the corner cell. Edges are tiled strips. Then the outer and inner colour fills
	 * are applied, each unless its unselected colour is -1. Everything is clipped to the frame,
	 * and the clip is restored in finally.
	 */
	static void drawFrame(int packed, boolean down, int x, int y, int w, int h,
			GraphicsContext g) {
		pushClip(g, x, y, w, h);
		try {

			if (!hasVisibleClip(g))
				return;

			int index = unpackHigh(packed);
			Image[] images = down ? borderImagesDown[index] : borderImagesUp[index];
			Image all = images[0];
			// Image cells come from the alternative insets when those are given.
			int[] cells = borderImageSizes[index];
			if (cells == null)
				cells = borderSizes[index];

			if (all != null) {
				// top left
				pushClip(g, x, y, cells[0] + cells[4], cells[1] + cells[5]);
				g.drawImage(all, x, y, Graphics.LEFT | Graphics.TOP);
				restoreClip(g);
				// top right
				int cornerWidth = cells[2] + cells[6];
				int cornerHeight = cells[1] + cells[7];
				pushClip(g, x + w - cornerWidth, y, cornerWidth, cornerHeight);
				g.drawImage(all, x + w, y, Graphics.RIGHT | Graphics.TOP);
				restoreClip(g);
				// bottom left
				cornerWidth = cells[0] + cells[8];
				cornerHeight = cells[3] + cells[9];
				pushClip(g, x, y + h - cornerHeight, cornerWidth, cornerHeight);
				g.drawImage(all, x, y + h, Graphics.LEFT | Graphics.BOTTOM);
				restoreClip(g);
				// bottom right
				cornerWidth = cells[2] + cells[10];
				cornerHeight = cells[3] + cells[11];
				pushClip(g, x + w - cornerWidth, y + h - cornerHeight, cornerWidth, cornerHeight);
				g.drawImage(all, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
				restoreClip(g);
				// top
				if (images[1] != null) {
					int left = x + cells[0] + cells[4];
					int top = y;
					int right = x + w - cells[2] + cells[6];
					int bottom = y + cells[1];
					tileImage(images[1], left, top, right - left, bottom - top, g);
				}

				// left
				if (images[2] != null) {
					int left = x;
					int top = y + cells[1] + cells[5];
					int right = x + cells[0];
					int bottom = y + h - cells[3] + cells[9];
					tileImage(images[2], left, top, right - left, bottom - top, g);
				}
				// right
				if (images[3] != null) {
					int left = x + w - cells[2];
					int top = y + cells[1] + cells[7];
					int right = x + w;
					int bottom = y + h - cells[3] + cells[11];
					tileImage(images[3], left, top, right - left, bottom - top, g);
				}

				// bottom
				if (images[4] != null) {
					int left = x + cells[0] + cells[8];
					int top = y + h - cells[3];
					int right = x + w - cells[2] + cells[10];
					int bottom = y + h;
					tileImage(images[4], left, top, right - left, bottom - top, g);
				}

				// center
				if (images[5] != null) {
					int left = x + cells[0];
					int top = y + cells[1];
					int right = x + w - cells[2];
					int bottom = y + h - cells[3];
					tileImage(images[5], left, top, right - left, bottom - top, g);
				}
			}

			if (outerColorsUp[index] != -1) {
				// The selected colour is used when down, but the unselected colour alone decides
				// whether the fill happens.
				g.setColor(down ? outerColorsDown[index]
						: outerColorsUp[index]);
				g.fillRect(x, y, w, h);
			}
			if (innerColorsUp[index] != -1) {
				g.setColor(down ? innerColorsDown[index] : innerColorsUp[index]);
				g.fillRect(x + cells[0], y + cells[1], w - cells[0] - cells[2],
						h - cells[1] - cells[3]);
			}
		} finally {
			restoreClip(g);
		}
	}

	/**
	 * All 64 styles start with the default font and fixed normal and focused colours, until style
	 * and fontdef tags replace them.
	 */
	private static void initDefaults() {
		fonts = new TextFont[64];
		colors = new int[64];
		focusedColors = new int[64];
		icons = new Image[64];

		TextFont font = FontFactory.defaultFont();
		for (int i = 0; i < 64; i++) {
			fonts[i] = font;
			colors[i] = 0x999999;
			focusedColors[i] = 0xFFFFFF;
		}
	}

	/**
	 * Packed style layout: the low 6 bits are the colour and icon index, the middle 6 bits the
	 * font index, and the high 6 bits the border index.
	 */
	public static int unpackLow(int packed) {
		return packed & 0x3f;
	}

	public static int unpackMid(int packed) {
		return (packed & 0xfc0) >> 6;
	}

	public static int unpackHigh(int packed) {
		return (packed & 0x3f000) >> 12;
	}

	/**
	 * Inverse of the unpack methods: packIndex(3, 2, 1) = 3 | 128 | 4096 = 4227. Values above 63
	 * would spill into the next field; parseStyleFlags limits them to 63.
	 */
	public static int packIndex(int low, int mid, int high) {
		return low | (mid << 6) | (high << 12);
	}

	/**
	 * Letters select the font: b, i and u add bold, italic and underline; P, M and S pick the
	 * face; s, m and l pick the size. Other letters are ignored, so "bl" gives a large bold
	 * proportional font.
	 */
	private static TextFont parseFont(String spec) {
		int style = Font.STYLE_PLAIN;
		int size = Font.SIZE_MEDIUM;
		int face = Font.FACE_PROPORTIONAL;
		for (int i = 0, n = spec.length(); i < n; i++) {
			char ch = spec.charAt(i);
			switch (ch) {
			case 'b':
				style |= Font.STYLE_BOLD;
				break;
			case 'P':
				face = Font.FACE_PROPORTIONAL;
				break;
			case 'M':
				face = Font.FACE_MONOSPACE;
				break;
			case 'S':
				face = Font.FACE_SYSTEM;
				break;
			case 'i':
				style |= Font.STYLE_ITALIC;
				break;
			case 'u':
				style |= Font.STYLE_UNDERLINED;
				break;
			case 's':
				size = Font.SIZE_SMALL;
				break;
			case 'm':
				size = Font.SIZE_MEDIUM;
				break;
			case 'l':
				size = Font.SIZE_LARGE;
				break;
			}
		}
		return FontFactory.create(face, style, size);
	}

	/**
	 * Repeats the image in a grid over the rectangle, clipped to it. Nothing is drawn when the
	 * clip is empty.
	 */
	private static void tileImage(Image image, int x, int y, int width, int h,
			GraphicsContext g) {
		pushClip(g, x, y, width, h);

		try {
			if (!hasVisibleClip(g))
				return;

			int tileWidth = image.getWidth();
			int tileHeight = image.getHeight();
			for (int j = 0; j < h; j += tileHeight) {
				for (int i = 0; i < width; i += tileWidth) {
					g.drawImage(image, x + i, y + j, Graphics.LEFT | Graphics.TOP);
				}
			}
		} finally {
			restoreClip(g);
		}
	}

	/**
	 * False when the current clip is empty, so callers can skip drawing.
	 */
	static boolean hasVisibleClip(GraphicsContext g) {
		return g.graphics.getClipWidth() > 0 && g.graphics.getClipHeight() > 0;
	}

	/**
	 * Saves the current clip (as height, width, y, x) and intersects it with the rectangle, so
	 * nested clips can only shrink.
	 */
	static void pushClip(GraphicsContext g, int x, int y, int width, int height) {
		int clipX = g.graphics.getClipX();
		int clipY = g.graphics.getClipY();
		int clipWidth = g.graphics.getClipWidth();
		int clipHeight = g.graphics.getClipHeight();
		pushValue(clipHeight);
		pushValue(clipWidth);
		pushValue(clipY);
		pushValue(clipX);
		g.graphics.clipRect(x, y, width, height);
	}

	static void restoreClip(GraphicsContext g) {
		// Java evaluates arguments from left to right, so the four pops return x, y, width and
		// height, the reverse of the order pushClip stored them in.
		g.setClip(popValue(), popValue(), popValue(), popValue());
	}

	private static int popValue() {
		return clipStack[--clipDepth];
	}

	private static void pushValue(int value) {
		clipStack[clipDepth++] = value;
	}

	/**
	 * Line segment of a text block: start and end in the run's string, x and y relative to the
	 * block, and the run index in meta[4].
	 */
	private static Object[] newRecordOf5(int runIndex, int start, int end, int x, int y) {
		Object[] record = newStoreArray(5, 0);
		getMeta(record)[4] = runIndex;
		getMeta(record)[0] = start;
		getMeta(record)[1] = end;
		getMeta(record)[2] = x;
		getMeta(record)[3] = y;
		return record;
	}

	/**
	 * Line record of a single-font text: start and end in the text, and x and y relative to the
	 * content origin.
	 */
	private static Object[] newRecordOf4(int start, int end, int x, int y) {
		Object[] record = newStoreArray(4, 0);
		getMeta(record)[0] = start;
		getMeta(record)[1] = end;
		getMeta(record)[2] = x;
		getMeta(record)[3] = y;
		return record;
	}

	/**
	 * Text run: font in slot 0, string in slot 1 and colour in meta[1]. wrapText later sets
	 * meta[0] to the segment count after the run.
	 */
	private static Object[] newTextRun(TextFont font, int color, String text) {
		Object[] record = newStoreArray(2, 2);
		record[0] = font;
		record[1] = text;
		getMeta(record)[1] = color;
		return record;
	}

	private static int fontHeightOf(Object[] record) {
		return ((TextFont) record[0]).getHeight();
	}

	// parser state: the text ends with '=' as end marker, meta[0] holds the
	// number of decimal places
	static Object[] newAssignment(String expression, int decimalLen) {
		// The appended '=' is not an operator, digit or name character, so it stops evaluateSum
		// and evaluateProduct at the end of the input.
		Object[] state = newStoreArray(3, 1);
		state[0] = expression + '=';
		getMeta(state)[0] = decimalLen;
		return state;
	}

	// this is a recursive descent expression evaluator
	static long evaluateExpression(Object[] state, Screen bindings) {
		// meta[1] is the read position and meta[2] the current character; advanceChar loads the
		// first non-space character. Values are longs scaled by 10^decimals. With 2 decimals,
		// "1.5*2" reads 150 and 200, multiplies them and divides by 100, giving 300, that is 3.00.
		getMeta(state)[1] = 0;
		advanceChar(state);
		return evaluateSum(state, getMeta(state)[0], bindings);
	}

	/**
	 * + and - are left-associative: "5-2-1" gives (5-2)-1.
	 */
	private static long evaluateSum(Object[] fields, int decimalLen,
			Screen bindings) {
		long result = evaluateProduct(fields, decimalLen, bindings);
		while ((char) getMeta(fields)[2] == '+'
				|| (char) getMeta(fields)[2] == '-') {
			if ((char) getMeta(fields)[2] == '+') {
				advanceChar(fields);
				result += evaluateProduct(fields, decimalLen, bindings);
			} else {
				advanceChar(fields);
				result -= evaluateProduct(fields, decimalLen, bindings);
			}
		}
		return result;
	}

	/**
	 * * divides the product by the scale, and / first multiplies the dividend by it, so the scale
	 * is kept. % works on the scaled values. A zero divisor throws ArithmeticException.
	 */
	private static long evaluateProduct(Object[] fields, int decimalLen, Screen bindings) {
		long result = evaluateAtom(fields, decimalLen, bindings);
		while ((char) getMeta(fields)[2] == '*' || (char) getMeta(fields)[2] == '/'
				|| (char) getMeta(fields)[2] == '%') {
			if ((char) getMeta(fields)[2] == '*') {
				advanceChar(fields);
				result = (result * evaluateAtom(fields, decimalLen, bindings)) / powerOfTen(decimalLen);
			} else if ((char) getMeta(fields)[2] == '/') {
				advanceChar(fields);
				result = (result * powerOfTen(decimalLen)) / evaluateAtom(fields, decimalLen, bindings);
			} else {
				advanceChar(fields);
				result = result % evaluateAtom(fields, decimalLen, bindings);
			}
		}
		return result;
	}

	private static long evaluateAtom(Object[] fields, int decimalLen, Screen bindings) {
		char c = (char) getMeta(fields)[2];
		long result;
		// A number may start with the separator, as in ".5".
		if (c >= '0' && c <= '9' || c == separator) {
			long value = 0;
			if ((char) getMeta(fields)[2] != separator) {
				long integerPart = 0;
				do {
					integerPart = integerPart * 10 + ((char) getMeta(fields)[2] - '0');
					advanceChar(fields);
				} while ((char) getMeta(fields)[2] >= '0' && (char) getMeta(fields)[2] <= '9');
				value = integerPart * powerOfTen(decimalLen);
			}

			if ((char) getMeta(fields)[2] == separator) {
				advanceChar(fields);
				if ((char) getMeta(fields)[2] >= '0'
						&& (char) getMeta(fields)[2] <= '9') {
					long decimalPart = 0;
					int digits = 0;
					do {
						decimalPart = decimalPart * 10
								+ ((char) getMeta(fields)[2] - '0');
						advanceChar(fields);
						digits++;
					} while ((char) getMeta(fields)[2] >= '0' && (char) getMeta(fields)[2] <= '9');
					// Fraction digits are rescaled to the number of decimals. With 2 decimals,
					// "1.234" gives 100 + 234 / 10 = 123, and "1.5" gives 100 + 5 * 10 = 150.
					if ((getMeta(fields)[0] - digits) >= 0)
						decimalPart *= powerOfTen(decimalLen - digits);
					else
						decimalPart /= powerOfTen(digits - decimalLen);
					value = value + decimalPart;
				}
			}
			result = value;
		} else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '$'
				|| c == '_') {
			// pos points at the name's first character, which is one before the read position.
			int pos = getMeta(fields)[1] - 1;
			int length = 0;
			c = (char) getMeta(fields)[2];
			while (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '$'
					|| c == '_' || c >= '0' && c <= '9') {
				advanceChar(fields);
				length++;
				c = (char) getMeta(fields)[2];
			}

			String id = (String) fields[0];
			id = id.substring(pos, pos + length);
			// A name is looked up in bindings as a string and evaluated as its own expression with
			// the same decimals, so a variable may hold an expression.
			result = evaluateExpression(
					newAssignment(bindings.getString(id), getMeta(fields)[0]), bindings);
		} else if (c == '(') {
			advanceChar(fields);
			result = evaluateSum(fields, decimalLen, bindings);
			// The second advance skips the closing ')'.
			advanceChar(fields);
		} else if (c == '+') {
			advanceChar(fields);
			result = evaluateAtom(fields, decimalLen, bindings);
		} else if (c == '-') {
			advanceChar(fields);
			result = -evaluateAtom(fields, decimalLen, bindings);
		} else
			throw new IllegalStateException("Unknown token " + c);
		return result;
	}

	/**
	 * Reads the next character into meta[2], skipping spaces.
	 */
	private static void advanceChar(Object[] fields) {
		do {
			char next = ((String) fields[0]).charAt(getMeta(fields)[1]++);
			getMeta(fields)[2] = next;
		} while ((char) getMeta(fields)[2] == ' ');
	}

	/**
	 * Only 1 to 6 decimals scale; 0 or any other value gives 1, which means plain integer
	 * arithmetic.
	 */
	private static long powerOfTen(int i) {
		switch (i) {
		case (1):
			return 10;
		case (2):
			return 100;
		case (3):
			return 1000;
		case (4):
			return 10000;
		case (5):
			return 100000;
		case (6):
			return 1000000;
		default:
			return 1;
		}
	}

	// handle a command in the current screen
	static void handleCommand(Object[] dialog, Command command) {
		// Returns to the editor's screen whatever the command. OK or a list SELECT writes the
		// TextBox text into the edited element, repaints it and fires its action (label slot 0).
		// Any other command only closes the editor.
		Screen screen = (Screen) dialog[0];
		screen.show();
		if (command == okCommand || command == List.SELECT_COMMAND) {
			int type = getKind(dialog);
			Object[] model = getInnerRecord(dialog);
			Displayable displayable = (Displayable) dialog[1];
			switch (type) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				setText(model, ((TextBox) displayable).getString());
				repaint(model);
				String action = getActionLabel(getInnerRecord(dialog), 0);
				notifyCurrent(action);
				break;
			default:
				throw new ScriptException(0, "Invalid type " + type);
			}
		}
	}

	private static Object[] getInnerRecord(Object[] record) {
		return (Object[]) record[2];
	}

	static boolean isCurrent(Screen screen) {
		return activeScreen == screen;
	}

	/**
	 * Marks the whole active screen dirty inside its own begin/end pair. When called inside
	 * another pair, the area is merged and the outermost endRepaint flushes it.
	 */
	static void repaintCurrent() {
		Screen screen;
		if ((screen = activeScreen) != null && screen.initialized) {
			beginRepaint();
			try {
				extendDirtyRect(0, 0, screen.width, screen.height);
			} finally {
				endRepaint();
			}
		}
	}

	/**
	 * Events go only to an initialized active screen; the label may be null.
	 */
	private static void notifyCurrent(String event) {
		if (activeScreen != null && activeScreen.initialized)
			activeScreen.postEvent(event);
	}

	static final String lookupString(String key) {
		return currentScreen().getString(key);
	}

	static final void setVariable(String name, String value) {
		currentScreen().setVariable(name, value);
	}

	static final Object getVariable(String name) {
		return currentScreen().getVariable(name);
	}

	static void flushRepaints() {
		canvas.serviceRepaints();
	}

	/**
	 * Shows a pending error after a one-second pause, then clears it; returns true if there was an
	 * error. Any failure while showing it is swallowed, and in that case the error stays pending
	 * for the next call.
	 */
	static boolean processPending() {
		if (pendingError != null) {
			try {
				Thread.sleep(1000);
				showError(pendingError);
				pendingError = null;
			} catch (InterruptedException ie) {

			} catch (Exception e) {
			} catch (Throwable t) {
			}
			return true;
		}
		return false;
	}

	// mark the area of a node dirty, in screen coordinates
	static final void markDirty(Object[] node) {
		// Starts from the node's own box and climbs to the screen. Each scrolling container
		// subtracts its scroll offset, and an ancestor of kind 8213 (0x2000 | 21) replaces the
		// size with its own. The result is merged into the dirty rectangle.
		int dirtyRectX = getMeta(node)[1]; // x
		int dirtyRectY = getMeta(node)[2]; // y
		int dirtyRectWidth = getMeta(node)[3]; // w
		int dirtyRectHeight = getMeta(node)[4]; // h

		// traverse the hierarchy up to the screen
		while (node != null) {
			switch (getKind(node)) {
			case 1:
			case 8201:
			case 8202:
				node = null;
				continue;
			case 8208: {
				Margin m = (Margin) node[4];
				dirtyRectX -= m.offsetX;
				dirtyRectY -= m.offsetY;
				break;
			}
			case 8213:
				dirtyRectWidth = getMeta(node)[3];
				dirtyRectHeight = getMeta(node)[4];
				break;
			default:
				break;
			}
			node = getParent(node);
		}

		extendDirtyRect(dirtyRectX, dirtyRectY, dirtyRectWidth, dirtyRectHeight);
	}

	static final void extendDirtyRect(int x, int y, int w, int h) {
		// Union example: a dirty area (10,10)-(50,30) extended by the rectangle at 40,20 of size
		// 30x30 becomes (10,10)-(70,50).
		int x2 = x + w, y2 = y + h;
		synchronized (dirtyLock) {
			if (dirtyMinX > x)
				dirtyMinX = x;
			if (dirtyMinY > y)
				dirtyMinY = y;
			if (dirtyMaxX < x2)
				dirtyMaxX = x2;
			if (dirtyMaxY < y2)
				dirtyMaxY = y2;
		}
	}

	// begin a repaint
	static void beginRepaint() {
		// Only the outermost begin clears the dirty rectangle, so nested calls add to one shared
		// area.
		synchronized (dirtyLock) {
			if (++repaintDepth == 1) {
				dirtyMinX = Integer.MAX_VALUE;
				dirtyMinY = Integer.MAX_VALUE;
				dirtyMaxX = Integer.MIN_VALUE;
				dirtyMaxY = Integer.MIN_VALUE;
			}
		}
	}

	// end a repaint
	static void endRepaint() {

		// Only the outermost end repaints, and only when something was marked; the repaint call is
		// made outside dirtyLock. The partial-repaint property (default "true") chooses a region
		// repaint over a full one. The instanceof branch sends both kinds of repaint through the
		// canvas's own methods.
		int nx = 0, ny = 0, nw = 0, nh = 0;
		boolean repaint = false;
		synchronized (dirtyLock) {
			if (--repaintDepth == 0) {
				if (dirtyMinX != Integer.MAX_VALUE
						|| dirtyMinY != Integer.MAX_VALUE
						|| dirtyMaxX != Integer.MIN_VALUE
						|| dirtyMaxY != Integer.MIN_VALUE) {
					nx = dirtyMinX;
					ny = dirtyMinY;
					nw = dirtyMaxX - dirtyMinX;
					nh = dirtyMaxY - dirtyMinY;
					repaint = true;
				}
			}
		}

		if (repaint) {
			final boolean partial = "true".equals(getProperty(
					"partial-repaint", "true"));
			if (canvas instanceof at) {
				at prc = (at) canvas;
				if (partial) {
					prc.repaintRegion(nx, ny, nw, nh);
				} else {
					prc.repaintFull();
				}
			} else {
				if (partial) {
					canvas.repaint(nx, ny, nw, nh);
				} else {
					canvas.repaint();
				}
			}
		}
	}

	/**
	 * Returns the cached canvas; otherwise tries the two specialised canvases in platform order
	 * and falls back to a PlainCanvas. A successful attempt drops any plain canvas.
	 */
	static Canvas getCanvas() {
		if (frontCanvas != null)
			return frontCanvas;
		if (isNokia) {
			if (tryNokiaCanvas() || tryMidp2Canvas())
				return frontCanvas;
		} else {
			if (tryMidp2Canvas() || tryNokiaCanvas())
				return frontCanvas;
		}
		return getPlainCanvas();
	}

	private static boolean tryMidp2Canvas() {
		try {
			String profiles;
			// A missing profiles property counts as MIDP-1.0, which skips this canvas.
			if ((profiles = System.getProperty("microedition.profiles")) == null) {
				profiles = "MIDP-1.0";
			}
			if (profiles.indexOf("MIDP-2") == -1)
				return false;
			// The class is loaded by name. Any failure, including a missing class, returns false
			// so the next option is tried.
			frontCanvas = (Canvas) Class
					.forName("com.jalnenix.markup.at").newInstance();
			plainCanvas = null;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean tryNokiaCanvas() {
		try {
			// The device class must exist before the vendor canvas is loaded; an exception returns
			// false.
			Class
			.forName("com.nokia.mid.ui.FullCanvas");
			frontCanvas = (Canvas) Class.forName("NokiaUiCanvas")
			.newInstance();
			plainCanvas = null;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Creates the fallback canvas once, and clears frontCanvas so that only one of the two is set.
	 */
	static Canvas getPlainCanvas() {
		if (plainCanvas != null)
			return plainCanvas;
		plainCanvas = new PlainCanvas();
		frontCanvas = null;
		return plainCanvas;
	}

	// parse a jalnenix element
	static void parseElement(Screen screen, Object[] element) {
		// Loads a parsed document into the screen. An "ngui" root builds the UI: its children are
		// parsed, and the first resulting element (or an empty vertical container) is wrapped in a
		// scrolling root of kind 8208. The screen is initialized with the collected variables,
		// commands and actions, and a kind-1 holder above the root lets parent walks find the
		// screen. A "data" root fills an existing form; anything else throws.
		String tag;

		if ("ngui".equals(tag = (String) element[2])) {
			Vector elements = new Vector();
			Hashtable variables = new Hashtable();
			Vector commands = new Vector();
			Hashtable actions = new Hashtable();
			parseElements(screen, element, variables, commands, actions, elements,
					true);
			if (elements.size() == 0)
				elements.addElement(createContainer(true));

			boolean showScrollbar = getBoolAttribute(element, "sb", false);
			Object[] content = (Object[]) elements.elementAt(0);
			Object[] root;
			setKind(root = newStoreArray(6, 5), 8208);
			getMeta(root)[5] = -1;
			root[4] = new Margin(root, content, showScrollbar);
			screen.root = root;
			screen.initialize(variables, commands, actions, getBoolAttribute(element, "full", true));
			// screen holder at the top of the tree
			Object[] holder;
			setKind(holder = newStoreArray(1, 1), 1);
			holder[0] = screen;
			root[0] = holder;
			Object[] selected;
			// "sel" names the element to focus first; it must be focusable, or findDefaultFocus
			// throws. Without it, the root tries to focus its first focusable element.
			if ((selected = findDefaultFocus(getAttribute(element, "sel"), screen)) != null) {
				updateState(selected, null);
			} else {
				tryFocus(root, true, false);
			}

			// r="t" marks the screen finished and shows the top screen at once.
			if ("t".equals(getAttribute(element, "r"))) {
				screen.finished = true;
				refreshTop();
			}
		} else if ("data".equals(tag)) {
			loadData(screen, element);
		} else
			throw new ScriptException(4, "Unknown element " + tag);
	}

    /**
     * Applies a data document. The form named by "form" is loaded first, unless the screen is
     * already initialized. A "c" child registers an action. Other children act on the variable
     * named by their "n": "v" sets its text, "init" rebuilds its children along with their
     * actions, and "l" replaces list items. Children naming no known variable are ignored, and
     * variables that are attached to a tree are invalidated afterwards.
     */
    private static void loadData(Screen screen, Object[] element) {
        // The form is loaded unless the screen has already been initialised
        if (screen == null || !screen.initialized) {
            String form;
            if ((form = CanvasRenderer.getAttribute(element, "form")) == null) {
                throw new ScriptException(1, "No form for loading data.");
            }
            CanvasRenderer.loadXmlResource(form, false, screen);
            CanvasRenderer.currentForm = form;
        }
        final Hashtable variables = screen.variables;
        for (int n = CanvasRenderer.childCount(element), i = 0; i < n; i++) {
            final Object[] child = CanvasRenderer.getChildNode(element, i);
            Object[] variable;
            final String tagName = (String) child[2];
            final String name = CanvasRenderer.getAttribute(child, "n");
            if ("c".equals(tagName)) {
                CanvasRenderer.registerAction(name, screen.actions, child);
            } else if ((variable = (Object[]) variables.get(CanvasRenderer.getAttribute(child, "n"))) != null) {
                if ("v".equals(tagName)) {
                    CanvasRenderer.setText(variable, (String) child[3]);
                } else if ("init".equals(tagName)) {
                    final Hashtable actions = new Hashtable();
                    final Vector children = new Vector();
                    // Children of an init are parsed vertically only when the target is a group of
                    // kind 8209.
                    parseElements(screen, child, variables, null, actions, children, CanvasRenderer.getKind(variable) == 8209);
                    CanvasRenderer.setChildren(variable, children);
                    final Enumeration keys;
                    if ((keys = actions.keys()).hasMoreElements()) {
                        do {
                            final String key = (String) keys.nextElement();
                            // Unnamed actions are appended one by one; a named one replaces the
                            // screen's entry for that name.
                            if ("".equals(key)) {
                                final Vector unnamedActions;
                                final int size = (unnamedActions = (Vector) actions.get(key)).size();
                                for (int j = 0; j < size; ++j) {
                                    CanvasRenderer.registerAction("", screen.actions,
                                            (Object[]) unnamedActions.elementAt(j));
                                }
                            } else {
                                screen.actions.put(key, actions.get(key));
                            }
                        } while (keys.hasMoreElements());
                    }
                    // A size change invalidates the tree so the new children get laid out.
                    if (CanvasRenderer.updateLayout(variable)) {
                        CanvasRenderer.invalidate(variable, false);
                    }
                } else {
                    if (!"l".equals(tagName)) {
                        throw new ScriptException(4, new StringBuffer().append("Unknown element ").append(tagName).toString());
                    }
                    CanvasRenderer.replaceItems(variable, child);
                }
                if (CanvasRenderer.getParent(variable) != null) {
                    CanvasRenderer.invalidate(variable);
                }
            }
        }
    }

    static void parseElements(Screen screen, Object[] parent, Hashtable variables, Vector commands,
            Hashtable actions, Vector elements, boolean vertical) {
        /*
         * soft key commands are collected in commands, other parsed elements in elements
         */
        for (int n = CanvasRenderer.childCount(parent), i = 0; i < n; i++) {
            // Dispatches each child by tag. Definitions (va, list, c, bu, style, border, fontdef)
            // update tables or the collected variables, commands and actions. "inc" parses an
            // included document in place, and "nui" and "anim" are skipped. Anything else becomes
            // an element through parseElement and is appended to elements.
            final Object[] child = CanvasRenderer.getChildNode(parent, i);
            final String tagName = (String) child[2];
            if ("va".equals(tagName)) {
                // A value area is registered in variables by createTagElement and returns null, so
                // it adds no element.
                CanvasRenderer.createTagElement(child, 15, 0, null, variables);
            } else if ("list".equals(tagName)) {
                Object[] list;
                CanvasRenderer.replaceItems(list = CanvasRenderer.createList(0), child);
                variables.put(CanvasRenderer.getAttribute(child, "n"), list);
            } else if ("c".equals(tagName)) {
                CanvasRenderer.registerAction(CanvasRenderer.getAttributeOr(
                        child, "n", ""), actions, child);
            } else if ("bu".equals(tagName)) {
                final String label = CanvasRenderer.getAttribute(child, "l");
                final String type = CanvasRenderer.getAttribute(child, "t");
                int commandType;
                if (type != null) {
                    switch (type.charAt(0)) {
                    case 'o': {
                        commandType = Command.OK;
                        break;
                    }
                    case 'c': {
                        commandType = Command.CANCEL;
                        break;
                    }
                    case 's': {
                        commandType = Command.STOP;
                        break;
                    }
                    case 'i': {
                        commandType = Command.ITEM;
                        break;
                    }
                    case 'b': {
                        commandType = Command.BACK;
                        break;
                    }
                    case 'e': {
                        commandType = Command.EXIT;
                        break;
                    }
                    case 'h': {
                        commandType = Command.HELP;
                        break;
                    }
                    default: {
                        commandType = Command.SCREEN;
                        break;
                    }
                    }
                } else {
                    commandType = Command.SCREEN;
                }
                // commands holds pairs: the Command, then its "oe" action name. The priority is
                // the vector size plus one at that moment, so successive buttons get 1, 3, 5 and
                // so on.
                commands.addElement(new Command(label, commandType, commands.size() + 1));
                commands.addElement(CanvasRenderer.getAttribute(child, "oe"));
            } else if ("style".equals(tagName)) {
                final int styleNumber = CanvasRenderer.getIntAttribute(child, "num", 0);
                if (CanvasRenderer.hasAttribute(child, "cgArr")) {
                    CanvasRenderer.icons[styleNumber] = ImageUtil.loadImage(CanvasRenderer
                            .getAttribute(child, "cgArr"));
                }
                // Colours are hex without a prefix; a missing or invalid value gives 0.
                final int color = CanvasRenderer.getIntAttribute(child, "colU", 0, 16);
                final int selectedColor = CanvasRenderer.getIntAttribute(child, "colS", 0, 16);
                CanvasRenderer.colors[styleNumber] = color;
                CanvasRenderer.focusedColors[styleNumber] = selectedColor;
            } else if ("border".equals(tagName)) {
                final Image selectedImage = CanvasRenderer.hasAttribute(child, "imS") ? ImageUtil.loadImage(CanvasRenderer
                        .getAttribute(child, "imS")) : null;
                final Image unselectedImage = CanvasRenderer.hasAttribute(child, "imU") ? ImageUtil.loadImage(CanvasRenderer
                        .getAttribute(child, "imU")) : null;
                final int borderNumber = CanvasRenderer.getIntAttribute(child, "num", 0);
                final String sizesText = CanvasRenderer.getAttribute(child, "wh");
                final String altSizesText = CanvasRenderer.getAttribute(child, "whA");
                final boolean imageCenter = "p".equals(CanvasRenderer.getAttribute(child, "t"));
                // Unselected outer and inner colours default to -1 (no fill); the selected ones
                // default to 0.
                final int outerColor = CanvasRenderer.getIntAttribute(child, "colOU", -1, 16);
                final int selectedOuterColor = CanvasRenderer.getIntAttribute(child, "colOS", 0, 16);
                final int innerColor = CanvasRenderer.getIntAttribute(child, "colIU", -1, 16);
                final int selectedInnerColor = CanvasRenderer.getIntAttribute(child, "colIS", 0, 16);
                // An inner colour replaces the image centre, so no centre is cut when one is
                // given.
                boolean withCenter = imageCenter;
                if (innerColor != -1) {
                    withCenter = false;
                }
                int[] splitSizes;
                // "wh" gives the content insets. When "whA" is present, it is used instead to cut
                // the images and is kept as borderImageSizes.
                final int[] sizes = splitSizes = CanvasRenderer.parseIntList(sizesText, 12, -1);
                int[] altSizes = null;
                if (altSizesText != null) {
                    splitSizes = (altSizes = CanvasRenderer.parseIntList(altSizesText, 12, -1));
                }
                CanvasRenderer.borderImagesUp[borderNumber] = CanvasRenderer.splitBorders(unselectedImage, splitSizes, withCenter);
                // Without a distinct selected image, the unselected parts are shared.
                CanvasRenderer.borderImagesDown[borderNumber] = ((selectedImage != null && selectedImage != unselectedImage) ? CanvasRenderer
                        .splitBorders(selectedImage, splitSizes, withCenter) : CanvasRenderer.borderImagesUp[borderNumber]);
                CanvasRenderer.borderSizes[borderNumber] = sizes;
                CanvasRenderer.borderImageSizes[borderNumber] = altSizes;
                CanvasRenderer.outerColorsUp[borderNumber] = outerColor;
                CanvasRenderer.outerColorsDown[borderNumber] = selectedOuterColor;
                CanvasRenderer.innerColorsUp[borderNumber] = innerColor;
                CanvasRenderer.innerColorsDown[borderNumber] = selectedInnerColor;
            } else if ("fontdef".equals(tagName)) {
                final String src = CanvasRenderer.getAttributeOr(child, "src", "");
                final int fontNumber = CanvasRenderer.getIntAttribute(child, "num", 0);
                // A src without '/' is a font letter spec for parseFont. With a path, it names a
                // bitmap font read from src + ".png" and src + ".cfg".
                if (src.indexOf("/") == -1) {
                    CanvasRenderer.fonts[fontNumber] = CanvasRenderer.parseFont(CanvasRenderer
                            .getAttributeOr(child, "src", ""));
                } else {
                    final Image fontImage = CanvasRenderer.hasAttribute(child, "src") ? ImageUtil.loadImage(CanvasRenderer
                            .getAttribute(child, "src")
                            + ".png")
                            : null;
                    final int color = CanvasRenderer.getIntAttribute(child, "color", 0xFFFFFF, 16);
                    final byte[] fontConfig = CanvasRenderer.hasAttribute(child, "src") ? CanvasRenderer
                            .readResource(CanvasRenderer.getAttribute(child, "src")
                                    + ".cfg", false) : null;
                    CanvasRenderer.fonts[fontNumber] = FontFactory.create(fontImage, fontConfig, color);
                }
            } else if (!"nui".equals(tagName) && !"anim".equals(tagName)) {
                if ("inc".equals(tagName)) {
                    CanvasRenderer.parseElements(screen, loadInclude(child), variables, commands,
                            actions, elements, vertical);
                } else {
                    final Object[] element;
                    if ((element = CanvasRenderer.parseElement(screen, child, variables, actions, true)) != null) {
                        elements.addElement(element);
                    }
                }
            }
        }
    }

    /**
     * "sfb" gives three comma-separated values (each at most 63) for style, font and border.
     * Without it, "num" is repeated three times, so num="5" packs to 5 | 5<<6 | 5<<12 = 20805.
     * With neither attribute, all fields are 0.
     */
    private static int parseStyleFlags(final Object[] element) {
        String styleSpec;
        if ((styleSpec = CanvasRenderer.getAttribute(element, "sfb")) == null && (styleSpec = CanvasRenderer.getAttribute(element, "num")) != null && !"".equals(styleSpec)) {
            final StringBuffer sb = new StringBuffer(styleSpec);
            sb.append(",").append(styleSpec).append(",").append(styleSpec);
            styleSpec = sb.toString();
        }
        final int[] indexes;
        return CanvasRenderer.packIndex((indexes = CanvasRenderer.parseIntList(styleSpec, 3, 63))[0], indexes[1], indexes[2]);
    }

    private static Object[] parseElement(Screen screen, final Object[] node, final Hashtable variables,
            final Hashtable actions, boolean vertical) {
        // Builds one element from a DOM node. Returns null for tags that only configure something
        // (scrollbar, c), for an empty space, and for containers kept aside.
        final String tagName = (String) node[2];
        final String name = CanvasRenderer.getAttribute(node, "n");
        final int styleFlags = CanvasRenderer.parseStyleFlags(node);
        // container tags are identified by their position in tagNames
        int index = -1;
        if (tagName != null && tagName.length() != 0) {
            for (int i = 0; i < CanvasRenderer.tagNames.length; i++) {
                if (tagName.equals(CanvasRenderer.tagNames[i])) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            final Vector v = new Vector();
            // hbox (18) and vbox (17) set the orientation for their subtree; fill elements use it
            // to choose kind 20 or 21.
            if (index == 18 || index == 17) {
                vertical = (index == 17);
            }
            for (int n = CanvasRenderer.childCount(node), i = 0; i < n; ++i) {
                final Object[] child;
                if ((child = CanvasRenderer.parseElement(screen, CanvasRenderer.getChildNode(
                        node, i), variables, actions, vertical)) != null) {
                    v.addElement(child);
                }
            }
            // The children are built first, so createTagElement receives them ready.
            final Object[] container = CanvasRenderer.createTagElement(node, index, styleFlags, v, variables);
            final String containerName;
            // A named container is stored, unless createTagElement kept it aside and returned
            // null.
            if ((containerName = CanvasRenderer.getAttribute(node, "n")) != null && container != null) {
                variables.put(containerName, container);
            }
            return container;
        }
        if ("scrollbar".equals(tagName)) {
            final boolean verticalBar = "v".equals(CanvasRenderer.getAttributeOr(node, "dir", "v"));
            final int space = CanvasRenderer.getIntAttribute(node, "space", 0);
            final String cursor = CanvasRenderer.getAttribute(node, "cursor");
            // One scrollbar is shared: the first tag creates it, and later tags reconfigure it.
            if (CanvasRenderer.scrollbar == null) {
                CanvasRenderer.scrollbar = new Scrollbar(styleFlags, space, verticalBar, cursor);
            } else {
                CanvasRenderer.scrollbar.configure(styleFlags, space, verticalBar, cursor);
            }
            return null;
        }
        if ("space".equals(tagName)) {
            return CanvasRenderer.createBox(CanvasRenderer.getIntAttribute(node, "w", 0),
                    CanvasRenderer.getIntAttribute(node, "h", 0));
        }
        if (!"ib".equals(tagName) && !"im".equals(tagName) && !"il".equals(tagName)) {
            if ("cg".equals(tagName)) {
                CanvasRenderer.getAttribute(node, "oe");
                final Object[] list;
                CanvasRenderer.replaceItems(list = CanvasRenderer.createList(styleFlags), node);
                variables.put(name, list);
                return list;
            }
            if ("cgs".equals(tagName)) {
                final String focusableAttr = CanvasRenderer.getAttributeOr(node, "f", "t");
                final String fireAction = CanvasRenderer.getAttribute(node, "oe");
                final Object[] choices;
                // Choice widget (kind 15): focusable unless f="f", fire action from "oe", and
                // items copied from the node's children.
                CanvasRenderer.setKind(choices = CanvasRenderer.newStoreArray(7, 5), 15);
                CanvasRenderer.setFlags(choices, styleFlags);
                CanvasRenderer.getMeta(choices)[5] = -1;
                CanvasRenderer.setFocusFlag(choices, CanvasRenderer.parseFlag(focusableAttr, true));
                CanvasRenderer.setActionLabel(choices, 0, fireAction);
                CanvasRenderer.replaceItems(choices, node);
                variables.put(name, choices);
                return choices;
            }
            if ("navi".equals(tagName)) {
                final String fireAction = CanvasRenderer.getAttribute(node, "oe");
                final Object[] navigation;
                // Navigation element (kind 19): it has only a fire action, which is sent when
                // focus reaches it.
                CanvasRenderer.setKind(navigation = CanvasRenderer.newStoreArray(6, 4), 19);
                CanvasRenderer.getMeta(navigation)[5] = -1;
                CanvasRenderer.setActionLabel(navigation, 0, fireAction);
                return navigation;
            }
            if ("fill".equals(tagName)) {
                return CanvasRenderer.createContainer(vertical);
            }
            if ("text".equals(tagName)) {
                return CanvasRenderer.buildTextLayout(node, variables);
            }
            if ("video".equals(tagName)) {
                // The video element is also stored in ScriptException.videoElement.
                ScriptException.runVideoCommand(null, null);
                final Object[] video;
                CanvasRenderer.setKind(video = CanvasRenderer.newStoreArray(6, 3), 25);
                CanvasRenderer.getMeta(video)[5] = -1;
                return ScriptException.videoElement = video;
            }
            if ("c".equals(tagName)) {
                CanvasRenderer.registerAction(CanvasRenderer.getAttributeOr(node, "n", ""), actions, node);
                return null;
            }
            // text input: maximum length and input kind
            int maxLength = -1;
            int kind = 0;
            // "st" is static text (kind 14) with no length limit, and "tf" alone is free text
            // (kind 3, 4000). "tf" followed by u, p, d, t, e, n or s selects url, password,
            // decimal, phone, email, numeric or numeric password, each with 1000. "ma" overrides
            // the maximum.
            if ("st".equals(tagName)) {
                kind = 14;
            } else {
                if (!tagName.startsWith("tf")) {
                    throw new ScriptException(1, new StringBuffer().append("Unknown element ").append(tagName).toString());
                }
                if (tagName.length() == 2) {
                    maxLength = 4000;
                    kind = 3;
                } else {
                    switch (tagName.charAt(2)) {
                    case 'u': {
                        maxLength = 1000;
                        kind = 8;
                        break;
                    }
                    case 'p': {
                        maxLength = 1000;
                        kind = 6;
                        break;
                    }
                    case 'd': {
                        maxLength = 1000;
                        kind = 2;
                        break;
                    }
                    case 't': {
                        maxLength = 1000;
                        kind = 7;
                        break;
                    }
                    case 'e': {
                        maxLength = 1000;
                        kind = 4;
                        break;
                    }
                    case 'n': {
                        maxLength = 1000;
                        kind = 5;
                        break;
                    }
                    case 's': {
                        maxLength = 1000;
                        kind = 9;
                        break;
                    }
                    default: {
                        throw new ScriptException(1, new StringBuffer().append("Unknown element ").append(tagName).toString());
                    }
                    }
                }
                if (CanvasRenderer.hasAttribute(node, "ma")) {
                    maxLength = CanvasRenderer.getIntAttribute(node, "ma", 0);
                }
            }
            final boolean crop = CanvasRenderer.getBoolAttribute(node, "crop", false);
            final boolean autoScroll = CanvasRenderer.getBoolAttribute(node, "auto-scroll", false);
            // The alignment word combines parseAlign with either the crop bit (Integer.MIN_VALUE)
            // or the auto-scroll bit 0x40000000; crop wins when both are set.
            final Object[] element = CanvasRenderer.createElement(kind, styleFlags, CanvasRenderer.parseAlign(CanvasRenderer.getAttribute(node, "ah")) | (crop ? Integer.MIN_VALUE : (autoScroll ? 0x40000000 : 0)), CanvasRenderer.getAttribute(node, "l"), maxLength, CanvasRenderer.getActionLabels(node), CanvasRenderer.getAttribute(node, "f"), (String) node[3]);
            if (autoScroll) {
                final int period = CanvasRenderer.getIntAttribute(node, "period", 150);
                final int speed = CanvasRenderer.getIntAttribute(node, "speed", 4);
                final int times = CanvasRenderer.getIntAttribute(node, "nbtimes", 0);
                final String direction = CanvasRenderer.getAttributeOr(node, "sens", "both");
                // Auto-scrolling text gets a TextNode with the period, speed, repeat count and
                // direction.
                CanvasRenderer.setListener(element, new TextNode(element, period, speed, times, direction));
            }
            // Reset after createElement, so the first real layout runs.
            CanvasRenderer.getMeta(element)[3] = Integer.MIN_VALUE;
            CanvasRenderer.getMeta(element)[4] = Integer.MIN_VALUE;
            if (name != null) {
                variables.put(name, element);
                // A '*' name binds the text to the screen string of that name and registers the
                // element for updates.
                if (name.startsWith("*")) {
                    CanvasRenderer.setText(element, CanvasRenderer.currentScreen().getString(name));
                    ScriptException.addListener(name, element);
                }
            }
            return element;
        } else {
            final String source = ((String) node[3]).trim();
            final String[] actionLabels = CanvasRenderer.getActionLabels(node);
            Object[] imageElement;
            // Animated image (kind 24): len frames stacked vertically, with the speed in meta[6].
            // An Animator is attached only when there is a source.
            if ("il".equals(tagName)) {
                final int frameCount = CanvasRenderer.getIntAttribute(node, "len", 1);
                final int speed = CanvasRenderer.getIntAttribute(node, "speed", 1000);
                final Object[] animation;
                CanvasRenderer.getMeta(animation = CanvasRenderer.newStoreArray(10, 7))[3] = Integer.MIN_VALUE;
                CanvasRenderer.getMeta(animation)[4] = Integer.MIN_VALUE;
                CanvasRenderer.setKind(animation, 24);
                CanvasRenderer.getMeta(animation)[7] = frameCount;
                CanvasRenderer.getMeta(animation)[6] = speed;
                CanvasRenderer.getMeta(animation)[5] = -1;
                CanvasRenderer.setActionLabels(animation, actionLabels);
                animation[4] = source;
                animation[5] = "".equals(source) ? null : ImageUtil.loadImage(source);
                CanvasRenderer.setTargetWidth(animation, -1);
                CanvasRenderer.setTargetHeight(animation, -1);
                if (!"".equals(source)) {
                    CanvasRenderer.setListener(animation, new Animator(animation));
                }
                imageElement = animation;
            } else {
                final boolean isImage = "im".equals(tagName);
                // ratio="50%" scales by percent and is kept as the target width, while explicit w
                // and h give an exact size. For "ib" the height is doubled, because its image
                // holds two stacked states and layout shows half of it.
                if (CanvasRenderer.hasAttribute(node, "ratio")) {
                    final int ratio = CanvasRenderer.getPercentAttribute(node, "ratio", 100);
                    CanvasRenderer.setTargetWidth(imageElement = CanvasRenderer.createImageItem(actionLabels, isImage, source,
                            CanvasRenderer.loadImagePercent(source, ratio)), ratio);
                    CanvasRenderer.setTargetHeight(imageElement, -1);
                } else if (CanvasRenderer.hasAttribute(node, "w")
                        && CanvasRenderer.hasAttribute(node, "h")) {
                    final int width = CanvasRenderer.getIntAttribute(node, "w", 1);
                    final int height = CanvasRenderer.getIntAttribute(node, "h", 1) * (isImage ? 1 : 2);
                    CanvasRenderer.setTargetWidth(imageElement = CanvasRenderer.createImageItem(actionLabels, isImage, source,
                            CanvasRenderer.loadImageSized(source, width, height)), width);
                    CanvasRenderer.setTargetHeight(imageElement, height);
                } else {
                    imageElement = CanvasRenderer.createImageItem(actionLabels, isImage, source);
                }
            }
            if (name != null) {
                variables.put(name, imageElement);
            }
            return imageElement;
        }
    }

    /**
     * Appends the action node under the name s (null becomes ""), keeping the actions of one name
     * in order. The type "t" must start with "ca" or be one of the listed names; anything else,
     * including a missing type, throws.
     */
    private static void registerAction(String s, final Hashtable actions, final Object[] action) {
        if (s == null) {
            s = "";
        }
        Vector entries;
        if ((entries = (Vector) actions.get(s)) == null) {
            entries = new Vector(2);
            actions.put(s, entries);
        }
        final String type;
        if (!(type = CanvasRenderer.getAttributeOr(action, "t", "null")).startsWith("ca") && !"com".equals(type)
                && !"if".equals(type) && !"lst".equals(type) && !"mai".equals(type)
                && !"mat".equals(type) && !"pie".equals(type) && !"str".equals(type)
                && !"msm".equals(type) && !"sp".equals(type) && !"sched".equals(type)
                && !"ui".equals(type) && !"stat".equals(type) && !"mma".equals(type)
                && !"mmav".equals(type) && !"wma".equals(type) && !"m20".equals(type)) {
            throw new ScriptException(1, new StringBuffer().append("Unknown action ").append(
                CanvasRenderer.getAttribute(action, "t")).toString());
        }
        entries.addElement(action);
    }

    static Vector getEntries(final String s, final Screen screen) {
        return (Vector) screen.actions.get(s);
    }

    /**
     * Swaps the action list for a name and returns the old one; a null list only removes the
     * entry.
     */
    static Vector replaceEntries(final String s, final Vector entries, final Screen screen) {
        final Vector previous = (Vector) screen.actions.remove(s);
        if (entries != null) {
            screen.actions.put(s, entries);
        }
        return previous;
    }

    /**
     * Like replaceEntries, but registers a single action node.
     */
    static Vector takeEntries(final String s, final Object[] action, final Screen screen) {
        final Vector previous = (Vector) screen.actions.remove(s);
        if (action != null) {
            CanvasRenderer.registerAction(s, screen.actions, action);
        }
        return previous;
    }

    /**
     * Reads and parses the resource in "src", reusing the last one read. It then treats every
     * other attribute as a (target, replacement) pair applied to the whole included tree. For
     * example, title="Home" replaces the first "title" in each string.
     */
    private static Object[] loadInclude(final Object[] include) {
        final String source = CanvasRenderer.getAttribute(include, "src");
        // the last included resource is kept to avoid reading it again
        final byte[] data;
        if (source.equals(CanvasRenderer.cachedIncludeName)) {
            data = CanvasRenderer.cachedIncludeData;
        } else {
            data = CanvasRenderer.cachedIncludeData = CanvasRenderer.readResource(source, false);
            CanvasRenderer.cachedIncludeName = source;
        }
        final Object[] included = CanvasRenderer.parse(data, null);
        // src is removed first, so it is not used as a replacement itself.
        CanvasRenderer.setAttribute(include, "src", null);
        final Vector attributes;
        if ((attributes = (Vector) include[1]) != null) {
            for (int size = attributes.size() >> 1, i = 0; i < size; ++i) {
                CanvasRenderer.replaceInText(included, (String) attributes.elementAt(i << 1),
                        (String) attributes.elementAt((i << 1) + 1));
            }
        }
        return included;
    }

    /**
     * Replaces the first occurrence of target in each attribute value, in the node text and in
     * each child's trailing text, then recurses into the children.
     */
    static void replaceInText(final Object[] element, final String target, final String replacement) {
        final Vector attributes;
        if ((attributes = (Vector) element[1]) != null) {
            for (int size = attributes.size() >> 1, i = 0; i < size; ++i) {
                attributes.setElementAt(CanvasRenderer.replaceFirst((String) attributes.elementAt((i << 1) + 1), target,
                            replacement), (i << 1) + 1);
            }
        }
        CanvasRenderer.setNodeText(element, CanvasRenderer.replaceFirst((String) (element[3]), target, replacement));
        for (int n = CanvasRenderer.childCount(element), i = 0; i < n; ++i) {
            CanvasRenderer.setChildText(element, i, CanvasRenderer.replaceFirst(CanvasRenderer.getChildText(element, i), target, replacement));
            CanvasRenderer.replaceInText(CanvasRenderer.getChildNode(element, i), target, replacement);
        }
    }

    /**
     * Only the first occurrence is replaced; text without target is returned as it is.
     */
    private static String replaceFirst(final String text, final String target, final String replacement) {
        final int index;
        if ((index = text.indexOf(target)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString();
    }

    /**
     * Builds a text block (kind 18). Slot 4 holds the runs, starting with a sentinel and an empty
     * run in the base style; slot 3 holds the wrapped segments; meta[6] and meta[7] hold the
     * alignments. Runs then follow document order: the node's text, each formatting child's
     * content, and the text after each child.
     */
    private static Object[] buildTextLayout(final Object[] node, final Hashtable variables) {
        final int styleFlags = CanvasRenderer.parseStyleFlags(node);
        final String horizontalAlign = CanvasRenderer.getAttribute(node, "ah");
        final String verticalAlign = CanvasRenderer.getAttribute(node, "av");
        final Object[] layout;
        CanvasRenderer.setKind(layout = CanvasRenderer.newStoreArray(9, 6), 18);
        CanvasRenderer.getMeta(layout)[5] = -1;
        CanvasRenderer.setFlags(layout, styleFlags);
        CanvasRenderer.getMeta(layout)[6] = CanvasRenderer.parseAlign(horizontalAlign);
        CanvasRenderer.getMeta(layout)[7] = CanvasRenderer.parseAlign(verticalAlign);
        CanvasRenderer.getMeta(layout)[5] = -1;
        layout[4] = new Vector();
        layout[3] = new Vector();
        ((Vector) layout[4]).addElement(CanvasRenderer.newTextRun(null, -1, null));
        ((Vector) layout[4]).addElement(CanvasRenderer.newTextRun(CanvasRenderer.fonts[CanvasRenderer.unpackMid(styleFlags)],
                CanvasRenderer.colors[styleFlags & 0x3F], ""));
        CanvasRenderer.getMeta(layout)[3] = Integer.MIN_VALUE;
        CanvasRenderer.getMeta(layout)[4] = Integer.MIN_VALUE;
        final TextFont textFont = CanvasRenderer.fonts[CanvasRenderer.unpackMid(styleFlags)];
        final int color = CanvasRenderer.colors[styleFlags & 0x3F];
        if (CanvasRenderer.hasAttribute(node, "n")) {
            variables.put(CanvasRenderer.getAttribute(node, "n"), layout);
        }
        final String text;
        if (!"".equals(text = (String) (node[3]))) {
            CanvasRenderer.addTextItem(layout, textFont, color, text);
        }
        for (int n = CanvasRenderer.childCount(node), i = 0; i < n; ++i) {
            CanvasRenderer.applyFormatTag(layout, CanvasRenderer.getChildNode(node, i), textFont, color);
            final String childText;
            if (!"".equals(childText = CanvasRenderer.getChildText(node, i))) {
                CanvasRenderer.addTextItem(layout, textFont, color, childText);
            }
        }
        return layout;
    }

// Core of the midc client: startup, screen stack, popups and XML element helpers.

    private static void applyFormatTag(Object[] item, Object[] elem, TextFont font, int color) {
        String tag = (String) elem[2];
        if ("font".equals(tag)) {
            String face = getAttributeOr(elem, "t", "");
            font = parseFont(face);
            String clr = getAttribute(elem, "c");
            if (clr != null) {
                color = Integer.parseInt(clr, 16);
            }
        }
        else if ("br".equals(tag)) {
            addTextItem(item, font, color, "\n");
        }
        else if ("b".equals(tag)) {
            if (!font.isFixedStyle()) {
                font = withStyleFlag(font, Font.STYLE_BOLD);
            }
        }
        else if ("i".equals(tag)) {
            if (!font.isFixedStyle()) {
                font = withStyleFlag(font, Font.STYLE_ITALIC);
            }
        }
        else if ("u".equals(tag)) {
            if (!font.isFixedStyle()) {
                font = withStyleFlag(font, Font.STYLE_UNDERLINED);
            }
        }
        else {
            throw new ScriptException(4,
                    "Unknown element " + tag);
        }

        String str = (String) elem[3];
        if (!"".equals(str)) {
            addTextItem(item, font, color, str);
        }

        int num = childCount(elem);
        for (int i = 0; i < num; ++i) {
            applyFormatTag(item, getChildNode(elem, i), font,
                    color);
            str = getChildText(elem, i);
            if (!"".equals(str)) {
                addTextItem(item, font, color, str);
            }
        }
    }

    /**
     * Same face and size, with one more style bit.
     */
    private static TextFont withStyleFlag(TextFont font, int style) {
        return FontFactory.create(
                font.getFace(),
                font.getStyle() | style,
                font.getSize());
    }

    /**
     * null gives the fallback; otherwise only "t" is true.
     */
    private static boolean parseFlag(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        return "t".equals(value);
    }

    /**
     * Pops every screen, shuts down the services, creates and deletes a temporary record store,
     * and destroys the MIDlet. midlet is cleared first, so a second call repeats only the cleanup
     * and does not notify again.
     */
    public static void exit() {
        while (contextStack != null && contextStack.size() != 0) {
            popScreen();
        }
        ScriptException.shutdown();
        try {
            // The temporary store is opened with create set and then deleted; any failure is
            // ignored.
            RecordStore.openRecordStore("t-temp", true).closeRecordStore();
            RecordStore.deleteRecordStore("t-temp");
        } catch (Exception e) {
        }
        MIDlet current = midlet;
        midlet = null;
        if (current != null) {
            current.notifyDestroyed();
        }
    }

    static Object[] parseXml(String source) {
        return parseXmlSource(source);
    }

    /** Parses the UTF-8 bytes of an XML string. */
    static Object[] parseXmlSource(String source) {
        try {
            return parseXml(source.getBytes("UTF-8"), null);
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(1, e);
        }
    }

    /**
     * Shows a splash and advances its progress through initialization. The order matters:
     * properties come before the canvas and base settings, and the locks and tables come before
     * the worker starts. Store and services are set up before the style, waiting-screen and
     * optional softbar documents, and url0 is opened last. A second call for the same MIDlet only
     * shows the splash again. Errors end initialization and are shown on an error screen.
     */
    public static void start(MIDlet app) {
        SplashCanvas splash = new SplashCanvas();
        Display.getDisplay(app).setCurrent(splash);
        splash.advance(0);
        splash.advance(4);
        if (midlet == app) {
            return;
        }
        contextStack = new Stack();
        properties = new Hashtable();
        midlet = app;
        loadProperties(readResource("/midc.properties.txt", true));
        splash.advance(2);
        ScriptException.settings.put("base", getProperty("base", ""));
        ScriptException.settings.put("contentgetpath", getProperty("contentgetpath", ""));
        canvas = getCanvas();
        splash.advance(1);
        // The locks must exist before any layout or repaint runs.
        dirtyLock = new Object();
        lock = new Object();
        new Object();
        splash.advance(1);
        try {
            initDefaults();
            ScriptException.prepare();
            initCaches();
            // 256 ints allow 64 nested clips.
            clipStack = new int[256];
            initUtf8Table();
            separator = '.';
            splash.advance(4);
            if (WorkerThread.instance == null) {
                WorkerThread.instance = new WorkerThread();
            }
            (worker = WorkerThread.instance).start();
            splash.advance(2);
            splash.advance(51);
            try {
                ScriptException.initStore();
                ScriptException.initServices();
            } catch (Exception e) {
                throw new ScriptException(4, "Error initing", e);
            }
            splash.advance(5);
            Screen styles = new Screen();
            loadXmlResource("/midc.style.xml", false, styles);
            splash.advance(15);
            loadXmlResource("/midc.waiting-screen.xml", false, styles);
            splash.advance(5);
            String softbarDef = getProperty("sbdef");
            if (softbarDef != null) {
                loadXmlResource(softbarDef, false, styles);
            }
            splash.advance(2);
            String duration = getProperty("scroll-duration");
            if (duration != null) {
                try {
                    Margin.duration = Integer.parseInt(duration);
                } catch (Exception e) {
                }
            }
            splash.advance(7);
            getProperty("url0");
            splash.advance(1);
            ScriptException.openUrl(getProperty("url0"));
        } catch (ScriptException ex) {
            showError(ex);
        } catch (Throwable t) {
            showError(new ScriptException(0, t));
        }
    }

    static byte[] readFully(InputStream stream) {
        return readFully(stream, 1024, null, null);
    }

    /**
     * Copies the stream in 256-byte chunks into a buffer of initialSize. Any failure becomes an IO
     * ScriptException (code 2) unless it already is a ScriptException. The stream is not closed
     * here.
     */
    static byte[] readFully(InputStream stream, int initialSize, Object owner, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize);
            byte[] chunk = new byte[256];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /** The ScriptException itself, or an IO ScriptException wrapping any other throwable. */
    static RuntimeException rethrowUnchecked(Throwable t) {
        return t instanceof ScriptException ? (ScriptException) t : new ScriptException(2, t);
    }

    /**
     * The close helpers ignore null and IOException.
     */
    static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (IOException e) {
        }
    }

    /**
     * Shows ex on an info screen. Nested ScriptExceptions are unwrapped to the innermost one, and
     * uninitialized screens are popped. A new screen loads /midc.info.xml, and its type, cause and
     * message variables are filled when they exist. Its unnamed action then runs and the screen is
     * shown. Failures while showing are ignored. The code must be 0 to 9, the size of both tables.
     */
    static void showError(ScriptException ex) {
        // Both tables are null before the first call, which this equality test detects.
        if (errorTypes == errorCauses) {
            errorTypes = new String[10];
            errorTypes[0] = "Bug";
            errorTypes[1] = "XML";
            errorTypes[2] = "IO";
            errorTypes[3] = "Action";
            errorTypes[4] = "Init";
            errorTypes[5] = "Variable";
            errorTypes[6] = "State";
            errorTypes[7] = "Record Store";
            errorTypes[8] = "Denied";
            errorTypes[9] = "File Connection";

            errorCauses = new String[10];
            errorCauses[0] = "An assertion has failed. This is a probable bug in the client. Please report this bug to Example Labs with instructions to reproduce it.";
            errorCauses[1] = "There was a problem in the XML. It might not have been well-formed or the schema might be invalid for this version of client.";
            errorCauses[2] = "Connection failed. This might be due to poor network coverage or invalid network settings.";
            errorCauses[3] = "Execution of an action failed. This might be due to invalid or missing action parameters.";
            errorCauses[4] = "Initialization has failed. This might be due to one a failing module or invalid XML in settings file.";
            errorCauses[5] = "An attempted use of a variable didn't succeed. This might be due to the variable not being found or being of invalid type.";
            errorCauses[6] = "The program is in invalid state. This might be caused by trying to open a file that has been deleted.";
            errorCauses[7] = "Record Store operation failed. This might be due to insufficient amount of storage on the device.";
            errorCauses[8] = "Operation was not allowed by the user.";
            errorCauses[9] = "File Connection operation failed.";
        }

        Throwable th = ex.getThrowable();
        if (th != null && th instanceof ScriptException) {
            showError((ScriptException)th);
            return;
        }

        String errorType = errorTypes[ex.getCode()];
        String cause = errorCauses[ex.getCode()];
        String message = ex.getMessage();

        String path = "/midc.info.xml";
        try {
            Screen ctx;
            Hashtable vars;

            while (contextStack.size() > 0 && !currentScreen().initialized) {
                popScreen();
            }

            ctx = pushNewScreen();
            loadXmlResource(path, true, ctx);

            vars = currentScreen().variables;
            setEntryValue(vars, "type", errorType);
            setEntryValue(vars, "cause", cause);
            setEntryValue(vars, "message", message);

            currentScreen().runAction("");
            refreshTop();
        } catch (Exception e) {
        }
    }

    /**
     * Missing variables are skipped, so the info document may omit any of them.
     */
    private static void setEntryValue(Hashtable vars, String key, String value) {
        Object[] entry = (Object[]) vars.get(key);
        if (entry == null) {
            return;
        }
        setText(entry, value);
    }

    static void setCurrent(Object displayable) {
        Display.getDisplay(midlet).setCurrent((Displayable) displayable);
        currentDisplayable = displayable;
    }

    /** First focusable element below el, depth first from its child at index, or null. */
    static Object[] firstFocusable(Object[] el, int index) {
        if (!(el[3] instanceof Vector)) {
            return null;
        }
        for (int i = index; i < ((Vector) el[3]).size(); i++) {
            Object[] child = getChild(el, i), found;
            // only containers hold elements at [3]; a text's [3] holds its line segments
            if (isWrapped(child) && (found = firstFocusable(child, 0)) != null) {
                return found;
            }
            if (isFocusable(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Opens a popup on the screen inside one repaint pair. The popup points back to the screen,
     * and focus goes to its default element ("sel", which must lie inside it) or to its first
     * focusable element. The soft keys are then adjusted, and the popup is laid out and pushed on
     * the screen's layer stack. Other exceptions become a plain ScriptException.
     */
    static void openPopup(String popupName, String openerName, String closeAction, boolean hideSoftbar, Screen screen) {
        Object[] opener = openerName != null ? (Object[]) screen.getVariable(openerName) : null;
        Object[] popup = (Object[]) screen.getVariable(popupName);
        try {
            beginRepaint();
            Vector layers = screen.stack;
            popup[0] = screen;
            ComponentInfo info = (ComponentInfo) popup[4];
            Object[] focus = firstFocusable(popup, 0);
            String defaultName = info.defaultFocus;
            if (defaultName != null) {
                Object[] candidate = findDefaultFocus(defaultName, screen);
                if (candidate != null) {
                    // The default focus has to lie inside this popup.
                    boolean inside = false;
                    // Walks up to the nearest popup (8201); reaching the screen holder or the
                    // waiting screen first means the element is outside the popup.
                    for (Object[] node = getParent(candidate); node != null; node = getParent(node)) {
                        int type = getKind(node);
                        if (type == 1 || type == 8202) {
                            break;
                        }
                        if (type == 8201) {
                            inside = node.equals(popup);
                            break;
                        }
                    }
                    if (!inside) {
                        throw new ScriptException(1,
                                "The component named '" + defaultName
                                + "' selected by default when opening popup"
                                + " is not a subchild of the popup named '" + (String) popup[1] + "' !");
                    }
                }
                focus = candidate;
            }
            updateState(focus, null);
            // hideSoftbar hides the softbar. Otherwise a popup with its own soft1 label detaches
            // an attached softbar and swaps in its soft key labels and actions, saving the old
            // ones in info for closePopup. A popup without labels attaches the softbar.
            if (hideSoftbar) {
                info.hidesSoftbar = true;
                if (screen.eventHandler != null && screen.eventHandler.setHidden(true, screen)) {
                    invalidate(screen.eventHandler.element);
                }
            } else if (screen.eventHandler != null) {
                if (info.soft1Label != null) {
                    if (screen.eventHandler.attached) {
                        info.softbarWasAttached = true;
                        screen.eventHandler.detach(screen);
                    }
                    if (info.soft1Label != null && screen.eventHandler != null) {
                        Object[] key = (Object[]) screen.getVariable(info.soft1Name);
                        Vector actions = info.soft1Actions != null ? getEntries(info.soft1Actions, screen) : null;
                        info.savedSoft1Text = getText(key);
                        info.savedSoft1 = replaceEntries("soft1", actions, screen);
                        setText(key, info.soft1Label);
                    }
                    if (info.soft2Label != null) {
                        Object[] key = (Object[]) screen.getVariable(info.soft2Name);
                        Vector actions = info.soft2Actions != null ? getEntries(info.soft2Actions, screen) : null;
                        info.savedSoft2Text = getText(key);
                        info.savedSoft2 = replaceEntries("soft2", actions, screen);
                        setText(key, info.soft2Label);
                    }
                } else {
                    screen.eventHandler.attach(screen);
                }
                invalidate(screen.eventHandler.element);
            }
            info.opener = opener;
            info.closeAction = closeAction;
            // Layout starts at 0,0 with a 1 by 1 box.
            info.layout(popup, 0, 0, 1, 1);
            layers.addElement(popup);
            invalidate(popup);
        } catch (ScriptException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ScriptException();
        } finally {
            endRepaint();
        }
    }

    /**
     * Resolves a default focus name. null gives null, and a named element that cannot take focus
     * throws code 1.
     */
    private static Object[] findDefaultFocus(String name, Screen screen) {
        Object[] found = null;
        if (name != null) {
            Object[] component = (Object[]) screen.getVariable(name);
            if (!isFocusable(component)) {
                throw new ScriptException(1,
                        "The UI component named '" + name
                        + "' is not focusable : it can not be " + "selected by default.");
            }
            found = component;
        }
        return found;
    }

    /**
     * Closes the top popup inside one repaint pair. The popup is unlinked from the screen and
     * removed from the layers, the saved soft keys are restored, and focus goes to the new top
     * layer. The area of the closed popup is marked dirty, and so is the new top's area when that
     * top is a popup.
     */
    static void closePopup(Screen screen) {
        try {
            beginRepaint();
            Vector layers = screen.stack;
            Object[] popup = (Object[]) layers.lastElement();
            popup[0] = null;
            layers.removeElementAt(layers.size() - 1);
            Object[] top = screen.topFrame();
            int kind = getBaseKind(top);
            ComponentInfo info = (ComponentInfo) popup[4];
            if (info.hidesSoftbar) {
                if (screen.eventHandler != null && screen.eventHandler.setHidden(false, screen)) {
                    invalidate(screen.eventHandler.element);
                }
            } else if (screen.eventHandler != null) {
                if (info.soft1Label != null) {
                    if (info.soft1Label != null && screen.eventHandler != null) {
                        replaceEntries("soft1", info.savedSoft1, screen);
                        setText((Object[]) screen.getVariable(info.soft1Name), info.savedSoft1Text);
                    }
                    if (info.soft2Label != null && screen.eventHandler != null) {
                        replaceEntries("soft2", info.savedSoft2, screen);
                        setText((Object[]) screen.getVariable(info.soft2Name), info.savedSoft2Text);
                    }
                    if (info.softbarWasAttached) {
                        screen.eventHandler.attach(screen);
                    }
                }
                // In this branch the softbar stays attached only when the exposed layer is a popup
                // (base kind 9) that does not hide it.
                if (kind != 9 || ((ComponentInfo) top[4]).hidesSoftbar) {
                    screen.eventHandler.detach(screen);
                    invalidate(screen.eventHandler.element);
                }
            }
            tryFocus(top, true, true);
            if (kind == 9) {
                extendDirtyRect(getMeta(top)[1], getMeta(top)[2], getMeta(top)[3], getMeta(top)[4]);
            }
            extendDirtyRect(getMeta(popup)[1], getMeta(popup)[2], getMeta(popup)[3], getMeta(popup)[4]);
        } catch (Exception e) {
            throw new ScriptException();
        } finally {
            endRepaint();
        }
    }

    static Screen loadScreen(String resource) {
        Screen screen = pushNewScreen();
        loadXmlResource(resource, false, screen);
        return screen;
    }

    /**
     * fetchBytes returns null for a missing resource, which becomes an IO error naming the path.
     */
    static byte[] readResource(String path, boolean encrypted) {
        byte[] data = ScriptException.fetchBytes(path, encrypted, null);
        if (data == null) {
            throw new ScriptException(2, "Source: not found: " + path);
        }
        return data;
    }

    /**
     * Pushes a fresh Screen. When a screen is already active, the effect direction is set to 1 and
     * the phase to 0 first.
     */
    static Screen pushNewScreen() {
        if (activeScreen != null) {
            ScreenEffects.setDirection((byte) 1);
            ScreenEffects.setPhase((byte) 0);
        }
        Screen screen = new Screen();
        contextStack.push(screen);
        return screen;
    }

    /**
     * Pops the top screen after releasing screen resources and marks it disposed. Throws when the
     * stack is empty.
     */
    static void popScreen() {
        ScriptException.releaseScreen();
        Screen screen = (Screen) contextStack.pop();
        ScreenEffects.finish(screen);
        if (screen != null) {
            screen.disposed = true;
        }
        System.gc();
    }

    /**
     * Stack.peek throws EmptyStackException when no screen exists; invalidate and refreshTop check
     * the stack first.
     */
    static Screen currentScreen() {
        return (Screen) contextStack.peek();
    }

    static int screenCount() {
        return contextStack.size();
    }

    static void refreshTop() {
        Screen screen;
        if (!contextStack.isEmpty() && (screen = currentScreen()) != null) {
            screen.show();
        }
    }

    static MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Values from the properties file take precedence over the MIDlet's application properties.
     */
    static String getProperty(String key, String def) {
        String value = getProperty(key);
        if (value != null) {
            return value;
        }
        return def;
    }

    /**
     * A missing or non-numeric value gives def.
     */
    static int getIntProperty(String key, int def) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String getProperty(String key) {
        String value;
        // properties may be null before start; then only application properties are read.
        if (properties != null && (value = (String) properties.get(key)) != null) {
            return value;
        }
        return midlet.getAppProperty(key);
    }

    /**
     * The properties file uses ':' between key and value. If it cannot be read, the previous table
     * stays in place.
     */
    static void loadProperties(byte[] data) {
        InputStream stream = new ByteArrayInputStream(data);
        try {
            properties = new PropertiesTable(stream, ':');
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Reads, parses and applies a resource. ngui and data documents without a "cache" attribute,
     * and any document with cache="false", are removed from the cache after reading. Empty data
     * returns false.
     */
    static boolean loadXmlResource(String resource, boolean fromInternal, Screen ctx) {
        byte[] bytes;
        String name;
        Object[] elem;
        String cache;

        bytes = readResource(resource, fromInternal);
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        elem = parse(bytes, null);
        name = (String)elem[2];
        cache = getAttribute(elem, "cache");
        if ((("ngui".equals(name) || "data".equals(name)) && cache == null)
                || "false".equals(cache)) {
            ScriptException.removeCached(resource);
        }
        parseElement(ctx, elem);
        return true;
    }

    static void loadXmlBytes(byte[] data, Screen ctx) {
        parseElement(ctx, parse(data, null));
    }

    /**
     * DOM node: (child, text) pairs in slot 0, (name, value) attribute pairs in slot 1, the name
     * in slot 2 and the text in slot 3. It has no meta array.
     */
    static Object[] newTextNode(String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        Object[] node = newStoreArray(0, 4);
        node[2] = text;
        node[3] = "";
        return node;
    }

    static boolean hasAttribute(Object[] node, String name) {
        Vector attrs = (Vector)node[1];
        if (attrs != null) {
            for (int i = 0, len = attrs.size()/2; i < len; ++i) {
                if (attrs.elementAt(i << 1).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null value removes the attribute and drops the vector once it is empty. An existing name
     * is overwritten in place; a new one is appended.
     */
    static void setAttribute(Object[] node, String name, String value) {
        Vector attrs = (Vector)node[1];
        if (attrs == null) {
            node[1] = attrs = new Vector();
        }
        for (int i = 0, len = attrs.size()/2; i < len; ++i) {
            if (attrs.elementAt(i << 1).equals(name)) {
                if (value != null) {
                    attrs.setElementAt(value, (i << 1) + 1);
                }
                else {
                    attrs.removeElementAt(i << 1);
                    attrs.removeElementAt(i << 1);
                    if (attrs.size() == 0) {
                        node[1] = null;
                    }
                }
                return;
            }
        }

        if (value != null) {
            attrs.addElement(name);
            attrs.addElement(value);
        }
    }

    static String getAttribute(Object[] node, String key) {
        Vector attrs = (Vector)node[1];
        if (attrs == null) {
            return null;
        }
        for (int i = 0, len = attrs.size()/2; i < len; ++i) {
            if (attrs.elementAt(i << 1).equals(key)) {
                return (String)attrs.elementAt((i << 1) + 1);
            }
        }
        return null;
    }

    static String getAttributeOr(Object[] elem, String name, String def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        return s;
    }

    static int getIntAttribute(Object[] elem, String name, int def) {
        return getIntAttribute(elem, name, def, /*radix*/10);
    }

    private static int getIntAttribute(Object[] elem, String name, int def, int radix) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
        }
        return def;
    }

    /**
     * Only values ending in '%' count: "50%" gives 50, while "50" or "x%" give def.
     */
    static int getPercentAttribute(Object[] elem, String name, int def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        try {
            int k = s.length()-1;
            if (s.charAt(k) != '%') {
                return def;
            }
            return Integer.parseInt(s.substring(0, k));
        } catch (NumberFormatException e) {
        }
        return def;
    }

    /**
     * Hex colour with an optional '#': "#FF8800" and "FF8800" give the same value.
     */
    private static int getColorAttribute(Object[] elem, String name, int def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        try {
            if (s.charAt(0) == '#') {
                return Integer.parseInt(s.substring(1), 16);
            }
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e0) {
            return def;
        }
    }

    /**
     * Only "t" and "f" are read; other values give def.
     */
    private static boolean getBoolAttribute(Object[] elem, String name, boolean def) {
        String s = getAttribute(elem, name);
        if (s == null) {
            return def;
        }
        if ("f".equals(s)) {
            return false;
        }
        if ("t".equals(s)) {
            return true;
        }
        return def;
    }

    /**
     * Child i is at index 2i, and its trailing text at 2i + 1.
     */
    private static Object[] getChildNode(Object[] node, int index) {
        ensureChildren(node, "");
        return (Object[])((Vector)node[0]).elementAt(index << 1);
    }

    private static String getChildText(Object[] node, int index) {
        ensureChildren(node, "");
        return (String)((Vector)node[0]).elementAt((index << 1) + 1);
    }

    private static void setChildText(Object[] node, int i, String text) {
        ensureChildren(node, text);
        ((Vector)node[0]).setElementAt(text, (i << 1) + 1);
    }

    static void addChild(Object[] parent, Object[] child) {
        ensureChildren(parent, child);

        Vector vec = (Vector)parent[0];
        vec.addElement(child);
        vec.addElement("");
    }

    /**
     * Text read after the last child goes into that child's trailing text slot; before any child,
     * it goes into the node's own text.
     */
    static void appendText(Object[] elem, String value) {
        if (value == null) throw new NullPointerException("value null");
        Vector nodes = (Vector)elem[0];
        if (nodes == null) {
            String curVal = (String)elem[3];
            if (curVal == "") {
                elem[3] = value;
            }
            else {
                elem[3] = curVal + value;
            }
        }
        else {
            int num = childCount(elem);
            setChildText(elem, num-1, value);
        }
    }

/**
 * DOM element helpers, XML serialization and XML/WBXML parsing.
 * An element is an Object[] holding its children as (child, text) pairs,
 * its attributes as (name, value) pairs, its name and its text.
 */

    /** Removes the child at the given index together with its trailing text. */
    private static void removeChild(Object[] element, int idx) {
        Vector children = (Vector) element[0];
        if (children == null) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // Removing the last child drops the vector, so childCount gives 0 and new text goes into
        // the node text again.
        if (children.size() == 2) {
            element[0] = null;
        } else {
            children.removeElementAt(idx << 1);
            children.removeElementAt(idx << 1);
        }
    }

    /**
     * Get the number of children for an element
     * @param element element to look in for child
     * @return number of children for element
     */
    private static int childCount(Object[] element) {
        Vector values = (Vector) element[0];
        return values == null ? 0 : (values.size() >> 1);
    }

    /**
     * Get the text of an element
     * @param element Element to get the text of
     * @return Text of element
     */
    static String getNodeText(Object[] element) {
        return (String) element[3];
    }

    /**
     * Set the text value of a node; the value must not be null.
     */
    static void setNodeText(Object[] element, String value) {
        if (value == null) {
            throw new NullPointerException("value null");
        }
        element[3] = value;
    }

    /**
     * Convert element to a string
     * @param element element to convert to a XML string
     * @return XML String representation of dom element
     */
    private static String toXmlString(Object[] element) {
        final StringBuffer result = appendXml(element, new StringBuffer());
        return result.toString();
    }

    /**
     * Append this element as XML to the given buffer.
     * @param element Element to add as xml
     * @param result Buffer to append XML representing the element
     */
    private static StringBuffer appendXml(Object[] element, StringBuffer result) {
        result.append('<');
        final String name = (String) element[2];
        result.append(name);
        final Vector values = (Vector) element[1];
        if (values != null) {
            for (int i = 0; i < (values.size() >> 1); i++) {
                final String attributeName = (String) values.elementAt(i << 1);
                final String value = (String) values.elementAt((i << 1) + 1);
                result.append(' ');
                result.append(attributeName);
                result.append("='");
                appendEscaped(result, value);
                result.append('\'');
            }
        }
        final String text = (String) element[3];
        if ("".equals(text)
                && childCount(element) == 0) {
            result.append("/>");
            result.append('\n');
        } else {
            result.append('>');
            if (!"".equals(text)) {
                appendEscaped(result, text);
            }
            final int count = childCount(element);
            for (int i = 0; i < count; i++) {
                final Object[] childElement =
                    getChildNode(element, i);
                appendXml(childElement, result);
                final String childText = getChildText(element, i);
                if (!"".equals(childText)) {
                    appendEscaped(result, childText);
                }
            }
            result.append('<');
            result.append('/');
            result.append((String) element[2]);
            result.append(">\n");
        }
        return result;
    }

    /**
     * Append string to buffer and escape xml if necessary
     * @param result Buffer to append text to
     * @param text Text to append to buffer
     */
    private static void appendEscaped(StringBuffer result, String text) {
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            switch (ch) {
            case '<':
                result.append("&lt;");
                break;
            case '&':
                result.append("&amp;");
                break;
            case '\'':
                result.append("&apos;");
                break;
            default:
                result.append(ch);
                break;
            }
        }
    }

    /**
     * Creates the child vector of the element if it is missing; the value
     * must not be null.
     */
    private static void ensureChildren(Object[] element, Object value) {
        if (value == null) {
            throw new NullPointerException("value null");
        }
        Vector values = (Vector) element[0];
        if (values == null) {
            element[0] = new Vector();
        }
    }

    /**
     * Get the attributes of an element as (name, value) pairs
     * @return attributes, or null if the element has none
     */
    static Vector getAttributes(Object[] element) {
        return (Vector) element[1];
    }

    /**
     * Get the name of an element
     * @param element element to get the name of
     * @return Name of element
     */
    static String getNodeName(Object[] element) {
        return (String) element[2];
    }

    /**
     * Get the text content of a given element
     * @param element Element to read
     * @return Text content of element
     */
    static String getContent(Object[] element) {
        return (String) element[3];
    }

    /**
     * Return UTF-8 representation of this element
     * @param element Element to convert to bytes
     * @return UTF-8 representation of this element
     */
    static byte[] toBytes(Object[] element) {
        final String string = toXmlString(element);
        return encodeUtf8(string);
    }

    /**
     * Return UTF-8 representation of a string
     * @param string String to return as byte[]
     * @return Byte representation of string
     */
    static byte[] encodeUtf8(String string) {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final int len = string.length();
        for (int i = 0; i < len; ) {
            int ch;
            final char c = string.charAt(i);
            if (c >= 0xd800 && c <= 0xdbff) { //high surrogate
                ch = c;
                i++;
                if (i == string.length()) {
                    throw new ScriptException(0,
                            "Invalid surrogate in " + string + " " + ch);
                }
                final char next = string.charAt(i);
                if (next < 0xdc00 || next > 0xdfff) {
                    throw new ScriptException(0,
                            "Invalid surrogate in " + string + " " + ch + " " + (int) next);
                }
                ch = ((ch - 0xd800) << 10) + (next - 0xdc00) + 0x10000;
            } else {
                ch = c;
            }
            if (ch < 128) {
                buf.write((byte) ch);
            } else if (ch < 2048) {
                buf.write((byte) (0xc0 | (ch >> 6)));
                buf.write((byte) (0x80 | (ch & 0x3f)));
            } else if (ch < 65536) {
                buf.write((byte) (0xe0 | (ch >> 12)));
                buf.write((byte) (0x80 | ((ch >> 6) & 0x3f)));
                buf.write((byte) (0x80 | (ch & 0x3f)));
            } else {
                buf.write((byte) (0xf0 | (ch >> 18)));
                buf.write((byte) (0x80 | ((ch >> 12) & 0x3f)));
                buf.write((byte) (0x80 | ((ch >> 6) & 0x3f)));
                buf.write((byte) (0x80 | (ch & 0x3f)));
            }
            i++;
        }
        return buf.toByteArray();
    }

    /**
     * Parses either WBXML or XML
     *
     * @param data Data to read
     * @param parameters name/value pairs used when expanding unfold elements
     * @return root element
     */
    static Object[] parse(byte[] data, Object[] parameters) {
        if (Navigator.isWbxml(data)) {
            return CanvasRenderer.decodeWbxml(data, parameters);
        } else {
            return CanvasRenderer.parseXml(data, parameters);
        }
    }

    /**
     * The decoder is built once, from the property naming it and a dictionary resource read as
     * key=value pairs. Any failure here or while decoding becomes an XML error (code 1).
     */
    private static Object[] decodeWbxml(byte[] data, Object[] parameters) {
        if (wbxmlDecoder == null) {
            final String name =
                getProperty("wbxml-decoder-name");
            final String dictionaryResource =
                getProperty("wbxml-dictionary");
            InputStream stream = null;
            final byte[] dictionaryData = readResource(dictionaryResource, true);
            stream = new ByteArrayInputStream(dictionaryData);
            try {
                CanvasRenderer.wbxmlDecoder =
                        new Navigator(
                        name,
                        new PropertiesTable(stream, '='));
            } catch (Exception e) {
                try {
                    stream.close(); //Will never throw
                } catch (IOException ignored) {
                }
                throw new ScriptException(1,
                        e.getMessage());
            }
        }

        try {
            return CanvasRenderer.wbxmlDecoder.decode(data, new Hashtable(), parameters);
        } catch (Exception e) {
            throw new ScriptException(1,
                    e.getMessage());
        }
    }

    /**
     * Parse an XML document to Dom
     *
     * @param data
     *            XML serialized data to parse
     * @param parameters
     *          Used when expanding unfold elements.
     * @return root element
     */
    static Object[] parseXml(byte[] data, Object[] parameters) {
        final int[] counters = new int[2];
        final Hashtable internTable = new Hashtable();
        final Stack openElements = new Stack();
        counters[1] = -1;
        final Object[] rootElement = newTextNode("root");
        openElements.push(rootElement);
        checkAvailable(data, counters, 4);
        //Skip a UTF-8 byte order mark
        if (data[0] == (byte) 0xef && data[1] == (byte) 0xbb && data[2] == (byte) 0xbf) {
            counters[0] = 3;
        }
        int c = CanvasRenderer.readCodePoint(data, counters);
        while (c != -1) {
            if (c == '<') {
                int next = CanvasRenderer.readCodePoint(data, counters);
                switch (next) {
                case '?':
                case '!': //Skip until -->, or until > where no comment starts
                    int prevPrev;
                    int prev = prevPrev = '-';
                    // A comment is recognised by "<!-" and ends at "-->". Other declarations and
                    // processing instructions end at the first '>'.
                    final boolean comment = next == '!' && (next = CanvasRenderer.readCodePoint(data, counters)) == '-';
                    while (comment && (prev != '-' || prevPrev != '-') || next != '>') {
                        prevPrev = prev;
                        prev = next;
                        next = CanvasRenderer.readCodePoint(data, counters);
                    }
                    break;
                case '/': //</ foo>
                    next = CanvasRenderer.readCodePoint(data, counters);
                    final StringBuffer endTagBuffer = new StringBuffer();
                    next = CanvasRenderer.readName(data, counters, next, endTagBuffer);
                    final String endTagName = endTagBuffer.toString();
                    if (next != '>') {
                        throw new ScriptException(
                                1,
                                "Tag does not end with >");
                    }
                    // The end tag must match the element on top of the stack. The finished
                    // element's vectors are trimmed to their size.
                    final Object[] ending = (Object[])openElements.pop();
                    final String startTagName = (String) ending[2];
                    if (!endTagName.equals(startTagName)) {
                        throw new ScriptException(
                                1,
                                "End tag "
                                        + endTagName
                                        + " does not match "
                                        + "start tag "
                                        + startTagName);
                    }
                    {
                        final Vector children = (Vector) ending[0];
                        if (children != null) {
                            children.trimToSize();
                        }
                        final Vector attributes = (Vector) ending[1];
                        if (attributes != null) {
                            attributes.trimToSize();
                        }
                    }
                    break;
                default: //< foo >
                    final StringBuffer tagNameBuffer = new StringBuffer();
                    next = CanvasRenderer.readName(data, counters, next, tagNameBuffer);
                    final String name = tagNameBuffer.toString();

                    //unfold elements are expanded at once into the parent
                    //instead of being added to the tree
                    if (name.equals("unfold")) {
                        final Object[] unfoldElement = newTextNode(intern(name, internTable));
                        next =
                                CanvasRenderer.parseAttributes(
                                        data,
                                        counters,
                                        next,
                                        unfoldElement,
                                        internTable);
                        final Object[] parent = (Object[]) openElements.peek();
                        expandForLoop(unfoldElement, parent, parameters);

                        // unfold must be self-closing.
                        if (next != '/') {
                            throw new ScriptException(1,
                                    "repeated element should not  have child elements");
                        }
                        next = CanvasRenderer.readCodePoint(data, counters);
                    } else if (name.equals("trace")) {
                        //trace elements are parsed and dropped
                        final Object[] traceElement =
                                newTextNode(intern(name, internTable));
                        next =
                                CanvasRenderer.parseAttributes(
                                        data,
                                        counters,
                                        next,
                                        traceElement,
                                        internTable);
                        if (next == '/') {
                            next = CanvasRenderer.readCodePoint(data, counters);
                        }
                    } else {
                        final Object[] newElement = newTextNode(intern(name, internTable));
                        next =
                                CanvasRenderer.parseAttributes(
                                        data,
                                        counters,
                                        next,
                                        newElement,
                                        internTable);
                        final Object[] parent = (Object[]) openElements.peek();
                        addChild(parent, newElement);
                        // Self-closing elements are not pushed; other elements stay open until
                        // their end tag.
                        if (next == '/') {
                            next = CanvasRenderer.readCodePoint(data, counters);
                        } else {
                            openElements.push(newElement);
                        }
                    }
                    if (next != '>') {
                        throw new ScriptException(1,
                                "Tag does not end with >");
                    }
                    break;
                }
                // readUtf8Char returns -1 at the end of the data instead of throwing, and this is
                // how the loop ends after the root element.
                c = CanvasRenderer.readUtf8Char(data, counters);
            } else if (openElements.size() != 1) {
                //text within an element
                final Object[] element = (Object[]) openElements.peek();
                // Text inside an element is added to the innermost open element.
                c = CanvasRenderer.parseText(data, counters, c, element);
            } else {
                // Outside the root, only whitespace is allowed.
                if (!CanvasRenderer.isWhitespace(c)) {
                    throw new ScriptException(1,
                            "Non-whitespace char at top level '"
                                    + (char) c + "'"
                                    + "Index: "
                                    + counters[0] + " ");
                }
                c = CanvasRenderer.skipSpaces(data, counters, c);
            }
        }
        final int arity;
        if ((arity =
                childCount(rootElement)) != 1) {
            throw new ScriptException(1,
                    "Wrong number of root elements in XML: "
                            + arity + " "
                            + rootElement);
        }
        return getChildNode(rootElement, 0);
    }

    /**
     * Returns the text with every occurrence of a string replaced.
     * @param orig Original text to search inside
     * @param search String to search for; if null or empty orig is returned
     * @param replacement Replacement text
     * @return New text with the occurrences replaced
     */
    private static String replaceText(final String orig,
                                      final String search,
                                      final String replacement) {
        // Replaces every occurrence, scanning from left to right: replacing "i" with "3" in "i+i"
        // gives "3+3".
        if (search == null || "".equals(search)) {
            return orig;
        }
        final StringBuffer result = new StringBuffer();
        int start = 0;
        final int searchLength = search.length();
        for (int off = orig.indexOf(search); off != -1; off = orig.indexOf(search,
                off + 1)) {
            result.append(orig.substring(start, off));
            result.append(replacement);
            start = off + searchLength;
        }
        result.append(orig.substring(start));
        return result.toString();
    }

    /**
     * Expands an unfold element: the resource named by its src attribute is
     * parsed once for each value of its var from "from" up to "to"
     * (filtered by "when" or "unless"), and the resulting children are
     * appended to the parent.
     *
     * @param element unfold element with the attributes src, var, from, to
     * @param parent Parent element to append expanded results to
     * @param parameters Name/value pairs of enclosing loop variables
     */
    public static void expandForLoop(final Object[] element,
                                    Object[] parent,
                                    Object[] parameters) {
        // The template is read once, and each iteration value i from "from" up to "to" - 1 is
        // substituted into it. With from 0 and to 3, the resource is parsed three times. A WBXML
        // template is first decoded and reserialised as XML.
        final String url = CanvasRenderer.getAttribute(element, "src");
        final String varName = CanvasRenderer.getAttribute(element, "var");
        final Hashtable vars = new Hashtable();
        final ExpressionCompiler compiler = new ExpressionCompiler();
        Expression when = null;
        Expression unless = null;
        if (CanvasRenderer.hasAttribute(element, "when")) {
            when = compiler.compile(CanvasRenderer.getAttribute(element, "when"), vars);
        } else if (CanvasRenderer.hasAttribute(element, "unless")) {
            unless = compiler.compile(CanvasRenderer.getAttribute(element, "unless"), vars);
        }
        final Expression from = compiler.compile(CanvasRenderer.getAttribute(element, "from"), vars);
        final int fromV = Expression.toInt(from);
        final Expression to = compiler.compile(CanvasRenderer.getAttribute(element, "to"), vars);
        final int toV = Expression.toInt(to);
        if (url != null) {
            if (fromV < toV ) {
                byte[] data = CanvasRenderer.readResource(url, false);
                byte[] bytes = null;
                String template = null;
                try {
                    if (Navigator.isWbxml(data)) {
                        final Object[] wbxml = decodeWbxml(data, parameters);
                        final String xml = toXmlString(wbxml);
                        data = xml.getBytes("UTF-8");
                    }
                    template = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                // when skips the values for which it is false, and unless skips those for which it
                // is true; both see the loop variable through vars.
                for (int i = fromV; i < toV; i++) {
                    if (when != null) {
                        vars.put(varName, new Integer(i));
                        if (!ExpressionCompiler.isTrue(when)) {
                            continue;
                        }
                    } else if (unless != null) {
                        vars.put(varName, new Integer(i));
                        if (ExpressionCompiler.isTrue(unless)) {
                            continue;
                        }
                    }
                    try {
                        //{expr} is inserted after substitution, ${expr} is
                        //looked up as a variable of the current screen
                        int lastEnd = 0;
                        // Example with var i = 2: "<x a='{i}'/>" becomes "<x a='2'/>", while
                        // "${name_i}" is replaced by the current screen's variable "*name_2".
                        // Enclosing loop parameters are also substituted inside the braces.
                        int start = template.indexOf("{");
                        StringBuffer xml = new StringBuffer("");
                        while (start != -1) {
                            final boolean shouldEval;
                            if (start < 1 || template.charAt(start - 1) != '$') {
                                shouldEval = false;
                            } else {
                                shouldEval = true;
                            }
                            final int end = template.indexOf("}", start);
                            String tmp = template.substring(start + 1, end);
                            tmp = replaceText(tmp, varName, Integer.toString(i));
                            if (parameters != null) {
                                for (int a = 0; a < parameters.length; a += 2) {
                                    tmp = replaceText(tmp, (String) parameters[a], parameters[a + 1].toString());
                                }
                            }
                            xml.append(template.substring(lastEnd, start - (shouldEval ? 1 : 0)));
                            if (shouldEval) {
                                final String var = "*" + tmp;
                                tmp = (String) currentScreen().getVariable(var);
                            }
                            xml.append(tmp);
                            lastEnd = end + 1;
                            start = template.indexOf("{", start + 1);
                        }
                        xml.append(template.substring(lastEnd));
                        bytes = xml.toString().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    Object[] newParms;
                    // The new parameters put this loop's variable first, ahead of the enclosing
                    // ones, so nested unfolds can substitute both.
                    if (parameters == null) {
                        newParms = new Object[2];
                    } else {
                        newParms = new Object[parameters.length + 2];
                        System.arraycopy(parameters, 0, newParms, 2, parameters.length);
                    }
                    newParms[0] = varName;
                    newParms[1] = new Integer(i);
                    Vector kids;
                    final Object[] parsed =
                        parse((bytes != null ? bytes : data), newParms);
                    // Only the parsed root's children are appended; its own text and attributes
                    // are dropped.
                    if ((kids = (Vector) parsed[0]) != null) {
                        final int size = kids.size();
                        for (int j = 0; j < size; j += 2) {
                            addChild(parent, (Object[]) kids.elementAt(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads character data up to the next '<' and appends it to the element
     * as text. Whitespace runs become a single space.
     * @param data Data to parse texts from
     * @param counters Location counter
     * @param c current char
     * @param element Where to append text
     * @return the '<' that ends the text
     */
    private static int parseText(
            byte[] data,
            int[] counters,
            int c,
            Object[] element) {
        final StringBuffer text = new StringBuffer();
        // Each whitespace run adds one space, so "a  \n b" becomes "a b". Entities are decoded in
        // place.
        while (c != '<') {
            if (c == '&') {
                CanvasRenderer.readEntity(data, counters, c, text);
                c = CanvasRenderer.readCodePoint(data, counters);
            } else if (CanvasRenderer.isWhitespace(c)) {
                text.append(' ');
                c = CanvasRenderer.skipWhitespace(data, counters, c);
            } else {
                text.append((char) c);
                c = CanvasRenderer.readCodePoint(data, counters);
            }
        }
        if (text.length() > 0) {
            final String nodeText = text.toString();
            appendText(element, nodeText);
        }
        return c;
    }

    /**
     * Skip whitespace
     * @return first non-whitespace char not consumed
     */
    private static int skipWhitespace(byte[] data, int[] counters, int c) {
        while (CanvasRenderer.isWhitespace(c)) {
            c = CanvasRenderer.readCodePoint(data, counters);
        }
        return c;
    }

    /**
     * Skip whitespace outside of the root element
     * @return first non-whitespace char not consumed, or -1 at end of data
     */
    private static int skipSpaces(byte[] data, int[] counters, int c) {
        while (CanvasRenderer.isWhitespace(c)) {
            c = CanvasRenderer.readUtf8Char(data, counters);
            if (c == -1) {
                return c;
            }
        }
        return c;
    }

    /**
     * Reads a character entity from input; c is the '&' already read.
     *
     * @param buffer
     *            Buffer to append the read char to
     * @return the char ending the entity
     */
    private static int readEntity(
            byte[] data,
            int[] counters,
            int c,
            StringBuffer buffer) {
        // Named entities cover only amp, lt, gt, quot and apos. The ';' returned by readName has
        // already been consumed, so callers continue reading from the next character.
        c = CanvasRenderer.readCodePoint(data, counters);
        if (c == '#') {
            return CanvasRenderer.readCharRef(data, counters, c, buffer);
        } else {
            final StringBuffer name = new StringBuffer();
            c = CanvasRenderer.readName(data, counters, c, name);
            final String nameString = name.toString();
            if ("amp".equals(nameString)) {
                buffer.append('&');
            } else if ("lt".equals(nameString)) {
                buffer.append('<');
            } else if ("gt".equals(nameString)) {
                buffer.append('>');
            } else if ("quot".equals(nameString)) {
                buffer.append('"');
            } else if ("apos".equals(nameString)) {
                buffer.append('\'');
            } else {
                throw new ScriptException(1,
                        "Character reference " + nameString + " not recognized");
            }
            return c;
        }
    }

    /**
     * Read a numeric character reference from input; c is the '#' already
     * read.
     *
     * @param buffer
     *            Buffer holding characters already read and to append read char
     *            to.
     * @return the ';' ending the reference
     */
    private static int readCharRef(byte[] data,
                                   int[] counters,
                                   int c,
                                   StringBuffer buffer) {
        int charCode;
        int radix;
        // "&#65;" and "&#x41;" both append 'A'. Digits are collected up to ';' and parsed in the
        // chosen radix; bad digits raise an XML error.
        c = CanvasRenderer.readCodePoint(data, counters);
        if (c == 'x') {
            radix = 16;
            c = CanvasRenderer.readCodePoint(data, counters);
        } else {
            radix = 10;
        }
        final StringBuffer digits = new StringBuffer();
        do {
            digits.append((char) c);
            c = CanvasRenderer.readCodePoint(data, counters);
        } while (c != ';');
        try {
            charCode = Integer.parseInt(digits.toString(), radix);
        } catch (NumberFormatException ex) {
            throw new ScriptException(1,
                    ex);
        }
        buffer.append((char) charCode);
        return c;
    }

    /**
     * Read a Name
     *
     * @param buffer
     *            Buffer holding characters already read and to append read char
     *            to.
     * @return First non-whitespace char after the name
     */
    private static int readName(
                                byte[] data,
                                int[] counters,
                                int c,
                                StringBuffer buffer) {
        // A name may contain ASCII and Latin-1 letters, digits, '.', '-', '_' and ':'. Whitespace
        // after the name is skipped.
        if (!CanvasRenderer.isNameStart(c)) {
            throw new ScriptException(1,
                    "Invalid char " + c + " as start of Name");
        }
        do {
            buffer.append((char) c);
            c = CanvasRenderer.readCodePoint(data, counters);
        } while (CanvasRenderer.isLetterChar(c)
                || 0x30 <= c && c <= 0x39 //digit
                || c == '.'
                || c == '-'
                || c == '_' || c == ':');
        c = CanvasRenderer.skipWhitespace(data, counters, c);
        return c;
    }

    /**
     * Can this char start a Name?
     *
     * @return true if it can start a Name
     */
    private static boolean isNameStart(int c) {
        return CanvasRenderer.isLetterChar(c) || c == '_' || c == ':';
    }

    /**
     * Is this character whitespace?
     *
     * @return true if whitespace
     */
    static boolean isWhitespace(int c) {
        return c == 0x20 || c == 0x9 || c == 0xd || c == 0xa;
    }

    /**
     * Reads the attributes of a start tag into the element.
     * @return the first char after the attributes
     */
    private static int parseAttributes(
                                       byte[] data,
                                       int[] counters,
                                       int c,
                                       Object[] element,
                                       Hashtable interns) {
        // Reads name="value" pairs for as long as a name can start. Names are interned in the
        // document's table, so repeated names share one String.
        Vector attributes = (Vector) element[1];
        while (CanvasRenderer.isNameStart(c)) {
            final StringBuffer name = new StringBuffer(50);
            final StringBuffer value = new StringBuffer(50);
            c =
                    CanvasRenderer.readName(
                            data,
                            counters,
                            c,
                            name);
            if ('=' != c) {
                throw new ScriptException(
                        1,
                        "Read char '" + ('=') + "', expected '" + ((char) c)
                                + "'.");
            }
            c =
                    CanvasRenderer.readQuotedValue(
                            data,
                            counters,
                            CanvasRenderer.skipWhitespace(
                                    data,
                                    counters,
                                    CanvasRenderer.readCodePoint(data, counters)),
                            value);
            final String text = new String(value.toString());
            if (attributes == null) {
                attributes = new Vector();
                element[1] = attributes;
            }
            attributes.addElement(CanvasRenderer.intern(name.toString(),
                        interns));
            attributes.addElement(text);
        }
        return c;
    }


    /**
     * Read a quoted string
     *
     * @param buffer
     *            Buffer holding characters already read and to append read char
     *            to.
     * @return First non-whitespace char after the closing quote
     */
    private static int readQuotedValue(
                                       byte[] data,
                                       int[] counters,
                                       int c,
                                       StringBuffer buffer) {
        // The value ends at the matching quote; '<' is rejected and entities are decoded.
        // Whitespace after the closing quote is skipped.
        if (c != '"' && c != '\'') {
            throw new ScriptException(1,
                    "Attribute value not started with '\"' or '''");
        }
        final int endDelimiter = c;
        c = CanvasRenderer.readCodePoint(data, counters);
        while (c != endDelimiter) {
            if (c == '<') {
                throw new ScriptException(1,
                        "No '<' allowed in attribute value");
            }
            if (c == '&') {
                CanvasRenderer.readEntity(data, counters, c, buffer);
            } else {
                buffer.append((char) c);
            }
            c = CanvasRenderer.readCodePoint(data, counters);
        }
        c = CanvasRenderer.skipWhitespace(data, counters, CanvasRenderer.readCodePoint(data, counters));
        return c;
    }

    /**
     * Lead bytes 0x00-0x7F give 1, 0xC0-0xDF give 2, 0xE0-0xEF give 3 and 0xF0-0xF7 give 4. Other
     * bytes stay 0 and are rejected.
     */
    private static void initUtf8Table() {
        utf8Lengths = new byte[256];
        int i;
        for (i = 0; i < 128; i++) {
            utf8Lengths[i] = (byte) 1;
        }
        for (i = 0xc0; i < 0xe0; i++) {
            utf8Lengths[i] = (byte) 2;
        }
        for (i = 0xe0; i < 0xf0; i++) {
            utf8Lengths[i] = (byte) 3;
        }
        for (i = 0xf0; i < 0xf8; i++) {
            utf8Lengths[i] = (byte) 4;
        }
    }

    /**
     * Reads the next UTF-8 char; counters[0] is the read position and
     * counters[1] a pending low surrogate (-1 if none). Characters outside
     * the BMP are returned as a surrogate pair over two calls.
     */
    static int readCodePoint(byte[] data, int[] counters) {
        if (counters[1] != -1) {
            final int c = counters[1];
            counters[1] = -1;
            return c;
        }
        CanvasRenderer.checkAvailable(data, counters, 1);
        // Example: F0 9F 98 80 decodes to 0x1F600, which is returned as 0xD83D now and as 0xDE00
        // on the next call. Running out of data throws.
        final int b1 = data[counters[0]++] & 0377; //unsigned
        switch (utf8Lengths[b1]) {
        case 1:
            return b1;
        case 2:
            CanvasRenderer.checkAvailable(data, counters, 1);
            return (b1 & 0x1F) << 6 | data[counters[0]++] & 0x3f;
        case 3: {
            CanvasRenderer.checkAvailable(data, counters, 2);
            final byte r2 = data[counters[0]++];
            final byte r3 = data[counters[0]++];
            if ((r2 & 0xc0) == 0x80 && (r3 & 0xc0) == 0x80) {
                return (b1 & 0x0F) << 12
                        | (r2 & 0x3F) << 6 | (r3 & 0x3F);
            }
            throw new ScriptException(1,
                    "Invalid bytes " + b1 + " " + r2 + " " + r3);
        }
        case 4: {
            CanvasRenderer.checkAvailable(data, counters, 3);
            final byte r2 = data[counters[0]++];
            final byte r3 = data[counters[0]++];
            final byte r4 = data[counters[0]++];
            if ((r2 & 0xc0) == 0x80 && (r3 & 0xc0) == 0x80
                    && (r4 & 0xc0) == 0x80) {
                final int c = (b1 & 7) << 18 | (r2 & 0x3F) << 12
                        | (r3 & 0x3F) << 6 | (r4 & 0x3F);
                counters[1] = (c - 0x10000) % 0x400 + 0xDC00;
                return (c - 0x10000) / 0x400 + 0xD800;
            }
            throw new ScriptException(1,
                    "Invalid bytes " + b1 + " " + r2
                            + " " + r3 + " " + r4);
        }
        default:
            throw new ScriptException(1,
                    "Invalid byte " + b1);
        }
    }

// Record store: bank files, the key index and the cache, plus helpers for reading UTF-8
// and interning strings.

    private static void checkAvailable(byte bytes[], int p[], int count)
    {
        if(bytes.length - p[0] < count)
            throw new ScriptException(1, "Unexpected EOF");
        else
            return;
    }

    // p[0] is the read position, p[1] holds a pending low surrogate or -1.
    private static int readUtf8Char(byte bytes[], int p[])
    {
        // Same decoding as readCodePoint, except that the end of the data returns -1 instead of
        // throwing. parseXml uses it after tags and outside the root, so the document can end.
        int pending;
        if((pending = p[1]) != -1)
        {
            p[1] = -1;
            return pending;
        }
        int flag;
label0:
        {
            int i;
label1:
            {
                if((flag = bytes.length - p[0] < 1 ? 1 : 0) == 1)
                    break label0;
                i = bytes[p[0]++] & 0xff;
                switch(utf8Lengths[i])
                {
                default:
                    break;

                case 1: // '\001'
                    break label1;

                case 2: // '\002'
                    checkAvailable(bytes, p, 1);
                    return (i & 0x1f) << 6 | bytes[p[0]++] & 0x3f;

                case 3: // '\003'
                    checkAvailable(bytes, p, 2);
                    int secondOfThree;
                    byte cont2[] = {(byte)(secondOfThree = bytes[p[0]++]), bytes[p[0]++]};
                    if((cont2[0] & 0xc0) == 128 && (cont2[1] & 0xc0) == 128)
                        return (i & 0xf) << 12 | (cont2[0] & 0x3f) << 6 | cont2[1] & 0x3f;
                    else
                        throw new ScriptException(1, (new StringBuffer()).append("Invalid bytes ").append(i).append(" ").append(secondOfThree).append(" ").append(cont2[1]).toString());

                case 4: // '\004'
                    checkAvailable(bytes, p, 3);
                    int secondOfFour;
                    byte cont3[] = {(byte)(secondOfFour = bytes[p[0]++]), bytes[p[0]++], bytes[p[0]++]};
                    if((cont3[0] & 0xc0) == 128 && (cont3[1] & 0xc0) == 128 && (cont3[2] & 0xc0) == 128)
                    {
                        int j;
                        j = (i & 7) << 18 | (cont3[0] & 0x3f) << 12 | (cont3[1] & 0x3f) << 6 | cont3[2] & 0x3f;
                        p[1] = (j - 0x10000) % 1024 + 56320;
                        return (j - 0x10000) / 1024 + 55296;
                    } else
                    {
                        throw new ScriptException(1, (new StringBuffer()).append("Invalid bytes ").append(i).append(" ").append(secondOfFour).append(" ").append(cont3[1]).append(" ").append(cont3[2]).toString());
                    }
                }
                throw new ScriptException(1, (new StringBuffer()).append("Invalid byte ").append(i).toString());
            }
            return i;
        }
        return -1;
    }

    /**
     * ASCII letters, plus the Latin-1 letters from 192 to 255 except 215 and 247.
     */
    private static boolean isLetterChar(int ch)
    {
        if(65 <= ch && ch <= 90 || 97 <= ch && ch <= 122 || 192 <= ch && ch <= 214 || 216 <= ch && ch <= 246 || 248 <= ch && ch <= 255)
            return true;
        else
            return false;
    }
    
    /** Intern a string and makes no new if not necessary
    *
     * @param s      The text to be interned.
     * @param symbols the table to intern into
     *
     * @return String The interned string.
     */
    static String intern(String s, Hashtable symbols)
    {
        if(symbols.containsKey(s))
            return (String)symbols.get(s);
        // The first instance becomes the shared copy for all later equal strings in this table.
        String copy = new String(s);
        symbols.put(copy, copy);
        return copy;
    }
    
    private static FileConnection openFile(String name, boolean createDirectory, boolean createIfMissing)
    {
        FileConnection connection;
        try
        {
            connection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(localDir).append(name).toString());
            if(createIfMissing && !connection.exists())
                if(createDirectory)
                {
                    connection.mkdir();
                    localDir = (new StringBuffer()).append(localDir).append(name).append("/").toString();
                } else
                {
                    connection.create();
                    connection.setHidden(true);
                }
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
        if(connection != null && !createIfMissing && !connection.exists())
            throw new ScriptException(9, (new StringBuffer()).append("File ").append(name).append(" doesn't exist").toString());
        else
            return connection;
    }

    /**
     * Store handle: the store name in slot 0, and the currently open FileConnection (or null) in
     * slot 1.
     */
    public static Object[] openRecordStore(String name)
    {
        if(name == null)
            throw new NullPointerException();
        Object handle[] = newStoreArray(1, 2);
        handle[0] = name;
        getMeta(handle)[0] = 0;
        return handle;
    }

    /**
     * Slot 1 is cleared even when closing fails, so the handle can be reused.
     */
    public static void closeFile(Object handle[])
    {
        if((FileConnection)handle[1] == null)
        {
            return;
        } else
        {
            try
            {
                ((FileConnection)handle[1]).close();
            }
            catch(Exception exception)
            {
                throw new ScriptException(9, exception);
            }
            finally
            {
                handle[1] = null;
            }
            return;
        }
    }

    /**
     * Bank files are named with the store name, a dot and the bank number, for example "cache.3".
     */
    private static String buildFileName(Object handle[], int bank)
    {
        return (new StringBuffer()).append((String)handle[0]).append(".").append(bank).toString();
    }

    /**
     * Reads a whole bank file into memory and closes it.
     */
    private static byte[] readBank(Object handle[], int bank)
    {
        byte data[];
        try
        {
            handle[1] = openFile(buildFileName(handle, bank), false, false);
            InputStream inputstream;
            data = new byte[(int)((FileConnection)handle[1]).fileSize()];
            (inputstream = ((FileConnection)handle[1]).openInputStream()).read(data);
            inputstream.close();
            closeFile(handle);
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
        return data;
    }

    /**
     * Creates the bank file if needed, writes data to it and returns the bank number.
     */
    private static int appendBank(Object handle[], byte data[], int bank)
    {
        OutputStream outputstream = null;
        try
        {
            String fileName;
            fileName = buildFileName(handle, bank);
            handle[1] = openFile(fileName, false, true);
            (outputstream = ((FileConnection)handle[1]).openOutputStream()).write(data, 0, data.length);
            outputstream.close();
            closeFile(handle);
        }
        catch(IOException ioexception)
        {
            try { if(outputstream != null) outputstream.close(); } catch(IOException ignored) { }
            throw new ScriptException(9, ioexception);
        }
        return bank;
    }

    /**
     * Opens an existing bank and writes data from its start. The connection stays in slot 1 for
     * the caller's closeFile.
     */
    private static void writeBank(Object handle[], int bank, byte data[])
    {
        (new StringBuffer()).append("[DEBUG] sto_setRecord  ").append((String)handle[0]).append("  bank:").append(bank).append(" Len: ").append(data.length).toString();
        OutputStream outputstream = null;
        try
        {
            handle[1] = openFile(buildFileName(handle, bank), false, false);
            (outputstream = ((FileConnection)handle[1]).openOutputStream()).write(data, 0, data.length);
            outputstream.close();
        }
        catch(IOException ioexception)
        {
            try { if(outputstream != null) outputstream.close(); } catch(IOException ignored) { }
            throw new ScriptException(9, ioexception);
        }
    }

    /**
     * Size of a bank file in bytes; the file is closed in finally.
     */
    private static int bankSize(Object handle[], int bank)
    {
        try
        {
            handle[1] = openFile(buildFileName(handle, bank), false, false);
            return (int)((FileConnection)handle[1]).fileSize();
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
        finally
        {
            closeFile(handle);
        }
    }

    /**
     * True when localDir lists no file matching name + ".*", hidden files included.
     */
    private static boolean isStoreEmpty(Object handle[])
    {
        FileConnection connection = null;
        try
        {
            connection = openFile("", true, false);
            return !connection.list((new StringBuffer()).append((String)handle[0]).append(".*").toString(), true).hasMoreElements();
        }
        catch(Exception ex)
        {
            throw new ScriptException(9, ex);
        }
        finally
        {
        	if (connection != null)
        	{
	    		try {
	    			connection.close();
	    		} catch (Exception ignored) { }
        	}
        }
    }

    // Store layout: [0] name, [1] key index, [2] cache, [3] unused, [4] meta
    // (last bank, last record id, cached bytes, 2).
    static Object[] createStore(String s)
    {
        // Loads an existing store's index from bank 1, or creates the first bank for a new store.
        // meta[0] starts at bank 1 and meta[1] at id -1, so ids continue from whatever the index
        // records.
        Object store[];
        (store = newStoreArray(4, 4))[0] = s;
        getMeta(store)[0] = 1;
        getMeta(store)[1] = -1;
        getMeta(store)[3] = 2;
        store[1] = new KeyNormalizedTable();
        store[2] = new KeyNormalizedTable();
        Object[] handle = openRecordStore(s);
        try
		{
			if (false)
			{
                throw new IOException();				
			}
			if(isStoreEmpty(handle))
			{
			    handle = clearStore(store, handle);
			} else
			{
			    new ByteArrayInputStream(readBank(handle, 1));
			    loadIndex(store, handle);
			}
		}
        catch(IOException ioexception)
        {
            handle = clearStore(store, handle);
        }
        finally
        {
            closeFile(handle);
        }
        return store;
    }

    public static void resetStore(Object store[])
    {
        Object handle[] = openRecordStore((String)store[0]);
        try
        {
            handle = clearStore(store, handle);
        }
        finally
        {
            closeFile(handle);
        }
    }

    /**
     * Rewrites the record's bank without the record. Bank layout: a 16-bit id, a 16-bit length and
     * the data, repeated; id 0xFFFF ends the bank. The rewritten bank ends with four 0xFF bytes,
     * and the record leaves the index and the cache. The index is saved even when the rewrite
     * fails.
     */
    public static void removeRecord(Object store[], String s)
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        Hashtable cache = (KeyNormalizedTable)store[2];
        String name = (String)store[0];
        if(!hasRecord(store, s))
        {
            return;
        } else
        {
            Object handle[] = openRecordStore(name);
            try
            {
                int entry;
                int bank;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The index value is bank << 16 | id, so 0x00030005 means bank 3, record 5.
                byte bankData[] = readBank(handle, bank = (entry = ((Integer)index.get(s)).intValue()) >> 16);
                int pos = 0;
                // Bank entries: 16 bit record id, 16 bit length, data; id 0xffff ends the bank.
                for(int removedId = entry & 0xffff; pos < bankData.length;)
                {
                    int id = ((bankData[pos++] & 0xff) << 8) + (bankData[pos++] & 0xff);
                    if(id == 65535)
                        break;
                    int length = ((bankData[pos++] & 0xff) << 8) + (bankData[pos++] & 0xff);
                    // Entries whose length reaches past the end of the data are dropped.
                    if(id != removedId && pos + length <= bankData.length)
                    {
                        out.write(id >> 8 & 0xff);
                        out.write(id & 0xff);
                        out.write(length >> 8 & 0xff);
                        out.write(length & 0xff);
                        out.write(bankData, pos, length);
                    }
                    pos += length;
                }

                out.write(255);
                out.write(255);
                out.write(255);
                out.write(255);
                writeBank(handle, bank, out.toByteArray());
                index.remove(s);
                cache.remove(s);
            }
            finally
            {
                closeFile(handle);
                saveIndex(store);
            }
            return;
        }
    }

    /**
     * For each key with the prefix, deletes the bank file that the key's index entry points to and
     * removes the key. The index is saved afterwards.
     */
    public static void removeRecordsWithPrefix(Object store[], String prefix)
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        String name = (String)store[0];
        Object handle[] = openRecordStore(name);
        Enumeration enumeration = index.keys();
        try
        {
            while(enumeration.hasMoreElements())
            {
                String key;
                if((key = (String)enumeration.nextElement()).startsWith(prefix))
                {
                    int bank = ((Integer)index.get(key)).intValue() >> 16;
                    try
                    {
                        handle[1] = openFile(buildFileName(handle, bank), false, false);
                        ((FileConnection)handle[1]).delete();
                    }
                    catch(Exception exception)
                    {
                        throw new ScriptException(9, exception);
                    }
                    index.remove(key);
                }
            }
        }
        finally
        {
            closeFile(handle);
            saveIndex(store);
        }
    }

    /**
     * Empties the store. A store with no files gets a bank 1 holding one space. Otherwise, when
     * the platform property is set and is not j2me, every name.* file is deleted and bank 1 is
     * recreated; if not, records are removed one by one. Finally the counters are reset and the
     * empty key is entered with value 1 before the index is saved.
     */
    private static Object[] clearStore(Object store[], Object handle[])
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        String name = (String)store[0];
        if(isStoreEmpty(handle))
        {
            getMeta(store)[0] = appendBank(handle, " ".getBytes(), getMeta(store)[0]);
            closeFile(handle);
        } else
        if(platform != null && !"j2me".equals(platform))
        {
            if((String)handle[0] != null)
                try
                {
                	FileConnection directory = openFile("", true, false);
                    
                	Enumeration enumeration = directory.list((new StringBuffer()).append((String)handle[0]).append(".*").toString(), true);
                    for(String fileName; enumeration.hasMoreElements();)
                        if((fileName = (String)enumeration.nextElement()).startsWith((new StringBuffer()).append((String)handle[0]).append(".").toString()))
                        {
                            FileConnection file = openFile(fileName, false, false);
                            file.delete();
                            file.close();
                        }
                    directory.close();

                }
                catch(Exception exception)
                {
                    throw new ScriptException(9, exception);
                }
                finally
                {
                    handle[0] = null;
                }
            handle = openRecordStore(name);
            getMeta(store)[0] = appendBank(handle, " ".getBytes(), 1);
            closeFile(handle);
            index.clear();
        } else
        {
            String keys[];
            if(index.size() == 0)
                keys = new String[0];
            else
            {
                keys = new String[index.size() - 1];
                int count = 0;
                for(Enumeration enumeration = index.keys(); enumeration.hasMoreElements();)
                {
                    String key;
                    if(!"".equals(key = (String)enumeration.nextElement()))
                        keys[count++] = key;
                }
            }
            for(int i = 0; i < keys.length; i++)
            {
                removeRecord(store, keys[i]);
            }

        }
        getMeta(store)[0] = 1;
        getMeta(store)[1] = -1;
        // The empty key is reserved: hasRecord and readRecord refuse it, so this entry is never
        // returned as a record.
        index.put("", new Integer(1));
        saveIndex(store);
        return handle;
    }

    /**
     * "" is never reported as a record.
     */
    public static boolean hasRecord(Object store[], String s)
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        if("".equals(s))
            return false;
        else
            return index.containsKey(s);
    }

    /**
     * Returns a record's bytes from the cache or by scanning its bank, or null for an unknown key.
     * A record read from its bank is added to the cache; if ScriptException reports no room, the
     * whole cache is emptied first. meta[2] counts the bytes loaded into the cache.
     */
    public static byte[] readRecord(Object store[], String s)
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        Hashtable cache = (KeyNormalizedTable)store[2];
        String name = (String)store[0];
        byte data[] = null;
        if("".equals(s))
            throw new ScriptException(9, "Empty name not allowed");
        if(index.containsKey(s) && (data = (byte[])cache.get(s)) == null)
        {
            int entry;
            int bank;
            int length;
            bank = (entry = ((Integer)index.get(s)).intValue()) >> 16;
            int recordId = entry & 0xffff;
            Object handle[] = openRecordStore(name);
            byte bankData[];
            try
            {
                bankData = readBank(handle, bank);
            }
            finally
            {
                closeFile(handle);
            }
            for(int pos = 0; pos < bankData.length; pos += length)
            {
                int id = ((bankData[pos++] & 0xff) << 8) + (bankData[pos++] & 0xff);
                length = ((bankData[pos++] & 0xff) << 8) + (bankData[pos++] & 0xff);
                if(id == recordId)
                {
                    data = new byte[length];
                    for(int i = 0; i < length; i++)
                        data[i] = bankData[pos++];

                    if(!ScriptException.hasCacheRoom(data.length))
                        cache.clear();
                    cache.put(s, data);
                    getMeta(store)[2] += data.length;
                    break;
                }
                if(id == 65535)
                    break;
            }

        }
        return data;
    }

    // Collapses repeated slashes in the path, up to the query string.
    public static String normalizeName(String s)
    {
        int i = 0;
        int segmentStart = 0;
        StringBuffer buffer = new StringBuffer();
        if((segmentStart = s.indexOf("://")) != -1)
            segmentStart += 3;
        else
            segmentStart = 0;
        buffer.append(s.substring(0, segmentStart));
        for(i = segmentStart; i < s.length(); i++)
            if(s.charAt(i) == '/')
            {
                if(segmentStart != i - 1 || s.charAt(segmentStart) != '/')
                    buffer.append(s.substring(segmentStart, i));
                segmentStart = i;
            } else
            if(s.charAt(i) == '?')
                break;
        buffer.append(s.substring(segmentStart, s.length()));
        return buffer.toString();
    }

    /**
     * Writes a record under its normalized key. An existing record is replaced in place by
     * rewriting its bank. A new record is appended to the last bank when that bank is not bank 1
     * and stays under maxBankSize; otherwise it goes into a new bank. A non-null sharedHandle
     * means the caller owns the connection: it is not closed, the cache is not updated and the
     * index is not saved here.
     */
    public static void writeRecord(Object store[], String s, byte data[], Object sharedHandle[])
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        String name = (String)store[0];
        int writtenLength = 0;
        int id = 0;
        boolean saveNeeded = false;
        byte bankData[] = null;
        boolean shared = sharedHandle != null;
        Object handle[] = sharedHandle != null ? sharedHandle : openRecordStore(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String key = normalizeName(s);
        try
        {
            if(hasRecord(store, key))
            {
                int entry;
                int length;
                int bank = (entry = ((Integer)index.get(key)).intValue()) >> 16;
                int recordId = entry & 0xffff;
                bankData = readBank(handle, bank);
                int pos = 0;
                do
                {
                    if(pos >= bankData.length)
                        break;
                    if((id = ((bankData[pos++] & 0xff) << 8) + (bankData[pos++] & 0xff)) == 65535)
                        break;
                    length = ((bankData[pos++] & 0xff) << 8) + (bankData[pos++] & 0xff);
                    out.write(id >> 8 & 0xff);
                    out.write(id & 0xff);
                    if(id == recordId)
                    {
                        writtenLength = data.length;
                        out.write(writtenLength >> 8 & 0xff);
                        out.write(writtenLength & 0xff);
                        out.write(data, 0, writtenLength);
                        (new StringBuffer()).append("[DEBUG] index found write new data :").append(writtenLength).toString();
                    } else
                    {
                        writtenLength = length;
                        out.write(writtenLength >> 8 & 0xff);
                        out.write(writtenLength & 0xff);
                        (new StringBuffer()).append("[DEBUG] keep data :").append(writtenLength).append(" id ").append(id).toString();
                        out.write(bankData, pos, writtenLength);
                    }
                    pos += length;
                } while(true);
                writeBank(handle, bank, out.toByteArray());
                Hashtable cache = (KeyNormalizedTable)store[2];
                if(!shared)
                {
                    if(!ScriptException.hasCacheRoom(data.length))
                        cache.clear();
                    cache.put(key, data);
                }
            } else
            {
                boolean newBank = true;
                int lastBank = getMeta(store)[0];
                id = getMeta(store)[1];
                // The id is one past the last one. Starting a new bank after a full one resets it
                // to 0, while a first bank after bank 1 keeps counting.
                id++;
                if(lastBank != 1)
                    if(bankSize(handle, lastBank) + data.length < maxBankSize)
                    {
                        bankData = readBank(handle, lastBank);
                        out.write(bankData, 0, bankData.length);
                        newBank = false;
                    } else
                    {
                        id = 0;
                    }
                getMeta(store)[1] = id;
                out.write(id >> 8 & 0xff);
                out.write(id & 0xff);
                out.write(data.length >> 8 & 0xff);
                out.write(data.length & 0xff);
                out.write(data, 0, data.length);
                if(newBank)
                {
                    getMeta(store)[0] = appendBank(handle, out.toByteArray(), lastBank + 1);
                } else
                {
                    writeBank(handle, getMeta(store)[0], out.toByteArray());
                }
                // Index entry: bank << 16 | record id
                int entry = getMeta(store)[0] << 16 | getMeta(store)[1];
                index.put(key, new Integer(entry));
                if(sharedHandle == null)
                {
                    saveNeeded = true;
                }
            }
        }
        catch(Exception exception)
        {
            throw new ScriptException(9, exception);
        }
        finally
        {
            if(!shared)
                closeFile(handle);
        }
        if(saveNeeded)
            saveIndex(store);
        return;
    }

    public static void flush(Object store[])
    {
        saveIndex(store);
    }

    /**
     * Returns the size of the whole bank file holding the record. An unknown key throws a
     * NullPointerException.
     */
    public static int recordSize(Object store[], String s)
    {
        Hashtable index = (KeyNormalizedTable)store[1];
        Object handle[] = openRecordStore((String)store[0]);
        int size;
        try
        {
            int entry = ((Integer)index.get(s)).intValue();
            size = bankSize(handle, entry >> 16);
        }
        finally
        {
            closeFile(handle);
        }
        return size;
    }

    // Writes the key index to bank 1: 32 bit entry, 16 bit key length, key; 0xffffffff ends it.
    static void saveIndex(Object store[])
    {
        // Keys are encoded with the platform default encoding, which loadIndex uses to decode
        // them. The four trailing 0xFF bytes read back as entry -1 and end the list.
        Hashtable index = (KeyNormalizedTable)store[1];
        Object handle[] = openRecordStore((String)store[0]);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String key;
            int entry;
            for(Enumeration enumeration = index.keys(); enumeration.hasMoreElements();)
            {
                byte keyBytes[] = null;
                key = (String)enumeration.nextElement();
                entry = ((Integer)index.get(key)).intValue();
                out.write(entry >> 24);
                out.write(entry >> 16 & 0xff);
                out.write(entry >> 8 & 0xff);
                out.write(entry & 0xff);
                keyBytes = key.getBytes();
                out.write(keyBytes.length >> 8 & 0xff);
                out.write(keyBytes.length & 0xff);
                out.write(keyBytes, 0, keyBytes.length);
            }

            out.write(255);
            out.write(255);
            out.write(255);
            out.write(255);
            writeBank(handle, 1, out.toByteArray());
        }
        finally
        {
            closeFile(handle);
        }
    }

    /**
     * Reads bank 1 into the index and raises meta[0] and meta[1] to the highest bank and id seen,
     * so new writes continue after them. Read failures become a record store error (code 7).
     */
    private static void loadIndex(Object store[], Object handle[])
    {
        KeyNormalizedTable index = (KeyNormalizedTable)store[1];
        if(index == null)
        {
            index = new KeyNormalizedTable();
            store[1] = index;
        }
        byte indexData[];
        int pos = 0;
        try
        {
            indexData = readBank(handle, 1);
        }
        catch(Exception exception)
        {
            throw new ScriptException(7, exception);
        }
        while(pos < indexData.length) 
        {
            int entry = ((indexData[pos++] & 0xff) << 24) + ((indexData[pos++] & 0xff) << 16) + ((indexData[pos++] & 0xff) << 8) + (indexData[pos++] & 0xff);
            if(entry == -1)
                break;
            int keyLength = ((indexData[pos++] & 0xff) << 8) + (indexData[pos++] & 0xff);
            index.put(new String(indexData, pos, keyLength), new Integer(entry));
            if(getMeta(store)[0] < entry >> 16)
                getMeta(store)[0] = entry >> 16;
            if(getMeta(store)[1] < (entry & 0xffff))
                getMeta(store)[1] = entry & 0xffff;
            pos += keyLength;
        }
    }

    static String getStoreName(Object store[])
    {
        return (String)store[0];
    }

    static int getUsedBytes(Object store[])
    {
        return getMeta(store)[2];
    }

    static void setUsedBytes(Object store[], int usedBytes)
    {
        getMeta(store)[2] = usedBytes;
    }

    static KeyNormalizedTable getCache(Object store[])
    {
        return (KeyNormalizedTable)store[2];
    }

    // The last slot holds an int[] of metaLength entries.
    private static Object[] newStoreArray(int metaLength, int slots)
    {
        // newStoreArray(9, 9) gives an Object[10] with an int[9] in slot 9; a metaLength of 0
        // leaves the last slot null.
        Object store[] = new Object[slots + 1];
        if(metaLength > 0)
            store[slots] = new int[metaLength];
        return store;
    }

    /**
     * The meta array is read from the last slot; records built with metaLength 0 return null here.
     */
    static int[] getMeta(Object store[])
    {
        return (int[])store[store.length - 1];
    }
}
