/*
 * Checks the state right after boot: the version string, the history page as first tab, the
 * settings record in the ssinfo store and two screen pixels. It then paints the splash screen into
 * an off-screen image and checks its background and that something is drawn on three rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;
import com.jalrenex.SplashCanvas;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsHistoryPageWithTitleAndSoftKeyRows() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        assertEquals("1.0.0", SSC.version);
        assertEquals("ss://rms/history", canvas.currentTab.getUrl());
        assertEquals("History", canvas.currentTab.getTitle());
        RecordStore store = RecordStore.openRecordStore("ssinfo", false);
        String settings = StringUtil.toText(store.getRecord(1));
        store.closeRecordStore();
        // Only the prefix is compared; the settings text is passed as the message so that a
        // failure shows it whole.
        assertTrue(settings, settings.startsWith("011000010130__|__000000/FBFBFF/"));
        int[] pixels = Emulator.screen(canvas);
        assertEquals(0x009933, pixels[1]);
        assertEquals(0x009933, pixels[pixels.length - 2]);
    }

    @Test
    public void splashIsDarkGreenWithTheNameAndVersion() throws Exception {
        Emulator.boot();
        Image image = Image.createImage(SSC.width, SSC.height);
        // getDeclaredMethod finds paint even if it is not public, and setAccessible lets it be
        // invoked on an image's Graphics.
        Method paint = SplashCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(new SplashCanvas(0), image.getGraphics());
        int[] row = new int[SSC.width];
        image.getRGB(row, 0, SSC.width, 0, 0, SSC.width, 1);
        // getRGB returns ARGB values, so the mask drops the alpha byte before comparing with the
        // background colour.
        assertEquals(0x003300, row[0] & 0xFFFFFF);
        // These rows lie a quarter, a half and three quarters down, each checked 5 pixels lower.
        // For a height of 320 that gives rows 85, 165 and 245.
        int[] lines = {SSC.height / 4, SSC.height / 2, SSC.height / 4 * 3};
        for (int i = 0; i < lines.length; i++) {
            image.getRGB(row, 0, SSC.width, 0, lines[i] + 5, SSC.width, 1);
            boolean text = false;
            // A row counts as text if any pixel differs from the background; the OR keeps the flag
            // true once set.
            for (int x = 0; x < row.length; x++) text |= (row[x] & 0xFFFFFF) != 0x003300;
            assertTrue("text on line " + i, text);
        }
    }
}
