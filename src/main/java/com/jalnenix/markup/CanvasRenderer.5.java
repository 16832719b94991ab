package com.jalnenix.markup;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class CanvasRenderer {
	public static final String platform = System.getProperty("microedition.platform");

	private static String[] tagNames = { "carousel", "table-menu",
			"progress-bar", "table", "tr", "thead", "tbody", "tfoot", "td",
			"popup", "waiting-screen", "barrel", "mbarrel", "softbar", "teaser",
			"va", "scr", "vbox", "hbox", "tick", "layer", "mirror" };

	static final String[] STYLE_KEYS = { "s1", "s1i", "s2", "s2i", "scl",
			"scli", "sop", "sopi" };

	private static String[] SOFTKEY_NAMES = { "oe", "os", "of", "ob" };

	private static Image[][] borderImagesUp;
	private static Image[][] altImages;
	static int[][] cellSizes;
	private static int[][] borderCache;
	private static int[] borderOffsetsUp;
	private static int[] borderOffsetsDown;
	private static int[] fontSizes;
	private static int[] borderAlphas;

	static TextFont[] fonts;
	static int[] colors;
	static int[] backgroundColors;
	private static Image[] icons;
	private static int[] backgroundColors2; // stack of saved clip rectangles
	private static int clipDepth = 0;
	static char separator;
	private static Command okCommand;
	private static Command backCommand;

	static Screen activeScreen;

	static volatile Canvas canvas = null;

	private static boolean isNokia;

	static ScriptException currentStyle; // error shown by processPending
	private static int dirtyFlags; // nesting depth of beginRepaint/endRepaint
	private static int dirtyMinX = Integer.MAX_VALUE, dirtyMinY = Integer.MAX_VALUE;
	private static int cachedWidth = Integer.MIN_VALUE, cachedHeight = Integer.MIN_VALUE;
	private static Canvas frontCanvas, canvas2; // MIDP-2 or Nokia canvas, and
												// the plain fallback canvas
	private static Object cache2; // lock for the dirty rectangle
	static String activeUrl;
	private static String[] childNamesCache;
	static MIDlet midlet;
	private static Stack contextStack;
	private static Hashtable cache;
	static Navigator navigator;
	private static String lastError;

	static int currentFlags;

	static int dirtyCount;

	static void drawFrame(int packed, boolean down, int x, int y, int w, int h,
			GraphicsContext g) {
		pushClip(g, x, y, w, h);
		try {

			if (!hasVisibleClip(g))
				return;

			int index = unpackHigh(packed);
			Image[] images = down ? altImages[index] : borderImagesUp[index];
			Image all = images[0];
			int[] cells = borderCache[index];
			if (cells == null)
				cells = cellSizes[index];

			if (all != null) {
				int m = all.getWidth(), n = all.getHeight();
				// top left
				pushClip(g, x, y, cells[0] + cells[4], cells[1] + cells[5]);
				g.drawImage(all, x, y, Graphics.LEFT | Graphics.TOP);
				restoreClip(g);
				// top right
				int j1 = cells[2] + cells[6];
				int j2 = cells[1] + cells[7];
				pushClip(g, x + w - j1, y, j1, j2);
				g.drawImage(all, x + w, y, Graphics.RIGHT | Graphics.TOP);
				restoreClip(g);
				// bottom left
				j1 = cells[0] + cells[8];
				j2 = cells[3] + cells[9];
				pushClip(g, x, y + h - j2, j1, j2);
				g.drawImage(all, x, y + h, Graphics.LEFT | Graphics.BOTTOM);
				restoreClip(g);
				// bottom right
				j1 = cells[2] + cells[10];
				j2 = cells[3] + cells[11];
				pushClip(g, x + w - j1, y + h - j2, j1, j2);
				g.drawImage(all, x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
				restoreClip(g);
				// top
				if (images[1] != null) {
					int i1 = x + cells[0] + cells[4];
					int j3 = y;
					int i2 = x + w - cells[2] + cells[6];
					int j4 = y + cells[1];
					tileImage(images[1], i1, j3, i2 - i1, j4 - j3, g);
				}

				// left
				if (images[2] != null) {
					int i3 = x;
					int j5 = y + cells[1] + cells[5];
					int i4 = x + cells[0];
					int j6 = y + h - cells[3] + cells[9];
					tileImage(images[2], i3, j5, i4 - i3, j6 - j5, g);
				}
				// right
				if (images[3] != null) {
					int i3 = x + w - cells[2];
					int j5 = y + cells[1] + cells[7];
					int i4 = x + w;
					int j6 = y + h - cells[3] + cells[11];
					tileImage(images[3], i3, j5, i4 - i3, j6 - j5, g);
				}

				// bottom
				if (images[4] != null) {
					int i5 = x + cells[0] + cells[8];
					int j7 = y + h - cells[3];
					int i6 = x + w - cells[2] + cells[10];
					int j8 = y + h;
					tileImage(images[4], i5, j7, i6 - i5, j8 - j7, g);
				}

				// center
				if (images[5] != null) {
					int i5 = x + cells[0];
					int j7 = y + cells[1];
					int i6 = x + w - cells[2];
					int j8 = y + h - cells[3];
					tileImage(images[5], i5, j7, i6 - i5, j8 - j7, g);
				}
			}

			if (borderOffsetsUp[index] != -1) {
				g.setColor(down ? borderOffsetsDown[index]
						: borderOffsetsUp[index]);
				g.fillRect(x, y, w, h);
			}
			if (fontSizes[index] != -1) {
				g.setColor(down ? borderAlphas[index] : fontSizes[index]);
				g.fillRect(x + cells[0], y + cells[1], w - cells[0] - cells[2],
						h - cells[1] - cells[3]);
			}
		} finally {
			restoreClip(g);
		}
	}

	private static void initDefaults() {
		fonts = new TextFont[64];
		colors = new int[64];
		backgroundColors = new int[64];
		icons = new Image[64];

		TextFont font = FontFactory.defaultFont();
		for (int i = 0; i < 64; i++) {
			fonts[i] = font;
			colors[i] = 0x999999;
			backgroundColors[i] = 0xFFFFFF;
		}
	}

	public static int unpackLow(int packed) {
		return packed & 0x3f;
	}

	public static int unpackMid(int packed) {
		return (packed & 0xfc0) >> 6;
	}

	public static int unpackHigh(int packed) {
		return (packed & 0x3f000) >> 12;
	}

	public static int packIndex(int pos1_bit1, int pos2_bit2, int pos3_bit3) {
		return pos1_bit1 | (pos2_bit2 << 6) | (pos3_bit3 << 12);
	}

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

	static boolean hasVisibleClip(GraphicsContext g) {
		return g.graphics.getClipWidth() > 0 && g.graphics.getClipHeight() > 0;
	}

	static void pushClip(GraphicsContext g, int x, int y, int width, int height) {
		int x2 = g.graphics.getClipX();
		int y2 = g.graphics.getClipY();
		int width2 = g.graphics.getClipWidth();
		int height2 = g.graphics.getClipHeight();
		pushValue(height2);
		pushValue(width2);
		pushValue(y2);
		pushValue(x2);
		g.graphics.clipRect(x, y, width, height);
	}

	static void restoreClip(GraphicsContext g) {
		g.setClip(popValue(), popValue(), popValue(), popValue());
	}

	private static int popValue() {
		return backgroundColors2[--clipDepth];
	}

	private static void pushValue(int value) {
		backgroundColors2[clipDepth++] = value;
	}

	private static Object[] newRecordOf5(int v4, int v0, int v1, int v2, int v3) {
		Object[] record = newStoreArray(5, 0);
		getMeta(record)[4] = v4;
		getMeta(record)[0] = v0;
		getMeta(record)[1] = v1;
		getMeta(record)[2] = v2;
		getMeta(record)[3] = v3;
		return record;
	}

	private static Object[] newRecordOf4(int v0, int v1, int v2, int v3) {
		Object[] record = newStoreArray(4, 0);
		getMeta(record)[0] = v0;
		getMeta(record)[1] = v1;
		getMeta(record)[2] = v2;
		getMeta(record)[3] = v3;
		return record;
	}

	private static Object[] newFontRecord(TextFont font, int value, String item) {
		Object[] record = newStoreArray(2, 2);
		record[0] = font;
		record[1] = item;
		getMeta(record)[1] = value;
		return record;
	}

	private static int fontHeightOf(Object[] record) {
		return ((TextFont) record[0]).height();
	}

	// parser state: the text ends with '=' as end marker, meta[0] holds the
	// number of decimal places
	static Object[] newAssignment(String expression, int decimalLen) {
		Object[] state = newStoreArray(3, 1);
		state[0] = expression + '=';
		getMeta(state)[0] = decimalLen;
		return state;
	}

	// this is a recursive descent expression evaluator
	static long evaluateExpression(Object[] state, Screen bindings) {
		getMeta(state)[1] = 0;
		advanceChar(state);
		return evaluateSum(state, getMeta(state)[0], bindings);
	}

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
				result = (result * powerOfTen(decimalLen)) % evaluateAtom(fields, decimalLen, bindings);
			}
		}
		return result;
	}

	private static long evaluateAtom(Object[] fields, int decimalLen, Screen bindings) {
		char c = (char) getMeta(fields)[2];
		long result;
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
			result = evaluateExpression(
					newAssignment(bindings.getString(id), getMeta(fields)[0]), bindings);
		} else if (c == '(') {
			advanceChar(fields);
			result = evaluateSum(fields, decimalLen, bindings);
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

	private static void advanceChar(Object[] fields) {
		do {
			char nc = ((String) fields[0]).charAt(getMeta(fields)[1]++);
			getMeta(fields)[2] = nc;
		} while ((char) getMeta(fields)[2] == ' ');
	}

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
		Screen screen = (Screen) dialog[0];
		screen.paint();
		if (command == okCommand || command == List.SELECT_COMMAND) {
			int type = getKind(dialog);
			Object[] model = getInnerRecord(dialog);
			Displayable displ = (Displayable) dialog[1];
			switch (type) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				setText(model, ((TextBox) displ).getString());
				relayout(model);
				String action = getItemText(getInnerRecord(dialog), 0);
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

	static final Object getResource(String name) {
		return currentScreen().getVariable(name);
	}

	static void flushRepaints() {
		canvas.serviceRepaints();
	}

	static boolean processPending() {
		if (currentStyle != null) {
			try {
				Thread.sleep(1000);
				showError(currentStyle);
				currentStyle = null;
			} catch (InterruptedException ie) {

			} catch (Exception e) {
			} catch (Throwable t) {
			}
			return true;
		}
		return false;
	}

	// mark the area of a node dirty, in screen coordinates
	static final void renderTree(Object[] node) {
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
				dirtyRectX -= m.left;
				dirtyRectY -= m.top;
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
		int x2 = x + w, y2 = y + h;
		synchronized (cache2) {
			if (dirtyMinX > x)
				dirtyMinX = x;
			if (dirtyMinY > y)
				dirtyMinY = y;
			if (cachedWidth < x2)
				cachedWidth = x2;
			if (cachedHeight < y2)
				cachedHeight = y2;
		}
	}

	// begin a repaint
	static void beginRepaint() {
		synchronized (cache2) {
			if (++dirtyFlags == 1) {
				dirtyMinX = Integer.MAX_VALUE;
				dirtyMinY = Integer.MAX_VALUE;
				cachedWidth = Integer.MIN_VALUE;
				cachedHeight = Integer.MIN_VALUE;
			}
		}
	}

	// end a repaint
	static void endRepaint() {

		int nx = 0, ny = 0, nw = 0, nh = 0;
		boolean repaint = false;
		synchronized (cache2) {
			if (--dirtyFlags == 0) {
				if (dirtyMinX != Integer.MAX_VALUE
						|| dirtyMinY != Integer.MAX_VALUE
						|| cachedWidth != Integer.MIN_VALUE
						|| cachedHeight != Integer.MIN_VALUE) {
					nx = dirtyMinX;
					ny = dirtyMinY;
					nw = cachedWidth - dirtyMinX;
					nh = cachedHeight - dirtyMinY;
					repaint = true;
				}
			}
		}

		if (repaint) {
			final boolean partial = "true".equals(getPropertyOr(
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
			if ((profiles = System.getProperty("microedition.profiles")) == null) {
				profiles = "MIDP-1.0";
			}
			if (profiles.indexOf("MIDP-2") == -1)
				return false;
			frontCanvas = (Canvas) Class
					.forName("com.jalnenix.a.a.at").newInstance();
			canvas2 = null;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean tryNokiaCanvas() {
		try {
			Class
			.forName("com.nokia.mid.ui.FullCanvas");
			frontCanvas = (Canvas) Class.forName("NokiaUiCanvas")
			.newInstance();
			canvas2 = null;
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	static Canvas getPlainCanvas() {
		if (canvas2 != null)
			return canvas2;
		canvas2 = new PlainCanvas();
		frontCanvas = null;
		return canvas2;
	}

	// parse a jalnenix element
	private static void parseElement(Screen screen, Object[] element) {
		String tag;

		if ("ngui".equals(tag = (String) element[2])) {
			Vector styles = new Vector();
			LayoutTree tree = new LayoutTree();
			Vector variables = new Vector();
			Hashtable classes = new Hashtable();
			parseElements(screen, element, tree, variables, classes, styles,
					true);
			if (styles.size() == 0)
				styles.addElement(createContainer(true));

			boolean sb = getBoolAttribute(element, "sb", false);
			Object[] content = (Object[]) styles.elementAt(0);
			Object[] root;
			setKind(root = newStoreArray(6, 5), 8208);
			getMeta(root)[5] = -1;
			root[4] = new Margin(root, content, sb);
			screen.root = root;
			screen.initialize(tree, variables, classes, getBoolAttribute(element, "full", true));
			// screen holder at the top of the tree
			Object[] holder;
			setKind(holder = newStoreArray(1, 1), 1);
			holder[0] = screen;
			root[0] = holder;
			Object[] selected;
			if ((selected = requireFocusable(getAttribute(element, "sel"), screen)) != null) {
				updateState(selected, null);
			} else {
				tryFocus(root, true, false);
			}

			if ("t".equals(getAttribute(element, "r"))) {
				screen.finished = true;
				refreshTop();
			}
		} else if ("data".equals(tag)) {
			loadData(screen, element);
		} else
			throw new ScriptException(4, "Unknown element " + tag);
	}
}
