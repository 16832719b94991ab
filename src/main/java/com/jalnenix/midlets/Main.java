/*
 * Runs CanvasRenderer.start on a new thread so startApp returns at once, and shows any Throwable
 * it raises on an "Error" form.
 */
package com.jalnenix.midlets;

import com.jalnenix.markup.CanvasRenderer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
	private Display display = Display.getDisplay(this);
	private boolean started;
	
	public void startApp() {
		new Thread(this).start();
	}

	public void run() {
		// startApp can run again after a pause, so this flag limits the renderer to the first
		// thread.
		if(!started) {
			started = true;
			try {
				CanvasRenderer.start(this);
			}
			catch(Throwable e) {
				Form form = new Form("Error");
				form.append(e.getClass().getName());
				// The message is appended only when present, since it may be null.
				if(e.getMessage() != null) {
					form.append(e.getMessage());
				}
				display.setCurrent(form);
			}
		}
	}
	
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		CanvasRenderer.exit();
	}
}
