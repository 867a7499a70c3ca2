package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Image;

/** Boots com.jalrenex.SSC once per test JVM the way the host does, and waits for its screens. */
final class Emulator {
    private static boolean booted = false;

    static synchronized BrowserCanvas boot() throws Exception {
        if (!booted) {
            booted = true;
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "com.jalrenex.SSC", "--propertiesjad", "src/main/jad/SSC.jad"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return SSC.hb != null && SSC.display.getCurrent() == SSC.hb && SSC.hb.currentTab != null
                        && SSC.hb.currentTab.loadState == 0;
            }
        });
        return SSC.hb;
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
