package com.jalnenix.markup;

import static org.junit.Assert.*;

import com.jalnenix.midlets.Device;
import org.junit.Test;

/** The first screen's Exit soft key runs its `ui` exit action, which closes the MIDlet. */
public class ExitTest {
	@Test
	public void exitActionClosesTheMidlet() {
		// Starts its own device, because exiting ends the MIDlet.
		Device.start("com.jalnenix.midlets.Main");
		StartTest.waitForFirstScreen();
		Device.command("Exit");
		// After exit there is no displayable, no MIDlet and no screen left.
		Device.waitFor(() -> Device.current() == null, 10000);
		assertNull(CanvasRenderer.midlet);
		assertEquals(0, CanvasRenderer.screenCount());
	}
}
