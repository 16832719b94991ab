package com.jalnenix.midlets;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/** Test helper: boots MicroEmulator's headless device in this JVM and drives the MIDlet on it. */
public final class Device {
	/** Folder seen by the MIDlet as file:///c:/other/ (JSR-75 root: user.home/.microemulator/filesystem). */
	public static final File OTHER = new File("target/device/.microemulator/filesystem/c:/other").getAbsoluteFile();
	public static MIDlet midlet;

	/** Starts the MIDlet class (loaded by this JVM's class loader) and waits for its first screen. */
	public static MIDlet start(String midletClass) {
		return start(midletClass, true);
	}

	/**
	 * systemLoader false: MicroEmulator loads the MIDlet with its own class loader, as its window does (MIDletTimer for
	 * java.util.Timer), the test resources on its path.
	 */
	public static MIDlet start(String midletClass, boolean systemLoader) {
		OTHER.mkdirs();
		// Must be set before Headless.main, so the JSR-75 root, and OTHER with it, lie under
		// target/device.
		System.setProperty("user.home", new File("target/device").getAbsolutePath());
		String[] args = {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", midletClass};
		if (!systemLoader) {
			// Replaces the system loader option with the test classes as the MIDlet's class path.
			args[0] = "--appclasspath";
			args[1] = new File("target/test-classes").getAbsolutePath();
		}
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Headless.main can return before a Displayable is set, so this waits for one.
		waitFor(() -> current() != null, 10000);
		return midlet;
	}

	static DisplayAccess display() {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		return c == null || c.getMIDletAccess() == null ? null : c.getMIDletAccess().getDisplayAccess();
	}

	/** The Displayable on the screen (Canvas, TextBox, Form...); null once the MIDlet is destroyed. */
	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	/** Presses and releases a key: 1..12 are MIDP game actions (Canvas.UP, FIRE...), other values key codes. */
	public static void key(int key) {
		// Small positive values go through the input method's game action mapping; zero, negatives
		// and values from 16 up pass on as raw key codes.
		int code = key > 0 && key < 16 ? DeviceFactory.getDevice().getInputMethod().getKeyCode(key) : key;
		display().keyPressed(code);
		display().keyReleased(code);
		sync();
	}

	/** Fires the command labelled so on the current Displayable (what a soft key or menu does). */
	public static void command(String label) {
		Displayable d = current();
		// The first command with an equal label fires; a miss fails below.
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (label.equals(c.getLabel())) {
				display().commandAction(c, d);
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Replaces the text of the current TextBox. */
	public static void typeText(String text) {
		((TextBox) current()).setString(text);
	}

	/** Paints the current Displayable (as its paint(Graphics) does) into an image of its size. */
	public static BufferedImage paintToImage() {
		Displayable d = current();
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		onEventThread(() -> display().paint(img.getGraphics()));
		// The cast holds for mutable images of MicroEmulator's J2SE device.
		return (BufferedImage) ((J2SEMutableImage) img).getImage();
	}

	/** Waits until the events queued so far (keys, commands, repaints, callSerially) are handled. */
	public static void sync() {
		onEventThread(() -> { });
	}

	/** Runs r on the event thread and waits for it; does nothing once the MIDlet has ended. */
	static void onEventThread(Runnable r) {
		boolean[] done = {false};
		DisplayAccess d = display();
		if (d == null) return;
		// The array is both the flag the lambda can set and the lock; waitFor polls it, so the
		// notify wakes no one.
		d.getDisplay().callSerially(() -> { r.run(); synchronized (done) { done[0] = true; done.notify(); } });
		// Also returns once the display is gone, so a sync racing destroyApp does not time out.
		waitFor(() -> { synchronized (done) { return done[0] || display() == null; } }, 10000);
	}

	/** Polls the condition until it holds; fails after timeout ms. */
	public static void waitFor(BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so it is tried at least once even with
			// timeout 0.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Destroys the MIDlet (destroyApp(true)) as closing the emulator does, unless it has already ended. */
	public static void stop() throws Exception {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		// Without a context the MIDlet has already ended and nothing is done.
		if (c != null) {
			c.getMIDletAccess().destroyApp(true);
			MIDletBridge.destroyMIDletContext(c);
		}
	}
}
