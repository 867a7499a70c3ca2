package com.jalrenex;

import unnamed.BrowserCanvas;

/**
 * Runs the main Canvas initialization, then shows it
 */
final class LoaderTask implements Runnable {
	private final BrowserCanvas target;

	LoaderTask(SplashCanvas canv, BrowserCanvas next) {
		this.target = next;
	}

	public final void run() {
		try {

			// Runs on its own thread so the splash stays painted while the browser initializes.
			this.target.initialize();

			/*
			 * Waiting for Browser Canvas enabled
			 */
			while (!BrowserCanvas.inputEnabled)
				Thread.sleep(200L);

		} catch (Exception e) {
		} finally {

			// In finally, so the browser is shown even when initialization or the wait throws.
			SSC.display.setCurrent(this.target);
		}
	}
}
