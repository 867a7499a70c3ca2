/*
 * MIDlet entry point that, on the first startApp, shows a splash canvas, builds the browser canvas
 * and hands it to the splash for background loading. Display, browser, midlet and screen size sit
 * in static fields that the other screens read.
 */
package com.jalrenex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserCanvas;

/**
 * 开启入口函数
 *
 */

public class SSC extends MIDlet {
	private boolean started = true;
	public static Display display;
	public static BrowserCanvas browser;
	public static SSC midlet;
	public static int height, textHeight, width;
	public static String version;
	private SplashCanvas canvas;

	public void startApp() {
		if (midlet == null)
			midlet = this;
		if (display == null)
			display = Display.getDisplay(this);
		// started lets a later startApp, such as a resume after pauseApp, skip the setup so the
		// canvases are built only once.
		if (started) {
			started = false;
			version = getAppProperty("MIDlet-Version");
			canvas = new SplashCanvas(13107);
			display.setCurrent(canvas);
			browser = new BrowserCanvas();
			canvas.startLoading(browser);
		}
	}

	public void destroyApp(boolean unconditional) {
		browser.shutdown();
	}

	public void pauseApp() {
	}

	public void exitMIDlet() {
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception localException) {
		}
	}

	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Exception localException) {
		}
	}

	public void returnHtmlBrowser() {
		if (browser != null) {
			browser.setFullScreenMode(true);
			browser.repaint();
		}
		display.setCurrent(browser);
	}

	// screen size
	public static void updateScreen(int w, int h) {
		width = w;
		// Example: a 176x180 portrait screen raises h to 208. height only grows, so a later
		// smaller size never shrinks it.
		if (w <= h && w >= 176)
			if (h < 208)
				h = 208;
		if (h > height)
			height = h;
	}

}
