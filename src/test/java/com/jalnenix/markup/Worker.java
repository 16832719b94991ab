package com.jalnenix.markup;

import com.jalnenix.midlets.Device;

/** Test helper: waits for the MIDlet's worker thread, which runs the actions (a busy screen drops keys). */
final class Worker {
	/** Waits until the queued events and actions have run. */
	static void idle() {
		// The sync before lets queued keys reach the worker; the sync after handles the repaints
		// its actions posted.
		Device.sync();
		Device.waitFor(() -> !CanvasRenderer.worker.events.isBusy(), 5000);
		Device.sync();
	}

	/** Opens a document as a com action does and waits for its actions; returns the current screen. */
	static Screen open(String url) {
		ScriptException.openUrl(url);
		idle();
		return CanvasRenderer.currentScreen();
	}
}
