/*
 * Boots the MIDlet, then starts a local HTTP server on a free port and points the program's base
 * setting at it. Every answer from the server first takes a permit from the slow semaphore, so the
 * test decides when a fetched document arrives. open keeps the opened screen in the static s,
 * which el, text, focused and pixel all read. keys waits for the worker before and after each key,
 * and expect polls for values that actions set on the worker thread.
 */
package com.jalnenix.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalnenix.midlets.Device;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Focus and keys through the containers, lists, popups and the waiting screen; scrollbar, bitmap font. */
public class ElementsTest {
	/**
	 * Canvas game-action codes, passed to Device.key.
	 */
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	static HttpServer server;
	/**
	 * Starts with no permits, so each release lets exactly one server answer through.
	 */
	static final Semaphore slow = new Semaphore(0);
	static Screen s;

	@BeforeClass
	public static void boot() throws Exception {
		Device.start("com.jalnenix.midlets.Main");
		Device.waitFor(() -> CanvasRenderer.activeScreen != null && CanvasRenderer.activeScreen.finished, 10000);
		// content server whose answer waits until the test lets it go
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			slow.acquireUninterruptibly();
			// The answer is a document with one st element named out.
			byte[] body = "<ngui r=\"t\"><st n=\"out\">loaded</st></ngui>".getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// Documents the program fetches go to this server.
		ScriptException.settings.put("base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void end() throws Exception {
		server.stop(0);
		Device.stop();
	}

	static void open(String url) {
		s = Worker.open(url);
	}

	/** Presses the keys, each once the actions of the last one have run (a busy screen drops keys). */
	static void keys(int... ks) {
		for (int k : ks) {
			// Waiting before the key keeps a busy screen from dropping it; waiting after lets the
			// key's actions finish before the next key.
			Worker.idle();
			Device.key(k);
			Worker.idle();
		}
	}

	/** Waits for the element to show the value (actions run on the worker thread). */
	static void expect(String name, String value) {
		// waitFor throws AssertionError on timeout; catching it and asserting again gives a
		// failure that shows the expected and actual values.
		try {
			Device.waitFor(() -> value.equals(text(name)), 2000);
		} catch (AssertionError e) {
			assertEquals(value, text(name));
		}
	}

	static Object[] el(String name) {
		return (Object[]) s.variables.get(name);
	}

	static String text(String name) {
		return CanvasRenderer.getText(el(name));
	}

	static boolean focused(String name) {
		// An element counts as focused when slot 5 of its meta array is not −1.
		return CanvasRenderer.getMeta(el(name))[5] != -1;
	}

	static int pixel(int x, int y) {
		// Alpha is masked off, so comparisons use 0xRRGGBB.
		return Device.paintToImage().getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void focusMovesThroughFieldsImagesListsAndCellsAndScrolls() {
		open("/elements/focus.xml");
		assertTrue(focused("t1"));
		keys(DOWN, FIRE);
		assertTrue(focused("img"));
		expect("out", "fire");
		keys(DOWN, RIGHT);
		assertTrue(focused("h2"));
		expect("out", "focus");
		keys(LEFT);
		assertTrue(focused("h1") && !focused("h2"));
		expect("out", "blur");
		keys(DOWN, RIGHT, DOWN);
		assertTrue(focused("c3"));
		keys(DOWN);
		assertTrue(focused("list"));
		// The Margin is reached from last's record through slot 0, slot 0 again, then slot 4; its
		// offsetY is the scroll checked below.
		Margin scr = (Margin) ((Object[]) ((Object[]) el("last")[0])[0])[4];
		// At most ten DOWN presses, so a focus that never reaches last fails the assert instead of
		// looping forever.
		for (int i = 0; i < 10 && !focused("last"); i++)
			keys(DOWN);
		assertTrue(focused("last"));
		// Subtracting the scroll gives last's position in the view; it must lie fully between 0
		// and s.height with a positive scroll.
		int y = CanvasRenderer.getY(el("last")) - scr.offsetY;
		assertTrue("last field in view at " + y, scr.offsetY > 0 && y >= 0 && y + CanvasRenderer.getHeight(el("last")) <= s.height);
		// Samples the right-most column at half the screen's height.
		assertEquals("scrollbar outline (sb, style 0)", 0xCCCCCC, pixel(s.width - 1, s.height / 2));
	}

	@Test
	public void listsMoveSelectToggleAndStep() {
		open("/elements/lists.xml");
		keys(DOWN, FIRE);
		expect("list", "2");
		keys(DOWN, DOWN, FIRE);
		assertTrue(focused("onoff"));
		expect("onoff", "1");
		keys(DOWN, FIRE, RIGHT, RIGHT, LEFT, FIRE);
		expect("spin", "y");
		expect("out", "spun");
	}

	@Test
	public void popupOpensWithItsFocusAndSoftbarLabelAndCloses() {
		open("/elements/popup.xml");
		// The pixel under the popup is sampled first; it must differ while the popup is open and
		// match again once it closes.
		int under = pixel(88, 44);
		keys(FIRE);
		// An open popup is counted in s.stack.
		Device.waitFor(() -> s.stack.size() == 1, 2000);
		expect("softkey.s1", "Close");
		assertNotEquals(under, pixel(88, 44));
		keys(DOWN, FIRE);
		expect("out", "picked");
		assertTrue(focused("opener")); // the screen keeps its focus under the popup
		keys(DOWN, FIRE);
		Device.waitFor(() -> s.stack.size() == 0, 2000);
		expect("softkey.s1", "Menu");
		assertEquals(under, pixel(88, 44));
		keys(FIRE); // again, now that the popup's text is laid out in segments
		Device.waitFor(() -> s.stack.size() == 1, 2000);
	}

	@Test
	public void waitingScreenShowsWhileTheDocumentLoads() {
		open("/elements/popup.xml");
		int before = pixel(0, 88);
		keys(DOWN);
		// Device.key is called directly, not keys, because keys would wait for the worker, which
		// stays blocked on the server until slow.release.
		Device.key(FIRE); // Load: fetched from the server, which waits
		// A running IdleTimer is the sign that the waiting screen is up.
		Device.waitFor(IdleTimer::isRunning, 5000);
		assertEquals("the waiting box outline", 0xCCCCCC, pixel(0, 88));
		slow.release();
		// Waits until the queue is empty, no event is running and the loaded document has replaced
		// s as the active screen.
		Device.waitFor(() -> !CanvasRenderer.worker.events.isBusy() && CanvasRenderer.activeScreen != s, 5000);
		// Syncs with the device before the pixel check, so the paint reflects the final state.
		Device.sync();
		assertTrue(!IdleTimer.isRunning() && pixel(0, 88) == before);
	}

	@Test
	public void boxesAndTablesPlaceTheirChildren() {
		open("/elements/layout.xml");
		int w = s.width;
		// With b placed at w − 20, a 20-pixel element follows it and the fill between them takes
		// the rest.
		assertEquals(w - 20, CanvasRenderer.getX(el("b"))); // fill takes the room between
		assertEquals(30, CanvasRenderer.getHeight((Object[]) el("b")[0])); // the row is as tall as its tallest
		assertEquals(w - 20, CanvasRenderer.getX(el("c"))); // ah="r"
		assertEquals(w / 2, CanvasRenderer.getWidth(el("d")));
		assertEquals(w, CanvasRenderer.getWidth(el("f"))); // colspan="2"
		s.setVariable("cell", "D"); // a container's value is its first child's
		assertEquals("D", text("d"));
	}

	@Test
	public void bitmapFontMeasuresAndDrawsItsGlyphsInItsColour() {
		open("/elements/font.xml"); // f.png: A = 3 opaque columns, B = 2 transparent ones
		int[] m = CanvasRenderer.getMeta(el("t"));
		assertEquals(5, m[4]);
		assertEquals(0xFF0000, pixel(m[1] + 1, m[2] + 1));
		assertEquals(PlainCanvas.BACKGROUND, pixel(m[1] + 4, m[2] + 1));
		assertEquals(0xFF0000, pixel(m[1] + 6, m[2] + 1));
	}

	@Test
	public void pageWithoutFocusScrollsByHalfAViewAnimated() {
		open("/elements/layout.xml");
		Margin root = (Margin) s.root[4];
		int max = CanvasRenderer.getHeight(el("page")) - s.height;
		// With a 200 ms duration the scroll runs as an animation, so each wait polls offsetY until
		// it lands.
		Margin.duration = 200;
		try {
			keys(DOWN);
			// On a 320-pixel view the first DOWN scrolls to 160, three more stop at max, and UP
			// returns to max − 160.
			Device.waitFor(() -> root.offsetY == s.height / 2, 2000);
			keys(DOWN, DOWN, DOWN);
			Device.waitFor(() -> root.offsetY == max, 2000);
			keys(UP);
			Device.waitFor(() -> root.offsetY == max - s.height / 2, 2000);
		} finally {
			// Restored in finally, so other tests get the old duration even if a wait times out.
			Margin.duration = 0;
		}
	}

	@Test
	public void popupHidesTheSoftbarAndRefusesAForeignDefaultFocus() {
		open("/elements/popup.xml");
		int h = CanvasRenderer.getHeight(el("bar"));
		// Events are posted straight to the screen; each waitFor polls the bar's height.
		s.postEvent("hide");
		Device.waitFor(() -> CanvasRenderer.getHeight(el("bar")) == 0, 2000);
		s.postEvent("shut");
		Device.waitFor(() -> CanvasRenderer.getHeight(el("bar")) == h, 2000);
		s.postEvent("bad");
		// bad opens the error screen; popScreen below closes it again.
		Device.waitFor(() -> CanvasRenderer.activeScreen != s, 2000); // the error screen, once shown
		Screen err = CanvasRenderer.activeScreen;
		assertTrue(CanvasRenderer.getText((Object[]) err.variables.get("message")).indexOf("not a subchild") > 0);
		assertEquals(0, s.stack.size());
		CanvasRenderer.popScreen();
	}
}
