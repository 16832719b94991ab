/*
 * Boots the MIDlet once in MicroEmulator, waits for its first screen to finish, and copies the
 * text of every platform message into a shared buffer. Each test opens a document with
 * Worker.open, fires named actions through run and reads element text through the screen's
 * variables table. The device, the platform buffer, TaskScheduler's task list and
 * MediaPlayerFunction.player are static and shared by all tests, so a test that leaves a task or a
 * player running changes the counts the next test sees. Sound supplies a mixer whose proxied Clips
 * log their calls in a static buffer, which media tests clear first.
 */
package com.jalnenix.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnenix.midlets.Device;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The action types of runCommand, unfold/inc, schedules, media and platform calls, run in MicroEmulator. */
public class ActionsTest {
	/**
	 * Filled by the listener registered in boot and never cleared, so a search finds a text from
	 * any earlier test as well.
	 */
	static final StringBuffer platform = new StringBuffer();

	@BeforeClass
	public static void boot() {
		Device.start("com.jalnenix.midlets.Main");
		// Gives the first screen up to 10000 ms; every test assumes the device is already showing
		// a finished screen.
		Device.waitFor(() -> CanvasRenderer.activeScreen != null && CanvasRenderer.activeScreen.finished, 10000);
		// Only the message text is kept; level, title and throwable are dropped.
		Message.addListener((level, title, text, t) -> platform.append(text));
	}

	@AfterClass
	public static void end() throws Exception {
		Device.stop();
	}

	/** Fires the action on the screen (as keys and soft keys do) and waits until it has run. */
	static void run(Screen s, String action) {
		s.postEvent(action);
		Worker.idle();
	}

	static String text(Screen s, String name) {
		// Element records are Object[] values in the screen's variables table, keyed by element
		// name.
		return CanvasRenderer.getText((Object[]) s.variables.get(name));
	}

	@Test
	public void actionsDoTheirWork() {
		// Later steps of this test build on the list li, so the order of the run calls matters.
		Screen s = Worker.open("/actions/act.xml");
		Object[] li = (Object[]) s.variables.get("li");
		run(s, "add"); // C appended, then D on top with at most 3 items: D A B
		run(s, "size");
		assertEquals("3", text(s, "cnt"));
		// Items are read one by one with getValue, so the check covers both the order and the
		// value of each item.
		assertEquals("d a b", CanvasRenderer.getValue(li, 0) + " " + CanvasRenderer.getValue(li, 1) + " " + CanvasRenderer.getValue(li, 2));
		run(s, "del");
		run(s, "sel");
		run(s, "size");
		// The four values are joined into one string so a failure shows all of them together.
		assertEquals("2 d b q", text(s, "cnt") + " " + CanvasRenderer.getValue(li, 0) + " " + text(s, "li") + " " + text(s, "ls"));
		// Recording the count here lets the check below prove that addn, sel and del open no new
		// screen, not even the error screen.
		int shown = CanvasRenderer.screenCount();
		run(s, "addn"); // N, without a value, on top: N D B
		run(s, "sel");
		run(s, "del");
		assertEquals("3 b " + shown, CanvasRenderer.getSize(li) + " " + text(s, "li") + " " + CanvasRenderer.screenCount());
		run(s, "str");
		// A name starting with * reads a global variable.
		assertEquals("hi there", text(s, "*g") + " " + text(s, "out"));
		run(s, "if");
		assertEquals("no", text(s, "out"));
		// The same if action answers no before inc and yes after it, so inc changes the value the
		// condition tests.
		run(s, "inc");
		run(s, "if");
		assertEquals("yes", text(s, "out"));
		run(s, "pop");
		// pop leaves one of the stack's entries; close then takes the count to 0.
		assertEquals(1, s.stack.size());
		run(s, "close");
		assertEquals("0 closed", s.stack.size() + " " + text(s, "out"));
		run(s, "fill");
		assertEquals("filled", text(s, "out"));
		// go must add exactly one screen, and back from that screen must make s both the current
		// and the active screen again.
		int screens = CanvasRenderer.screenCount();
		run(s, "go");
		Screen next = CanvasRenderer.currentScreen();
		assertEquals(screens + 1, CanvasRenderer.screenCount());
		run(next, "back");
		assertSame(s, CanvasRenderer.currentScreen());
		assertSame(s, CanvasRenderer.activeScreen);
	}

	@Test
	public void wrongActionsShowTheErrorScreen() {
		Screen s = Worker.open("/actions/act.xml");
		// Each case holds the action name, the expected error type text and a substring of the
		// expected message.
		String[][] cases = {{"e1", "Bug", "Unknown token #"}, {"e2", "Action", "Variable nothere not found"},
				{"e4", "XML", "unknown operator: mul"},
				{"e5", "IO", "Exception"}, {"e6", "Action", "Failed to start media"}, {"e7", "Action", "Unsupported action mai"}};
		// The count is read again on each pass, because every error screen stays open and raises
		// the count by one; the next action is still posted to s beneath it.
		for (String[] c : cases) {
			int screens = CanvasRenderer.screenCount();
			run(s, c[0]);
			Screen error = CanvasRenderer.currentScreen();
			assertEquals(c[0], screens + 1, CanvasRenderer.screenCount());
			assertEquals(c[0], c[1], text(error, "type"));
			// The actual message goes into the failure text, so a mismatch shows what was shown.
			assertTrue(c[0] + ": " + text(error, "message"), text(error, "message").contains(c[2]));
		}
	}

	@Test
	public void matComputesFixedPoint() {
		Screen s = Worker.open("/actions/act.xml");
		run(s, "calc");
		// The checks expect exactly two decimals here and three for calc2, so the number of digits
		// is part of what is tested.
		assertEquals("4.50", text(s, "out"));
		run(s, "calc2");
		assertEquals("-0.750", text(s, "*g"));
		run(s, "mod");
		assertEquals("3.00", text(s, "out"));
	}

	@Test
	public void unfoldRepeatsFilteredFragmentsAndIncReplaces() {
		Screen s = Worker.open("/actions/unfold.xml");
		String rows = "";
		// r0 to r10 are probed and missing names skipped, so only the rows that unfold kept add to
		// the string.
		for (int i = 0; i < 11; i++) {
			if (s.variables.get("r" + i) != null) rows += text(s, "r" + i) + " ";
		}
		assertEquals("1 3 4 8 ", rows);
		run(s, "hello");
		assertEquals("Hello", text(s, "out"));
	}

	@Test
	public void expressionRules() {
		// Opening unfold.xml first gives the names r1 and r4 something to resolve to when the
		// expressions are compiled.
		Worker.open("/actions/unfold.xml");
		Hashtable vars = new Hashtable();
		vars.put("i", new Integer(4));
		ExpressionCompiler c = new ExpressionCompiler();
		// With i = 4 in vars, r{i} becomes the name r4 before it is evaluated.
		assertTrue(ExpressionCompiler.isTrue(c.compile("(equals (max r{i} -1) i)", vars)));
		// min of (r1 − 2) and 3 gives −1 only if r1 reads as 1, because 1 − 2 = −1 is smaller than
		// 3.
		assertEquals(-1, Expression.intValue(c.compile("(min (sub r1 2) 3)", vars)));
		assertEquals("r{i", c.compile("r{i", vars).toString()); // no closing brace: a plain name
		// The inputs are an unclosed call, a trailing token, an extra operand, a malformed number
		// and a stray parenthesis; each must throw code 1.
		for (String bad : new String[] {"(add 1", "(add 1 2) 3", "(add 1 2 3)", "1x", ")"}) {
			try {
				c.compile(bad, vars);
				fail(bad);
			} catch (ScriptException e) {
				assertEquals(bad, 1, e.getCode());
			}
		}
	}

	@Test
	public void schedFiresAfterDelayAndRepeatsUntilStopped() throws Exception {
		Screen s = Worker.open("/actions/act.xml");
		// After 300 ms the one-shot task must have fired (x is 3) and gone from the task list.
		run(s, "once");
		Thread.sleep(300);
		assertEquals("3", text(s, "x"));
		assertEquals(0, TaskScheduler.getTasks().size());
		run(s, "tick");
		// tick has up to 2000 ms to raise x to at least 6, which takes repeated firing.
		Device.waitFor(() -> Integer.parseInt(text(s, "x")) >= 6, 2000);
		run(s, "stop");
		assertEquals(0, TaskScheduler.getTasks().size());
		// x sampled after stop must not change over the next 300 ms, so no task fires after it.
		String x = text(s, "x");
		Thread.sleep(300);
		assertEquals(x, text(s, "x"));
	}

	@Test
	public void releasingScreenCancelsItsTasksAndMedia() {
		Screen s = Worker.open("/actions/act.xml");
		// One repeating task and one player are left running on purpose, so that back, which
		// releases the screen, has something to cancel.
		run(s, "tick");
		run(s, "vplay");
		assertEquals(1, TaskScheduler.getTasks().size());
		assertNotNull(MediaPlayerFunction.player);
		run(s, "back");
		assertEquals(0, TaskScheduler.getTasks().size());
		assertNull(MediaPlayerFunction.player);
		assertNull(ScriptException.videoElement);
	}

	@Test
	public void mmaPlaysAndStopsWav() {
		Screen s = Worker.open("/actions/act.xml");
		// The log is static, so it is cleared here to hold only this test's calls.
		Sound.log.setLength(0);
		run(s, "play");
		assertNotNull(MediaPlayerFunction.player);
		// Each logged name is followed by a space, so this string also fixes the order of the Clip
		// calls.
		assertEquals("open loop addLineListener start ", Sound.log.toString());
		run(s, "mstop");
		assertNull(MediaPlayerFunction.player);
		assertTrue(Sound.log.toString().endsWith("start stop flush close "));
		// the video path (MicroEmulator's players have no VideoControl): the player runs for the screen's <video>
		run(s, "vplay");
		assertNotNull(MediaPlayerFunction.player);
		assertSame(s, CanvasRenderer.findScreen(ScriptException.videoElement));
		// the end of the media frees the player (PlayerEventListener)
		Sound.listener.update(new LineEvent(Sound.line, LineEvent.Type.STOP, 0));
		assertNull(MediaPlayerFunction.player);
	}

	@Test
	public void caHandsUrlToPlatform() {
		Screen s = Worker.open("/actions/act.xml");
		run(s, "call");
		// Waits up to 5000 ms for tel:123 in the platform messages; s staying current shows the
		// call opened no screen.
		Device.waitFor(() -> platform.indexOf("tel:123") >= 0, 5000);
		assertSame(s, CanvasRenderer.currentScreen());
	}

	/** Sound hardware for MicroEmulator's players (the test machine has none): one mixer whose Clips log their calls. */
	public static class Sound extends MixerProvider implements InvocationHandler {
		/**
		 * Method names of Clip calls, in call order.
		 */
		static final StringBuffer log = new StringBuffer();
		/**
		 * An anonymous subclass is needed because Mixer.Info's constructor is protected.
		 */
		static final Mixer.Info INFO = new Mixer.Info("Sound", "", "", "") { };
		/**
		 * The last LineListener registered and the last Clip that took a call; tests use them to
		 * send a STOP event by hand.
		 */
		static LineListener listener;
		static Line line;

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {INFO};
		}

		public Mixer getMixer(Mixer.Info info) {
			// Each call returns a new Mixer proxy, but every proxy shares this handler and its
			// static fields.
			return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class}, this);
		}

		public Object invoke(Object proxy, Method m, Object[] args) {
			String n = m.getName();
			Class r = m.getReturnType();
			// Only calls on Clip proxies are logged, so Mixer calls such as getLine stay out of
			// the log.
			if (proxy instanceof Clip) {
				log.append(n).append(' ');
				line = (Line) proxy;
			}
			// A LineListener is kept whichever proxy registers it.
			if (n.equals("addLineListener")) listener = (LineListener) args[0];
			// getLine always returns a new Clip proxy.
			if (n.equals("getLine")) return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Clip.class}, this);
			if (n.equals("getMixerInfo")) return INFO;
			// Gives a value for every return type this checks: isLineSupported is true only for a
			// Clip line info, other booleans false; int gives −1, long and float give 0, String
			// gives the method name; anything else, including void, gives null.
			return r == boolean.class ? Boolean.valueOf(n.equals("isLineSupported") && ((Line.Info) args[0]).getLineClass() == Clip.class) : r == int.class ? Integer.valueOf(-1)
					: r == long.class ? Long.valueOf(0) : r == float.class ? Float.valueOf(0) : r == String.class ? n : null;
		}
	}
}
