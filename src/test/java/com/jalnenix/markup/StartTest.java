package com.jalnenix.markup;

import static org.junit.Assert.*;

import com.jalnenix.midlets.Device;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, show a screen and destroyApp: the MIDlet in MicroEmulator's headless device, on midc.start.xml. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static Displayable first;

	@BeforeClass
	public static void boot() {
		Device.start("com.jalnenix.midlets.Main");
		// Read right after start, before any waiting, so it is the splash.
		first = Device.current();
		waitForFirstScreen();
	}

	static void waitForFirstScreen() {
		// Also requires the canvas to be the current Displayable, so the splash has gone.
		Device.waitFor(() -> CanvasRenderer.activeScreen != null && CanvasRenderer.activeScreen.finished
				&& Device.current() == CanvasRenderer.canvas, 10000);
	}

	static Object[] element(String name) {
		return (Object[]) CanvasRenderer.activeScreen.variables.get(name);
	}

	@Test
	public void a_startShowsTheSplashThenTheFirstScreen() {
		assertTrue(first instanceof SplashCanvas);
		assertEquals(1, CanvasRenderer.screenCount());
		assertEquals("midc", CanvasRenderer.getText(element("title")));
		assertEquals("World", CanvasRenderer.getText(element("name")));
	}

	@Test
	public void b_screenIsLaidOutAndPaintedWithTheStyles() {
		int[] title = CanvasRenderer.getMeta(element("title")), rich = CanvasRenderer.getMeta(element("rich"));
		int[] logo = CanvasRenderer.getMeta(element("logo"));
		int[] end = CanvasRenderer.getMeta(element("end"));
		// rich starts exactly where title ends, at y plus height.
		assertEquals(title[2] + title[4], rich[2]);
		assertTrue("br makes a second line", rich[4] >= 2 * title[4]);
		assertEquals("space h=4", rich[2] + rich[4] + 4, logo[2]);
		assertEquals(24, logo[3]);
		// end's bottom edge must equal the canvas height.
		assertEquals("fill pushes the last line down", CanvasRenderer.canvas.getHeight(), end[2] + end[4]);

		BufferedImage shot = Device.paintToImage();
		assertTrue("style 1 colour", has(shot, title, 0xffcc00));
		assertTrue("cc0000 of <font c>", has(shot, rich, 0xcc0000));
		assertEquals(0x0050c8, shot.getRGB(logo[1] + 12, logo[2] + 12) & 0xffffff);
		int[] field = CanvasRenderer.getMeta(element("name"));
		assertEquals("border 1 frame", 0x666666, shot.getRGB(field[1], field[2] + field[4] / 2) & 0xffffff);
	}

	static boolean has(BufferedImage shot, int[] m, int rgb) {
		// Scans every pixel of the element's rectangle and returns true on the first match.
		for (int x = m[1]; x < m[1] + m[3]; x++)
			for (int y = m[2]; y < m[2] + m[4]; y++)
				if ((shot.getRGB(x, y) & 0xffffff) == rgb) return true;
		return false;
	}

	@Test
	public void c_destroyAppClosesTheMidlet() throws Exception {
		// Stopping the device runs destroyApp, after which no screens remain and midlet is null.
		Device.stop();
		assertEquals(0, CanvasRenderer.screenCount());
		assertNull(CanvasRenderer.midlet);
	}
}
