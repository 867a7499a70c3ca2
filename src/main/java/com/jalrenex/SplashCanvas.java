/*
 * Splash screen that records the screen size through SSC.updateScreen and paints the title and
 * SSC.version on a dark background. startLoading runs the browser's initialization on a new thread
 * through LoaderTask.
 */
package com.jalrenex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BrowserCanvas;

/**
 * Canvas : displays the program name and version number
 */
public final class SplashCanvas extends Canvas {

	public SplashCanvas(int bgcolor) {
		setFullScreenMode(true);
		SSC.updateScreen(getWidth(), getHeight());
		repaint();
	}

	public final void startLoading(BrowserCanvas main) {
		(new Thread(new LoaderTask(this, main))).start();
	}

	protected final void paint(Graphics g) {
		g.setColor(0x003300);
		g.fillRect(0, 0, SSC.width, SSC.height);

		g.setColor(0xFFFFFF);
		// The three strings are centred horizontally at one quarter, one half and three quarters
		// of the screen height.
		g.drawString("Portable Browser", (SSC.width) >> 1, (SSC.height) / 4,
				Graphics.HCENTER | Graphics.TOP);

		g.setColor(0xCCCCCC);
		g.drawString("Universal Edition", (SSC.width) >> 1, (SSC.height) / 2,
				Graphics.HCENTER | Graphics.TOP);

		g.drawString(SSC.version, (SSC.width) >> 1, (SSC.height) / 4 * 3,
				Graphics.HCENTER | Graphics.TOP);
	}

	protected final void sizeChanged(int w, int h) {

		SSC.updateScreen(w, h);
	}

}
