/*
 * Drives the MIDlet in headless MicroEmulator and checks menus, animations and layers by painting
 * the screen and sampling pixels. boot waits for the first finished screen, and open waits for a
 * new one. Elements are Object[] entries in the active screen's variables, and their meta arrays
 * give x, y, width and height at 1 to 4. key waits for the worker before each press. fire then
 * waits for the action to write the expected text into "out".
 */
package com.jalnenix.markup;

import static org.junit.Assert.*;

import com.jalnenix.midlets.Device;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Element behaviours in MicroEmulator: barrels, carousels, table menu, teaser, progress bar, ticker, il, layer, mirror. */
public class WidgetsTest {
	/**
	 * The constants are 24-bit RGB values, compared against pixels once rgb has removed the alpha
	 * byte.
	 */
	static final int R = 0xff0000, G = 0x00ff00, B = 0x0000ff, Y = 0xffff00;

	@BeforeClass
	public static void boot() {
		Device.start("com.jalnenix.midlets.Main");
		Device.waitFor(() -> CanvasRenderer.activeScreen != null && CanvasRenderer.activeScreen.finished, 10000);
	}

	/** Opens the document as a `com` action does and waits until its screen is shown. */
	static void open(String url) {
		// Keeping the old screen makes the wait hold out for a different screen, not the old
		// finished one.
		Screen before = CanvasRenderer.activeScreen;
		ScriptException.openUrl(url);
		Device.waitFor(() -> CanvasRenderer.activeScreen != before && CanvasRenderer.activeScreen.finished, 10000);
		// Queued repaints and layout must run before a test paints or reads positions.
		Device.sync();
	}

	static Object[] el(String name) {
		return (Object[]) CanvasRenderer.activeScreen.variables.get(name);
	}

	static Object[] item(String name, int i) {
		return CanvasRenderer.getChild(el(name), i);
	}

	static int rgb(BufferedImage shot, int x, int y) {
		// The mask drops the alpha byte, so an opaque red pixel 0xffff0000 reads as 0xff0000.
		return shot.getRGB(x, y) & 0xffffff;
	}

	/** Colour at the centre of the element. */
	static int centre(BufferedImage shot, Object[] e) {
		// For an element at (10,20) that is 16 wide and 8 high, this samples (18,24).
		int[] m = CanvasRenderer.getMeta(e);
		return rgb(shot, m[1] + m[3] / 2, m[2] + m[4] / 2);
	}

	/** Presses a key once the worker is idle: the screen drops keys while an action runs. */
	static void key(int k) {
		Worker.idle();
		Device.key(k);
	}

	/** Presses the keys, then FIRE, and waits for the fired action to write out. */
	static void fire(String expected, int... keys) {
		for (int k : keys)
			key(k);
		key(Canvas.FIRE);
		// Resetting to "-" lets a later fire that expects the same letter see a fresh write, as
		// with the two "g" results in a row.
		Device.waitFor(() -> expected.equals(CanvasRenderer.getText(el("out"))), 3000);
		CanvasRenderer.setText(el("out"), "-");
	}

	@Test
	public void menusShowTheirItemsAndMoveTheSelection() {
		open("/widgets/menus.xml");
		BufferedImage shot = Device.paintToImage();
		int[] colours = {R, G, B, Y};
		// Item i of each menu is expected to paint colours[i], so the second item is green.
		for (String menu : new String[] {"barrel", "mbarrel", "carousel", "menu"})
			for (int i = 0; i < CanvasRenderer.getChildren(el(menu)).size(); i++)
				assertEquals(menu + " item " + i, colours[i], centre(shot, item(menu, i)));
		assertEquals("flat carousel: the front item over the back one", R, centre(shot, item("flat", 0)));
		assertEquals("teaser: first item", R, centre(shot, item("teaser", 0)));

		fire("g", Canvas.RIGHT);
		// Once RIGHT has selected the second item, the barrel has slid it to the left edge.
		assertEquals("selection first", 0, CanvasRenderer.getX(item("barrel", 1)));
		fire("b", Canvas.LEFT, Canvas.LEFT);

		fire("g", Canvas.DOWN, Canvas.RIGHT);
		// For a barrel 80 wide this expects x = (80 - 16) / 2 = 32.
		assertEquals("mbarrel: selection centred", (CanvasRenderer.getWidth(el("mbarrel")) - 16) / 2, CanvasRenderer.getX(item("mbarrel", 1)));

		fire("g", Canvas.DOWN, Canvas.RIGHT);
		for (int i : new int[] {0, 2, 3})
			assertTrue("carousel: selection in front", CanvasRenderer.getY(item("carousel", 1)) > CanvasRenderer.getY(item("carousel", i)));

		fire("y", Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT);

		key(Canvas.DOWN);
		// DOWN moves the focus to the teaser, and its front item changes only after a repaint.
		Device.waitFor(() -> centre(Device.paintToImage(), item("teaser", 0)) == G, 5000);
		fire("g");
	}

	@Test
	public void animationsMoveAndLayersPaint() throws Exception {
		open("/widgets/anim.xml");
		Object[] bar = el("*v"), tick = el("tick"), scroll = el("scroll"), anim = el("anim");
		key(Canvas.FIRE);
		Device.waitFor(() -> "40".equals(CanvasRenderer.getText(bar)), 3000);
		Device.sync();
		BufferedImage shot = Device.paintToImage();
		int[] b = CanvasRenderer.getMeta(bar);
		// For a bar at x 0 and 100 wide, pixel 39 must be filled and pixel 41 empty.
		assertEquals("40% filled", R, rgb(shot, b[1] + b[3] * 40 / 100 - 1, b[2] + 1));
		assertEquals(0, rgb(shot, b[1] + b[3] * 40 / 100 + 1, b[2] + 1));

		int[] l = CanvasRenderer.getMeta(el("layer"));
		assertEquals("strip over yellow", R, rgb(shot, l[1] + 2, l[2] + 2));
		assertEquals(Y, rgb(shot, l[1] + 12, l[2] + 2));
		assertEquals(B, rgb(shot, l[1] + 2, l[2] + 20));

		int[] g = CanvasRenderer.getMeta(item("mirror", 0));
		// 0xa8 is 168, about 66% of 255.
		assertEquals("66% green under the image", 0x00a800, rgb(shot, g[1] + 2, g[2] + g[4] + 5));
		int[] t = CanvasRenderer.getMeta(item("tmirror", 0));
		// The area checked is the item's own height, starting 5 pixels above the item.
		assertTrue("text reflected above", lit(shot, t[1], t[2] - 5 - t[4], t[3], t[4]) > 0);

		// These readings are the baseline before the ticker and scroller move.
		int tickX = left(shot, CanvasRenderer.getMeta(tick)), scrolled = lineHash(shot, CanvasRenderer.getMeta(scroll));
		Set<Integer> frames = new HashSet<>();
		// Fifteen samples 50 ms apart must include all three il frame colours.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(50);
			frames.add(centre(Device.paintToImage(), anim));
		}
		shot = Device.paintToImage();
		assertTrue("ticker runs left", left(shot, CanvasRenderer.getMeta(tick)) < tickX);
		assertNotEquals("text scrolled", scrolled, lineHash(shot, CanvasRenderer.getMeta(scroll)));
		assertEquals("il frames", new HashSet<>(java.util.Arrays.asList(R, G, B)), frames);
	}

	@Test
	public void barrelCursorShowsTheFocusAndTheSelectionSlides() {
		open("/widgets/rules.xml");
		assertEquals("uf while not focused", 0x0050c8, centre(Device.paintToImage(), item("barrel", 0)));
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals("cursor over the item", Y, centre(Device.paintToImage(), item("barrel", 0)));
		key(Canvas.RIGHT);
		// This is read right after the key, while the slide is still running.
		assertNotEquals("on its way", 0, CanvasRenderer.getX(item("barrel", 1)));
		Device.waitFor(() -> CanvasRenderer.getX(item("barrel", 1)) == 0, 3000);
	}

	@Test
	public void tableMenuScrollsToTheSelectedRowAndPassesEdgeKeysOn() {
		open("/widgets/rules.xml");
		int top = CanvasRenderer.getY(el("menu"));
		assertEquals(16, CanvasRenderer.getHeight(el("menu")));
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals("row 2 scrolled in", top, CanvasRenderer.getY(item("menu", 2)));
		assertTrue(CanvasRenderer.getY(item("menu", 0)) < top);
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		// Two RIGHT presses move the menu's selection index at meta[5] to 3.
		assertEquals(3, CanvasRenderer.getMeta(el("menu"))[5]);
		key(Canvas.UP);
		key(Canvas.UP);
		assertEquals("row 1 back", top, CanvasRenderer.getY(item("menu", 1)));
		// UP from the first row hands the focus on, so the menu reports -1 and the barrel above
		// takes it.
		assertEquals("focus left upwards", -1, CanvasRenderer.getMeta(el("menu"))[5]);
		assertTrue(CanvasRenderer.getMeta(el("barrel"))[5] >= 0);
	}

	@Test
	public void verticalProgressBarFillsUpwardsOutOfSizeAndClamps() {
		open("/widgets/rules.xml");
		Object[] bar = el("*p");
		int[] m = CanvasRenderer.getMeta(bar);
		key(Canvas.FIRE);
		Device.waitFor(() -> "50".equals(CanvasRenderer.getText(bar)), 3000);
		Device.sync();
		BufferedImage shot = Device.paintToImage();
		// With a bar 80 high, fill is 80 * 50 / 200 = 20, so row y+60 is red and row y+59 is
		// empty.
		int fill = m[4] * 50 / 200;
		assertEquals(R, rgb(shot, m[1] + 1, m[2] + m[4] - fill));
		assertEquals(0, rgb(shot, m[1] + 1, m[2] + m[4] - fill - 1));
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		// 300 is beyond 200, so the fill clamps and the top row turns red.
		Device.waitFor(() -> "300".equals(CanvasRenderer.getText(bar)), 3000);
		Device.sync();
		assertEquals("full at size", R, rgb(Device.paintToImage(), m[1] + 1, m[2]));
	}

	@Test
	public void leavingTheScreenStopsItsAnimations() {
		open("/widgets/rules.xml");
		Screen s = CanvasRenderer.activeScreen;
		// Going Back only counts if the screen had at least one scheduled task to stop.
		Device.waitFor(() -> tasksOf(s) > 0, 3000);
		Device.command("Back");
		Device.waitFor(() -> CanvasRenderer.activeScreen != s && tasksOf(s) == 0, 3000);
	}

	static int tasksOf(Screen s) {
		int n = 0;
		for (Object t : TaskScheduler.getTasks().toArray())
			if (CanvasRenderer.findScreen(((ScheduledTimer) t).task.element) == s) n++;
		return n;
	}

	/** Number of lit pixels in the area. */
	static int lit(BufferedImage shot, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (rgb(shot, i, j) != 0) n++;
		return n;
	}

	/** Left end of the lit pixels in the element's area. */
	static int left(BufferedImage shot, int[] m) {
		// Columns are scanned from the left, and one past the right edge is returned when none is
		// lit.
		for (int i = m[1]; i < m[1] + m[3]; i++)
			if (lit(shot, i, m[2], 1, m[4]) > 0) return i;
		return m[1] + m[3];
	}

	/** Hash of the pixels in the element's area. */
	static int lineHash(BufferedImage shot, int[] m) {
		int h = 0;
		for (int i = m[1]; i < m[1] + m[3]; i++)
			for (int j = m[2]; j < m[2] + m[4]; j++)
				h = 31 * h + rgb(shot, i, j);
		return h;
	}
}
