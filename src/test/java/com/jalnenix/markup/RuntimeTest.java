package com.jalnenix.markup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnenix.midlets.Device;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Script runtime: text entry, soft keys, variables, content server and bank cache, WBXML, error screen. */
public class RuntimeTest {
	static HttpServer server;
	static String base;
	/** Documents the content server holds besides the test resources. */
	static final Map<String, byte[]> served = new HashMap<>();
	/**
	 * Volatile, because it is incremented on the server's threads and read by the test.
	 */
	static volatile int hits;

	@BeforeClass
	public static void boot() throws Exception {
		Device.start("com.jalnenix.midlets.Main");
		Device.waitFor(() -> CanvasRenderer.activeScreen != null && CanvasRenderer.activeScreen.finished, 10000);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			hits++;
			// The path without its leading slash: a served entry is tried first, then the test
			// resource of that name.
			String path = x.getRequestURI().getPath().substring(1);
			byte[] body = served.get(path);
			try (InputStream in = RuntimeTest.class.getResourceAsStream("/" + path)) {
				if (body == null && in != null) body = in.readAllBytes();
			}
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// the setting the program fills from the "base" property at start
		ScriptException.settings.put("base", base = "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void end() throws Exception {
		server.stop(0);
		Device.stop();
	}


	static Object[] el(Screen s, String name) {
		return (Object[]) s.variables.get(name);
	}

	static String text(Screen s, String name) {
		return CanvasRenderer.getText(el(s, name));
	}

	/** @return "type|message" of the error screen on show, which is then closed */
	static String error() {
		Screen e = CanvasRenderer.currentScreen();
		assertSame(e, CanvasRenderer.activeScreen);
		String shown = text(e, "type") + "|" + text(e, "message");
		// Pops the error screen and repaints the one beneath it, ready for the next step.
		CanvasRenderer.popScreen();
		CanvasRenderer.refreshTop();
		return shown;
	}

	static int[] pixels() {
		BufferedImage img = Device.paintToImage();
		// Every pixel of the screen, so two renderings can be compared whole.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** FIRE on each tf kind opens the TextBox with its constraints; OK stores (phone filtered, password masked) and fires oe; Cancel keeps. */
	@Test
	public void textEntry() {
		Screen s = Worker.open("/runtime/form.xml");
		String[] names = {"a", "d", "m", "n", "p", "t", "u", "s"};
		int[] constraints = {TextField.ANY, TextField.DECIMAL, TextField.EMAILADDR, TextField.NUMERIC, TextField.PASSWORD,
				TextField.PHONENUMBER, TextField.URL, TextField.NUMERIC | TextField.PASSWORD};
		String[] typed = {"Hi", "1.5", "a@b.c", "42", "secret", "+12+34*5#", "http://h", "1234"};
		for (int i = 0; i < names.length; i++) {
			// The first field already has the focus; each later one is reached with DOWN.
			if (i > 0) Device.key(Canvas.DOWN);
			Device.key(Canvas.FIRE);
			TextBox box = (TextBox) Device.current();
			assertEquals(names[i], constraints[i], box.getConstraints());
			if (i == 0) assertEquals("A", box.getTitle());
			if (i == 3) assertEquals("1234", box.getString()); // ma="4" cuts the initial 12345
			Device.typeText(typed[i]);
			Device.command("Ok");
			Worker.idle();
			assertTrue(Device.current() instanceof Canvas);
			assertEquals(i == 5 ? "+12345#" : typed[i], text(s, names[i])); // a phone number keeps one '+' and no '*'
			// cnt counts oe firings, one per OK.
			assertEquals(String.valueOf(i + 1), text(s, "cnt"));
		}
		// Five stars whatever the length: the password was 6 characters here and the numeric one
		// 4.
		assertEquals("*****", el(s, "p")[6]);
		assertEquals("*****", el(s, "s")[6]);
		// Cancel must keep the stored value and fire no oe, so cnt stays at 8.
		Device.key(Canvas.FIRE);
		Device.typeText("99");
		Device.command("Cancel");
		Worker.idle();
		assertTrue(Device.current() instanceof Canvas);
		assertEquals("1234", text(s, "s"));
		assertEquals("8", text(s, "cnt"));
	}

	/**
	 * A <bu> soft key (its t gives the Command type) runs its oe action; *x shows the global x on every screen, $k is a
	 * property, a plain name reads its element; a popped screen is unbound.
	 */
	@Test
	public void softKeysAndVariables() {
		Screen s1 = Worker.open("/runtime/form.xml");
		assertEquals(Command.OK, ((Command) s1.commands.elementAt(0)).getCommandType());
		Device.command("Sum");
		Worker.idle();
		assertEquals("5", ScriptException.properties.get("k"));
		assertEquals("7", text(s1, "*x"));
		Screen s2 = Worker.open("/runtime/form.xml");
		assertEquals("7", text(s2, "*x"));
		// Changing a on the second screen must update the global x shown on the first as well.
		s2.setVariable("a", "3");
		s2.postEvent("sum");
		Worker.idle();
		assertEquals("8", text(s1, "*x"));
		assertEquals("8", ScriptException.resolveVariable("x"));
		Object[] bound = el(s2, "*x");
		CanvasRenderer.popScreen();
		CanvasRenderer.refreshTop();
		// The popped screen's binding must no longer listen to *x.
		assertFalse(ScriptException.getListeners("*x").contains(bound));
	}

	/** A document from the content server shows, stays in the bank files when it asks to and is read back from them; data fills it. */
	@Test
	public void contentServer() {
		// Drops any cached copy, so this open goes to the server.
		ScriptException.removeCached("runtime/page.xml");
		Screen s = Worker.open("runtime/page.xml");
		assertEquals("Served", text(s, "a"));
		Worker.open("runtime/data.xml");
		assertEquals("Filled", text(s, "b"));
		int before = hits;
		Screen again = Worker.open("runtime/page.xml");
		// An unchanged hit count shows the page came from the bank, not the server.
		assertEquals(before, hits);
		assertEquals("Served", text(again, "a"));
		Object[] store = CanvasRenderer.createStore("bank"); // the index as the bank files hold it
		assertTrue(CanvasRenderer.hasRecord(store, "runtime/page.xml"));
		assertFalse(CanvasRenderer.hasRecord(store, "runtime/data.xml"));
		// Two documents with the same file name in different folders, both asking to be cached.
		served.put("a/c.xml", "<ngui cache=\"t\"><vbox><st n=\"a\">A</st></vbox></ngui>".getBytes(StandardCharsets.UTF_8));
		served.put("b/c.xml", "<ngui cache=\"t\"><vbox><st n=\"a\">B</st></vbox></ngui>".getBytes(StandardCharsets.UTF_8));
		Worker.open("a/c.xml");
		assertEquals("B", text(Worker.open("b/c.xml"), "a")); // its own bank record, not that of a/c.xml
	}

	/** Records leave the bank files by prefix, each from its own bank; a record whose bank file is gone fails to write. */
	@Test
	public void bankRecordsByPrefixAndLostBankFile() throws Exception {
		Object[] store = CanvasRenderer.createStore("bank"); // the program's bank files
		CanvasRenderer.writeRecord(store, "p/1", new byte[] {1}, null);
		CanvasRenderer.writeRecord(store, "p/2", new byte[] {2}, null);
		CanvasRenderer.writeRecord(store, "q/1", new byte[] {3}, null);
		CanvasRenderer.removeRecordsWithPrefix(store, "p/");
		Object[] read = CanvasRenderer.createStore("bank"); // the index as the files hold it
		assertFalse(CanvasRenderer.hasRecord(read, "p/1") || CanvasRenderer.hasRecord(read, "p/2"));
		assertArrayEquals(new byte[] {3}, CanvasRenderer.readRecord(read, "q/1"));
		// The high 16 bits of an index entry give its bank file: an entry of 0x20005 lives in
		// "bank.2".
		File bank = new File(Device.OTHER, "bank." + (((Integer) ((Hashtable) store[1]).get("q/1")).intValue() >> 16));
		assertTrue(bank.delete());
		try {
			CanvasRenderer.writeRecord(store, "q/1", new byte[] {4}, null);
			fail("written without its bank file");
		} catch (ScriptException e) {
			// Writing into a missing bank file fails with code 9.
			assertEquals(9, e.getCode());
		}
		// The file is recreated and q/ cleared so later runs start from an empty bank.
		bank.createNewFile();
		CanvasRenderer.removeRecordsWithPrefix(store, "q/");
	}

	/** The WBXML form of a document (tags and attributes of code page 0, a dropped trace of page 1) shows like the XML. */
	@Test
	public void wbxml() {
		served.put("w.xml", "<ngui><vbox><st n=\"w\" sfb=\"1,1,0\">Hi</st><trace/><st>there</st></vbox></ngui>"
				.getBytes(StandardCharsets.UTF_8));
		// The same document as w.xml in token form; both must paint the same pixels.
		served.put("w.wbxml", wbxml(0x45, 0x7D, 0xE1, 0x05, "w", 0x37, "1,1,0", 1, "Hi", 1, 0, 1, 0x08, 0, 0, 0x61, "there", 1, 1, 1));
		Worker.open("w.xml");
		int[] xml = pixels();
		Screen s = Worker.open("w.wbxml");
		assertEquals("Hi", text(s, "w"));
		assertArrayEquals(xml, pixels());
	}

	/** WBXML 1.3, public id 1, UTF-8, empty string table, then the tokens; a String is an inline string (STR_I). */
	static byte[] wbxml(Object... tokens) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {3, 1, 106, 0});
		for (Object t : tokens) {
			if (t instanceof String) {
				// An inline string: the STR_I token, the UTF-8 bytes, then a zero byte.
				out.write(3);
				out.writeBytes(((String) t).getBytes(StandardCharsets.UTF_8));
				out.write(0);
			} else {
				// Written as a single byte; write keeps only the low 8 bits.
				out.write((Integer) t);
			}
		}
		return out.toByteArray();
	}

	/** A broken document and a failing soft key action show the error screen with type, cause and message. */
	@Test
	public void errorScreen() {
		Screen e = Worker.open("/runtime/broken.xml");
		// The cause text opens the error screen for an XML error.
		assertTrue(text(e, "cause").startsWith("There was a problem in the XML."));
		assertEquals("XML|End tag sx does not match start tag st", error());
		Worker.open("/runtime/form.xml");
		Device.command("Bad");
		Worker.idle();
		assertEquals("Action|Unknown function nope of ui, action 'bad':1", error());
	}

	/** Fetch and decode failures: a missing document, an unreachable server, an undecodable document (not kept in the bank). */
	@Test
	public void fetchErrors() {
		Worker.open("runtime/none.xml");
		assertEquals("IO|Source: not found: runtime/none.xml", error());
		// Port 1 is unreachable. base is restored before error() runs, so later opens reach the
		// server again.
		ScriptException.settings.put("base", "http://127.0.0.1:1/");
		Worker.open("runtime/page2.xml");
		ScriptException.settings.put("base", base);
		assertTrue(error().startsWith("IO|java.net.ConnectException"));
		// A document with a tag unknown to the program: it must fail with that tag named and stay
		// out of the bank.
		served.put("bad.wbxml", wbxml(0x45, 0, 2, 0x05, 1, 1));
		Worker.open("bad.wbxml");
		assertEquals("XML|midc: unknown WBXML tag 0x205", error());
		assertNull(ScriptException.bankBytes("bad.wbxml")); // not kept: it never asked to be cached
	}
}
