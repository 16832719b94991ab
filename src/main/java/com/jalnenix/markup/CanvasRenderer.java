package com.jalnenix.markup;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
* Element handling for the markup renderer.
*/
public final class CanvasRenderer {

  public static final String platform = System.getProperty("microedition.platform");
  private static String elementTags[] = {
    "carousel", "table-menu", "progress-bar", "table", "tr", "thead", "tbody", "tfoot",
    "td", "popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser", "va", "scr", "vbox", "hbox",
    "tick", "layer", "mirror"
  };
  static final String softkeyStyles[] = {"s1", "s1i", "s2", "s2i", "scl", "scli", "sop", "sopi"};
  private static String overlayKeys[] = {"oe", "os", "of", "ob"};
  private static int overlayIndexes[] = {0, 0, 1, 2};
  private static volatile boolean repaintSuspended;

  // layouter stuff
  private static Image altImages[][];
  private static Image borderImagesUp[][];
  static int cellSizes[][];
  private static int borderCache[][];
  private static int fontSizes[];
  private static int borderAlphas[];
  private static int borderOffsetsUp[];
  private static int borderOffsetsDown[];
  static FontStyle fonts[];
  static int colors[];
  static int backgroundColors[];
  private static Image icons[];
  private static int backgroundColors2[];
  private static int pendingCount = 0;
  static char separator;
  private static Command okCommand;
  private static Command backCommand;

  // pane stuff
  static Screen activeScreen;
  static int focusIndex;
  static Vector pending = null;
  static Object rootElement[];
  static int counter;
  static volatile Canvas frontCanvas = null;
  private static boolean isNokia = platform != null && (platform.startsWith("Nokia") || "j2me".equals(platform));
  static RenderException lastError;
  private static int dirtyFlags;
  private static int dirtyMinX = Integer.MAX_VALUE, dirtyMinY = Integer.MAX_VALUE;
  private static int cachedWidth = Integer.MIN_VALUE, cachedHeight = Integer.MIN_VALUE;
  private static Canvas canvas2;
  private static Canvas backCanvas;
  private static Object cache2;

  // sync stuff
  static Object lock;
  static String activeUrl;
  private static String basePath;
  private static byte buffer[];
  private static String values[];
  private static String keys[];

  // io stuff
  static Config config;
  static DisplayController displayController;
  private static volatile Object cachedObject;

  // midlet stuff
  static MIDlet midlet;
  private static Stack contextStack;
  private static Hashtable cache;
  static Pager eventListener;
  private static byte buffer2[];
  private static String localDir = "c:/other/";
  static int currentFlags = 0, dirtyCount = 0;

  /**
  Returns current version number.
  */
  static String getVersion() {
    return "0.9";
  }

  /**
  Checks if an element is of kind 15 or 16.
  */
  static boolean isWaiting(Object element[]) {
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
  static boolean handleKey(Object element[]) {
    switch (getKind(element)) {
      case 1:
      case 8201:
        return isCurrent((Screen) element[0]);
      case 8202:
        return IdleTimer.isRunning();
      default:
        return handleKey(getParent(element));
    }
  }

  /**
  Returns pane containing given element.
  */
  static Screen findScreen(Object element[]) {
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
        return isSelected(element);
      case 10:
      case 11:
      case 12:
      case 17:
      case 25:
        return false;
      case 13:
      case 23:
        return hasItems(element);
      case 15:
        if (isSelected(element) && childCount(getItems(element)) > 0)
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
        throw new RenderException(0, new StringBuffer().append("Invalid type ").append(getKind(element)).toString());
    }
  }

  /**
  Updates state of the given element and its ancestors.
  */
  static void updateState(Object element[], Object child[]) {
    switch (getKind(element)) {
      case 1:
      case 8202:
        return;

      case 15:
        if (getMeta(element)[5] == -1) {
          resetSelection(element, false);
          updateState(getParent(element), element);
        }
        return;

      case 16:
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
        fireItemChanged(element);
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
    Screen pane;
    if ((pane = findScreen(element)) != null && pane.initialized)
      pane.postEvent(getText(element, 2));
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
      case 15:
        int state;
        if ((state = getMeta(element)[5]) == 0)
          notifyCurrent(getText(element, 0));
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
        throw new RenderException(0, new StringBuffer().append("Invalid type ").append(getKind(element)).toString());
    }
  }

  /**
  Sets focus to an element, to its first or last child where it has several.
  */
  static boolean tryFocus(Object element[], boolean first, boolean check) {
    fireItemChanged(element);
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
        if (check && !isLayoutValid(element))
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
        if (check && !isLayoutValid(element))
          return false;
        getMeta(element)[5] = 0;
        return true;
      case 15:
        return resetSelection(element, check);
      case 16: {
        if (childCount(getItems(element)) == 0) {
          getMeta(element)[5] = -2;
          return true;
        }
        int index = first ? 0 : childCount(getItems(element)) - 1;
        if (check && !layoutItem(element, index, 2))
          return false;
        getMeta(element)[5] = index;
        return true;
      }
      case 18: {
        if (!hasChildren(element)) {
          if (check && !focusChild(element, 0, true))
            return false;
          getMeta(element)[5] = 0;
          return true;
        }
        int index;
        if (first) {
          index = 0;
        } else {
          index = ((Vector) element[5]).size() / 2 - 1;
        }
        if (check && !clipItem(element, index))
          return false;
        getMeta(element)[5] = index;
        paintItem(element, index);
        return true;
      }
      case 19:
        notifyCurrent(getText(element, 0));
        return false;
      case 20:
      case 21:
        return false;
      case 22:
        return false;
      default:
        throw new RenderException(0, new StringBuffer().append("Invalid type ").append(getKind(element)).toString());
    }
  }

  /**
  Checks if focus may move within the element in the given direction.
  */
  static boolean canMove(Object target[], boolean flag) {
    if (isWrapped(target)) {
      return ((ElementBehavior) target[4]).canMove(target, flag);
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
        if (!flag)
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
        if ((getMeta(target)[8] & 0x80000000) == 0 && !flag)
          return true;
        return false;
      case 15:
        if (!flag)
          return true;
        return false;
      case 16:
        if (!flag)
          return true;
        return false;
      case 18:
        if (!flag)
          return true;
        return false;
      case 19:
        return false;
      case 20:
        return flag;
      case 21:
        if (!flag)
          return true;
        return false;
      case 22:
        return false;
      case 23:
        return false;
      default:
        throw new RenderException(0, new StringBuffer().append("Invalid type ").append(getKind(target)).toString());
    }
  }

  /**
  Returns current element focus level.
  */
  static int getLevel(Object target[]) {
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
        throw new RenderException(0, new StringBuffer().append("Invalid type ").append(getKind(target)).toString());
    }
  }

  /**
   Passes an event up to the nearest pane or event target.
   */
  private static boolean dispatchEvent(Object o[], int actCode, int selKey, int keyCode, int dir) {
    return dispatchEventTo(o, actCode, selKey, keyCode, dir, false);
  }

  static boolean dispatchEventTo(Object o[], int actionCode, int type, int val, int dir, boolean targetFocus) {
    switch (getKind(o)) {
      case 1:
      case 8201:
      case 8202:
        return true;
      case 8208:
        return ((EventTarget) o[4]).dispatchEvent(o, actionCode, type, val, dir, targetFocus);
      default:
        return dispatchEventTo(getParent(o), actionCode, type, val, dir, targetFocus);
    }
  }

  /**
   This is the state transitions facility.
   */
  static boolean handleCommand(Object o[], int key, int action) {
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
        if (action != 8)
          return false;
        int kind;
        if ((kind = getKind(o)) == 14) {
          notifyCurrent(getText(o, 0));
        } else {
          Screen screen = activeScreen;
          String title = (String) o[5];
          int maxLength = getMeta(o)[7];
          if (backCommand == okCommand) {
            okCommand = new Command(localize("MIDC_OK", "Ok"), 4, 1);
            backCommand = new Command(localize("MIDC_CANCEL", "Cancel"), 3, 1);
          }
          // open a native text editor for the element
          Object editor[];
          (editor = createElement(1, 3))[2] = o;
          setKind(editor, kind);
          editor[0] = screen;
          int editorKind = getKind(editor);
          Object source[] = getSource(editor);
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
              if ((text = getValue(source)).length() > maxLength && maxLength != -1)
                text = text.substring(0, maxLength);
              int size = maxLength == -1 ? editorKind == 3 ? 4000 : 1000 : maxLength;
              int constraints;
              switch (editorKind) {
                case 2:
                  constraints = 5;
                  break;
                case 3:
                  constraints = 0;
                  break;
                case 4:
                  constraints = 1;
                  break;
                case 5:
                  constraints = 2;
                  break;
                case 6:
                  constraints = 65536;
                  break;
                case 7:
                  constraints = 3;
                  break;
                case 8:
                  constraints = 4;
                  break;
                case 9:
                  constraints = 65538;
                  break;
                case 16:
                  constraints = 1;
                  break;
                default:
                  throw new RenderException(0, new StringBuffer().append("Invalid type ").append(editorKind).toString());
              }
              TextBox box = new TextBox(title, text, size, constraints);
              editor[1] = box;
              Displayable displayable;
              (displayable = (Displayable) editor[1]).addCommand(okCommand);
              displayable.addCommand(backCommand);
              displayable.setCommandListener(RenderException.commandListener(editor));
              show((Displayable) editor[1]);
              break;
            }
            default:
              throw new RenderException(0, new StringBuffer().append("Invalid type ").append(editorKind).toString());
          }
        }
        return true;
      }
      case 13:
      case 23:
      case 24:
        if (action != 8)
          return false;
        notifyCurrent(getText(o, 0));
        return true;
      case 15: {
        int state = getMeta(o)[5];
        if (action == 8) {
          if (childCount(getItems(o)) == 2) {
            if (findSelectedIndex(o) == 0)
              moveFocusDown(o);
            else
              moveFocusUp(o);
            getMeta(o)[5] = -2;
            notifyCurrent(getText(o, 0));
          } else if (state == -2) {
            getMeta(o)[5] = 0;
          } else {
            getMeta(o)[5] = -2;
            notifyCurrent(getText(o, 0));
          }
          relayout(o);
          return true;
        }
        if (state == 0) {
          if (action == 2) {
            moveFocusUp(o);
            return true;
          }
          if (action == 5) {
            moveFocusDown(o);
            return true;
          }
        }
        return false;
      }
      case 16: {
        if (getMeta(o)[5] == -1)
          return false;
        if (action == 8) {
          int selected = getMeta(o)[5];
          clearSelectionExcept(o, selected);
          setChildText(getItems(o), selected, "t");
          relayout(o);
          notifyCurrent(getText(o, 0));
          return true;
        }
        int previous;
        int j = previous = getMeta(o)[5];
        switch (action) {
          case 1:
            j--;
            break;
          case 2:
            return false;
          case 5:
            return false;
          case 6:
            j++;
            break;
          default:
            break;
        }
        if (j >= 0 && j < childCount(getItems(o))) {
          if (!layoutItem(o, j, 2))
            return false;
          setChildText(getItems(o), previous, "");
          setChildText(getItems(o), j, "t");
          relayout(o);
          getMeta(o)[5] = j;
          return true;
        }
        return false;
      }
      case 18:
        switch (action) {
          case 1:
          case 6: {
            int i;
            int k = (i = getMeta(o)[5]) + (action == 6 ? 1 : -1);
            boolean flag;
            int count = (flag = hasChildren(o)) ? ((Vector) o[5]).size() / 2 : ((Vector) o[3]).size();
            if (k >= 0 && k < count) {
              if (!flag) {
                k = action == 6 ? count - 1 : 0;
                if (!focusChild(o, k, false))
                  return true;
              } else if (!clipItem(o, k)) {
                return true;
              }
              getMeta(o)[5] = k;
              if (flag) {
                paintItem(o, i);
                paintItem(o, k);
              }
              return true;
            }
            return false;
          }
          case 8:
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
  static void paintRegion(Object o[], int x1, int y1, int x2, int y2) {
    switch (getKind(o)) {
      case 1:
      case 8201:
      case 8202:
        if ((Screen) o[0] != null) {
          ((Screen) o[0]).repaintRegion(x1, y1, x2, y2);
          return;
        }
        break;
      case 16:
        if (!repaintSuspended)
          paintRegion(getParent(o), x1, y1, x2, y2);
        return;
      case 8208:
        ((EventTarget) o[4]).paintRegion(o, x1, y1, x2, y2);
        return;
      default:
        paintRegion(getParent(o), x1, y1, x2, y2);
        break;
    }
  }

  /**
  Invalidates the element's layout and redraws the active pane.
  */
  static boolean flushEvents(Object target[]) {
    return processEvents(target, false);
  }

  private static boolean processEvents(Object target[], boolean deferRepaint) {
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
      if (contextStack.size() > 0 && (pane = topScreen()) != null && pane == activeScreen) {
        activeScreen.redraw(false);
        repaint = true;
      }
    }
    if (repaint && !deferRepaint) {
      flushRepaint();
      return true;
    }
    return repaint;
  }
}
