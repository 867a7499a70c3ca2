/*
 * Runs an endless polling loop that sleeps BrowserCanvas.pollDelay between passes. When a tab is
 * open and pollDelay is 500, a pass counts down timed page refreshes, hands the head of loadQueue
 * to an idle loader and counts down pending redirects. Every pass with a tab then repeats a held
 * key, ticks the browser, and repaints when initialized or waitVisible is set. The page field
 * holds only the page in hand and is cleared after each loop.
 */
package unnamed;

import com.jalrenex.SSC;

public final class RefreshThread extends Thread {

    private PageLoadRequest request;
    private boolean toggle = false;
    private BrowserPage page;

    public final void run() {
        // Any exception ends the inner loop without its sleep, and the outer loop restarts it at
        // once.
        do {
            try {
                do {
                    if (SSC.browser.currentTab != null) {
                        if (BrowserCanvas.pollDelay == 500) {
                            if (BrowserCanvas.refreshList != null
                                    && !BrowserCanvas.refreshList.isEmpty()) {
                                for (int i = 0; i < BrowserCanvas.refreshList.size(); i++) {
                                    page = (BrowserPage) BrowserCanvas.refreshList.elementAt(i);
                                    // refreshCountdown drops once every second pass, because one
                                    // toggle is shared by all pages. At 0 it reloads from
                                    // refreshSeconds and refreshes the page.
                                    if (page.refreshCountdown == 0) {
                                        page.refreshCountdown = page.refreshSeconds;
                                        page.refresh();
                                    } else {
                                        if (toggle) {
                                            page.refreshCountdown--;
                                        }
                                        toggle = !toggle;
                                    }
                                }
                                page = null;
                            }
                            // Input is re-enabled on every such pass, whether or not anything was
                            // refreshed.
                            BrowserCanvas.inputEnabled = true;

                            if (!BrowserCanvas.loadQueue.isEmpty()) {
                                PageLoader loader = BrowserCanvas.acquireLoader();
                                if (loader != null) {
                                    request = null;
                                    request = (PageLoadRequest) BrowserCanvas.loadQueue.elementAt(0);
                                    // At most one request starts per pass, and only when the
                                    // loader is idle; otherwise the request stays queued for a
                                    // later pass.
                                    if (loader.idle) {
                                        BrowserCanvas.loadQueue.removeElementAt(0);
                                        loader.startLoad(request);
                                        // After startLoad, the loader is started as a thread at
                                        // minimum priority only when its signaled flag is set.
                                        if (loader.signaled) {
                                            loader.setPriority(Thread.MIN_PRIORITY);
                                            loader.start();
                                        }
                                    }
                                }
                            }

                            if (!BrowserCanvas.redirectQueue.isEmpty()) {
                                for (int i = 0; i < BrowserCanvas.redirectQueue.size(); i++) {
                                    page = (BrowserPage) BrowserCanvas.redirectQueue.elementAt(i);
                                    // redirectTicks counts down once per pass. At 0 the redirect
                                    // fires and the value becomes -1, and negative values are left
                                    // alone.
                                    if (page.redirectTicks == 0) {
                                        page.loadUrlNoCache(page.pendingRedirectUrl);
                                        BrowserCanvas.redirectQueue.removeElement(page);
                                        // Stepping i back after the removal keeps the next page,
                                        // which has shifted into slot i, from being skipped.
                                        i--;
                                        page.redirectTicks = -1;
                                    } else if (page.redirectTicks > 0) {
                                        page.redirectTicks--;
                                    }
                                }
                                page = null;
                            }
                        }

                        if (BrowserCanvas.keyHeld) {
                            SSC.browser.repeatKey();
                        }

                        SSC.browser.tick();
                        if (BrowserCanvas.initialized || BrowserCanvas.waitVisible) {
                            SSC.browser.repaint();
                        }
                    }
                    // The sleep also runs when no tab is open, so the loop keeps polling.
                    sleep(BrowserCanvas.pollDelay);
                } while (true);
            } catch (Exception e) {
                // keep polling after any failure
            }
        } while (true);
    }
}
