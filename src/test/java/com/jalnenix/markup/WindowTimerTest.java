package com.jalnenix.markup;

import static org.junit.Assert.assertEquals;

import com.jalnenix.midlets.Device;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Schedules stop when MicroEmulator loads the MIDlet with its own class loader, as its window does
 * (MIDletTimer and MIDletTimerTask for java.util's). The MIDlet's classes are then not this test's: it calls them by name.
 */
public class WindowTimerTest {
	@BeforeClass
	public static void boot() {
		// False loads the MIDlet with MicroEmulator's own class loader.
		Device.start("com.jalnenix.midlets.Main", false);
		Device.waitFor(() -> {
			Object s = call("CanvasRenderer", "activeScreen");
			return s != null && (Boolean) call(s, "finished");
		}, 10000);
	}

	@AfterClass
	public static void end() throws Exception {
		Device.stop();
	}

	/** The field or method (with these arguments) of that name of target, or of the MIDlet's class so named (a String). */
	static Object call(Object target, String name, Object... args) {
		try {
			// A String names a class in the MIDlet's loader and is called statically, so the
			// target is null.
			Class<?> c = target instanceof String ? Device.midlet.getClass().getClassLoader().loadClass("com.jalnenix.markup." + target) : target.getClass();
			Object on = target instanceof String ? null : target;
			for (Method m : c.getDeclaredMethods()) {
				// The first method with that name and argument count wins; overloads of equal
				// count are not told apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					// a handle, not Method.invoke: the accessor classes that reflection makes cannot load in the MIDlet's loader
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					return on == null ? h.invokeWithArguments(args) : h.bindTo(on).invokeWithArguments(args);
				}
			}
			// With no matching method a field is read; a missing one ends as an AssertionError.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(on);
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	/** Fires the action on the screen and waits until the worker has run it. */
	static void run(Object screen, String action) {
		call(screen, "postEvent", action);
		// Polls the worker's event queue through the same by-name calls.
		Device.waitFor(() -> !(Boolean) call(call(call("CanvasRenderer", "worker"), "events"), "isBusy"), 5000);
	}

	@Test
	public void schedStopEndsRepeatingTask() throws Exception {
		call("ScriptException", "openUrl", "/actions/act.xml");
		Object s = call("CanvasRenderer", "currentScreen");
		run(s, "tick");
		// At least 5 ticks show the task repeats before stop is fired.
		Device.waitFor(() -> Integer.parseInt((String) call(s, "getString", "x")) >= 5, 2000);
		run(s, "stop");
		assertEquals(0, ((Vector) call("TaskScheduler", "getTasks")).size());
		Object x = call(s, "getString", "x");
		// 400 ms with x unchanged shows no task still runs after stop.
		Thread.sleep(400);
		assertEquals(x, call(s, "getString", "x"));
	}
}
