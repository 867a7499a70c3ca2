package unnamed;

import com.jalrenex.SSC;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import stubs.WebServer;

/**
 * Boots com.jalrenex.SSC once per test JVM the way the host does, with the stand-in web server
 * (serving stubs/pages) as its CMWAP gateway and HTTP proxy.
 */
final class Emulator {
    private static boolean booted = false;

    static synchronized BrowserCanvas boot() throws Exception {
        if (!booted) {
            booted = true;
            int port = WebServer.start(0, new File("stubs/pages")).getAddress().getPort();
            System.setProperty("cmwap.proxy", "127.0.0.1:" + port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "com.jalrenex.SSC", "--propertiesjad", "src/main/jad/SSC.jad"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return SSC.browser != null && BrowserCanvas.inputEnabled && SSC.display.getCurrent() != null;
            }
        });
        SSC.midlet.returnHtmlBrowser();
        showing(SSC.browser);
        idle(SSC.browser.currentTab);
        return SSC.browser;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Waits until the display shows the screen given, or one of its class. */
    static void showing(final Object screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                Object current = SSC.display.getCurrent();
                return current == screen || screen instanceof Class && ((Class) screen).isInstance(current);
            }
        });
        // The host shows a new screen through its event queue: let it settle.
        Thread.sleep(300);
    }

    /** Waits for an alert, then dismisses it back to the screen given, as a user does. */
    static String alert(javax.microedition.lcdui.Displayable back) throws Exception {
        showing(javax.microedition.lcdui.Alert.class);
        String text = ((javax.microedition.lcdui.Alert) SSC.display.getCurrent()).getString();
        SSC.display.setCurrent(back);
        showing(back);
        return text;
    }

    /** Waits until the window has no page request left. */
    static void idle(final BrowserPage tab) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return tab.loadState == 0 && BrowserCanvas.loadQueue.isEmpty();
            }
        });
    }

    /** Opens url in the current window and waits for its page. */
    static BrowserPage open(String url) throws Exception {
        BrowserPage tab = boot().currentTab;
        tab.loadUrl(url);
        idle(tab);
        return tab;
    }

    static void waitForTitle(final BrowserPage tab, final String title) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return title.equals(tab.getTitle()) && tab.loadState == 0;
            }
        });
    }

    /** A key pressed and released on the browser screen. */
    static void press(char key) {
        SSC.browser.keyPressed(key);
        SSC.browser.keyReleased(key);
    }

    /** Requests the stand-in server got since the count given. */
    static String requestsSince(int count) {
        StringBuffer text = new StringBuffer();
        for (int i = count; i < WebServer.requests.size(); i++) {
            text.append(WebServer.requests.elementAt(i)).append('\n');
        }
        return text.toString();
    }

    /** Fires the screen's command kept in the field named. */
    static void command(javax.microedition.lcdui.Displayable screen, String name) throws Exception {
        ((javax.microedition.lcdui.CommandListener) screen).commandAction(
                (javax.microedition.lcdui.Command) field(screen, name), screen);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** What the canvas shows now, as 0xRRGGBB pixels. */
    static int[] screen(BrowserCanvas canvas) {
        Image image = Image.createImage(SSC.width, SSC.height);
        canvas.paint(image.getGraphics());
        int[] pixels = new int[SSC.width * SSC.height];
        image.getRGB(pixels, 0, SSC.width, 0, 0, SSC.width, SSC.height);
        for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xFFFFFF;
        return pixels;
    }
}
