package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsHistoryPageWithTitleAndSoftKeyRows() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        assertEquals("1.0.0", SSC.v);
        assertEquals("ss://rms/history", canvas.currentTab.getUrl());
        assertEquals("History", canvas.currentTab.getTitle());
        RecordStore store = RecordStore.openRecordStore("ssinfo", false);
        String settings = StringUtil.toText(store.getRecord(1));
        store.closeRecordStore();
        assertTrue(settings, settings.startsWith("011000010130__|__000000/FBFBFF/"));
        int[] pixels = Emulator.screen(canvas);
        assertEquals(0x009933, pixels[1]);
        assertEquals(0x009933, pixels[pixels.length - 2]);
    }
}
