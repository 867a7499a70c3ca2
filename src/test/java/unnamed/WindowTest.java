/*
 * Covers the browser's windows: opening them, switching by key and by tap, closing one or all the
 * others, the limit tied to BrowserCanvas.pageCacheSize, and a held press that opens a link in the
 * background. It also checks the CopyMenu entries that put page data into BrowserCanvas.clipboard.
 * Tests set the static pageCacheSize directly to choose the limit, and count windows by reading
 * the static windows vector after key presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class WindowTest {

    @Test
    public void windowsOpenSwitchCloseAndStopPastHalfThePageCache() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        BrowserPage first = Emulator.open("http://wap.example/index.wml");
        // Keys 1 and 1 are expected to open the selected link in a second window while the first
        // stays current.
        Emulator.press('1');
        Emulator.press('1');
        // The wait also needs the new window's loadState to reach 0 before its title is read.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return BrowserCanvas.windows.size() == 2 && ((BrowserPage) BrowserCanvas.windows.elementAt(1)).loadState == 0;
            }
        });
        assertSame(first, canvas.currentTab);
        assertEquals("Second page", ((BrowserPage) BrowserCanvas.windows.elementAt(1)).getTitle());
        // A tap on the title row switches windows, as key 3 does.
        canvas.pointerPressed(5, 2);
        canvas.pointerReleased(5, 2);
        assertEquals("Second page", canvas.currentTab.getTitle());
        Emulator.press('3');
        assertSame(first, canvas.currentTab);
        Emulator.press('#');
        Emulator.press('1');
        assertEquals(3, BrowserCanvas.windows.size());
        Emulator.idle(canvas.currentTab);
        // With pageCacheSize 4, three windows already exceed half the cache (2), so the next #
        // then 1 must add none.
        BrowserCanvas.pageCacheSize = 4;
        Emulator.press('#');
        Emulator.press('1');
        assertEquals(3, BrowserCanvas.windows.size());
        // # then 6 closes the current window, and 1 then 6 closes the others. A final # then 6 on
        // the only window left must leave it open.
        Emulator.press('#');
        Emulator.press('6');
        assertEquals(2, BrowserCanvas.windows.size());
        Emulator.press('1');
        Emulator.press('6');
        assertEquals(1, BrowserCanvas.windows.size());
        Emulator.press('#');
        Emulator.press('6');
        assertEquals(1, BrowserCanvas.windows.size());
    }

    @Test
    public void closeOthersKeepsTheWindowOnScreenAmongStartPages() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        // 8 leaves room here: half of it is 4, and only 3 windows are opened.
        BrowserCanvas.pageCacheSize = 8;
        Emulator.press('#');
        Emulator.press('1');
        Emulator.press('#');
        Emulator.press('1');
        BrowserPage current = canvas.currentTab;
        // 1 then 6 must keep the current window, the newest, as the only entry.
        Emulator.press('1');
        Emulator.press('6');
        assertEquals(1, BrowserCanvas.windows.size());
        assertSame(current, BrowserCanvas.windows.elementAt(0));
    }

    @Test
    public void aLinkHeldDownOpensInTheBackground() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        BrowserPage tab = Emulator.open("http://wap.example/index.wml?held");
        int windows = BrowserCanvas.windows.size();
        // The point is 5 pixels in from the margin and 3 pixels into the second row below
        // toolbarOffset, where the test expects a link.
        int y = BrowserCanvas.toolbarOffset + BrowserCanvas.rowHeight + 3;
        canvas.pointerPressed(BrowserCanvas.margin + 5, y);
        // 1.2 seconds between press and release is meant to make the touch a hold rather than a
        // tap.
        Thread.sleep(1200);
        canvas.pointerReleased(BrowserCanvas.margin + 5, y);
        assertEquals(windows + 1, BrowserCanvas.windows.size());
        assertSame(tab, canvas.currentTab);
        // The window that follows the current one in the vector is expected to be the new one, and
        // it must at least differ from the current tab.
        assertNotSame(tab, BrowserCanvas.windows.elementAt(BrowserCanvas.windows.indexOf(tab) + 1));
    }

    /**
     * Runs a CopyMenu entry as a select and returns what it left in the shared clipboard.
     */
    private static String copy(int item) {
        CopyMenu menu = new CopyMenu();
        menu.setSelectedIndex(item, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        return BrowserCanvas.clipboard;
    }

    @Test
    public void copyTakesTheAddressTitleLinkAndText() throws Exception {
        Emulator.open("http://wap.example/page2.wml?copy");
        // Key 8 is expected to select the Home link, which entries 2 and 3 then copy.
        Emulator.press('8');
        assertEquals("http://wap.example/page2.wml?copy", copy(0));
        assertEquals("Second page", copy(1));
        assertEquals("http://wap.example/index.wml", copy(2));
        assertEquals("Home", copy(3));
        // Entry 4 gives an empty string on this page, and on images.html below it gives the image
        // address.
        assertEquals("", copy(4));
        assertEquals("Second page You reached the second page. Back Home", copy(5));
        Emulator.open("http://wap.example/news.html?copy");
        // After setScrollY(300), entry 6 must copy only text from further down: Story appears,
        // Headline 1 does not.
        SSC.browser.currentTab.setScrollY(300);
        String screen = copy(6);
        assertTrue(screen, screen.indexOf("Headline 1:") < 0 && screen.indexOf("Story") > 0);
        Emulator.open("http://wap.example/images.html?copy");
        assertEquals("http://wap.example/red.png", copy(4));
    }
}
