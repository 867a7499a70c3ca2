/*
 * Drives the browser end to end through Emulator: each test opens a page in the current window,
 * then presses keys or sends pointer events to SSC.browser and checks the window's title, focused
 * link, scroll offset or load state. Emulator.open and waitForTitle poll until loadState is 0, so
 * asserts after them see a settled page, while asserts right after a press need the key handling
 * to update the window before it returns. Server traffic is checked by noting
 * WebServer.requests.size() before an action and reading requestsSince of that count afterwards.
 * All tests share one booted browser and its static settings, so values set here, such as
 * networkMode or wwwMode, stay set for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.WebServer;

public class BrowseTest {

    @Test
    public void keysMoveFocusFollowLinksAndGoBackAndForward() throws Exception {
        // The first link on index.wml has focus as soon as the page loads, so getLinkUrl already
        // names page2.wml before any key is pressed.
        BrowserPage tab = Emulator.open("http://wap.example/index.wml");
        BrowserCanvas canvas = SSC.browser;
        assertEquals("WAP Example", tab.getTitle());
        assertEquals("http://wap.example/page2.wml", tab.getLinkUrl());
        // Key 8 moves focus to the next link, here from page2.wml to news.html.
        Emulator.press('8');
        assertEquals("http://wap.example/news.html", tab.getLinkUrl());
        // Key 2 moves focus back up to page2.wml so that key 5 follows it; that load runs on its
        // own, hence waitForTitle rather than a direct assert.
        Emulator.press('2');
        Emulator.press('5');
        Emulator.waitForTitle(tab, "Second page");
        // Key 7 steps back in history and key 9 forward; both are asserted at once with no wait,
        // so the step has to show its page before press returns.
        Emulator.press('7');
        assertEquals("WAP Example", tab.getTitle());
        Emulator.press('9');
        assertEquals("Second page", tab.getTitle());
        // The "prev" anchor of WML goes back too.
        Emulator.press('8');
        Emulator.press('5');
        assertEquals("WAP Example", tab.getTitle());
    }

    @Test
    public void tapsFollowLinksAndSlowDragsScroll() throws Exception {
        BrowserPage tab = Emulator.open("http://wap.example/index.wml");
        BrowserCanvas canvas = SSC.browser;
        // The tap point is rowHeight plus 3 pixels below the toolbar offset and just inside the
        // left margin, where index.wml's link to page2.wml has to be drawn.
        int y = BrowserCanvas.toolbarOffset + BrowserCanvas.rowHeight + 3;
        // A press and release at the same point with no drag between them counts as a tap and
        // follows the link under it.
        canvas.pointerPressed(BrowserCanvas.margin + 5, y);
        canvas.pointerReleased(BrowserCanvas.margin + 5, y);
        Emulator.waitForTitle(tab, "Second page");
        tab.loadUrl("http://wap.example/news.html");
        Emulator.waitForTitle(tab, "News");
        // The 300 ms pause between press and drag makes the gesture a slow drag, which scrolls
        // instead of tapping; the finger moves up from 150 to 90, so scrollY becomes 60.
        canvas.pointerPressed(50, 150);
        Thread.sleep(300);
        canvas.pointerDragged(50, 90);
        canvas.pointerReleased(50, 90);
        assertEquals(60, tab.getScrollY());
        // A drag past the top comes back within the page.
        canvas.pointerPressed(50, 50);
        Thread.sleep(300);
        canvas.pointerDragged(50, 150);
        canvas.pointerReleased(50, 150);
        assertEquals(0, tab.getScrollY());
    }

    @Test
    public void focusScrollsTowardLinksAndPagesMoveByScreens() throws Exception {
        BrowserPage tab = Emulator.open("http://wap.example/news.html");
        BrowserCanvas canvas = SSC.browser;
        // Eight presses of 8 step focus through news.html's links; once focus passes the visible
        // area the page scrolls, so scrollY rises above 0 and the focused link is a Story entry.
        for (int i = 0; i < 8; i++) Emulator.press('8');
        assertTrue(tab.getScrollY() > 0);
        assertTrue(tab.getLinkText().startsWith("Story"));
        // Key 6 moves down by a screen and key 4 back up; the asserts only compare against the
        // offset after 6, not against an exact screen height.
        Emulator.press('6');
        int paged = tab.getScrollY();
        Emulator.press('4');
        assertTrue(tab.getScrollY() < paged);
        // The '#' then '9' pair is pressed twice: the first time scrollY returns to 0, the second
        // time it ends beyond the one-screen offset taken after key 6.
        Emulator.press('#');
        Emulator.press('9');
        assertEquals(0, tab.getScrollY());
        Emulator.press('#');
        Emulator.press('9');
        assertTrue(tab.getScrollY() > paged);
    }

    @Test
    public void timedRedirectsMoveOnByThemselves() throws Exception {
        // Each page must open without the title Second page and reach it later with no input,
        // which shows the move was timed rather than done at once.
        String[] pages = {"meta.html", "refresh.html", "timer.wml"};
        for (int i = 0; i < pages.length; i++) {
            BrowserPage tab = Emulator.open("http://wap.example/" + pages[i]);
            // The page name is the assert message, so a failure says which page showed Second page
            // too early.
            assertFalse(pages[i], "Second page".equals(tab.getTitle()));
            Emulator.waitForTitle(tab, "Second page");
        }
    }

    @Test
    public void blankAndParentLinksLeaveThePageWhole() throws Exception {
        // The page sits under dir/, so its parent link resolves to the site root, while the first
        // link stays the literal # instead of being resolved against the page URL.
        BrowserPage tab = Emulator.open("http://wap.example/dir/links.html");
        assertEquals("#", tab.getLinkUrl());
        Emulator.press('8');
        assertEquals("http://wap.example/", tab.getLinkUrl());
    }

    @Test
    public void redirectsAndGzipBodiesShowTheirPage() throws Exception {
        // Open only waits for the load to finish, so the final titles show that the redirect was
        // followed and the gzip body unpacked before display.
        BrowserPage tab = Emulator.open("http://wap.example/moved.wml");
        assertEquals("Second page", tab.getTitle());
        tab = Emulator.open("http://wap.example/packed.html");
        assertEquals("Packed", tab.getTitle());
    }

    @Test
    public void errorPagesOfferRefreshAndBack() throws Exception {
        BrowserPage tab = Emulator.open("http://wap.example/missing.wml");
        // The error page is plain page text carrying the status code; the text is also the assert
        // message so a failure prints the whole page.
        assertTrue(tab.getPageText(false), tab.getPageText(false).indexOf("Error Code:404") >= 0);
        // The count is taken before the refresh so that requestsSince shows only what key 5 on the
        // refresh link sent.
        int before = WebServer.requests.size();
        Emulator.press('8');
        assertEquals("ss://do/refresh", tab.getLinkUrl());
        Emulator.press('5');
        Emulator.idle(tab);
        assertTrue(Emulator.requestsSince(before).indexOf("/missing.wml") >= 0);
        // Port 1 on a host under the reserved .invalid domain cannot be reached, and the failure
        // is shown as a 502 page instead of ending the load with no page.
        tab = Emulator.open("http://unreachable.invalid:1/");
        assertTrue(tab.getPageText(false).indexOf("Error Code:502") >= 0);
    }

    @Test
    public void menuStopEndsASlowLoad() throws Exception {
        BrowserPage tab = Emulator.open("http://wap.example/page2.wml");
        // slow.wml is slow enough that loadState is still nonzero after 1.5 s; the menu pair #
        // then 3 stops it, leaving loadState 0 and the window on page2.wml.
        tab.loadUrl("http://wap.example/slow.wml");
        Thread.sleep(1500);
        assertTrue(tab.loadState != 0);
        Emulator.press('#');
        Emulator.press('3');
        assertEquals(0, tab.loadState);
        assertEquals("http://wap.example/page2.wml", tab.getUrl());
    }

    @Test
    public void proxyModeNamesTheSiteAndDirectModeAsksForIt() throws Exception {
        // Boot comes first so the static networkMode changes a running browser. In mode 1 the
        // logged request holds the full URL plus an X-Online-Host header naming host and port 80.
        Emulator.boot();
        BrowserCanvas.networkMode = 1;
        int before = WebServer.requests.size();
        Emulator.open("http://wap.example/page2.wml?proxy");
        assertTrue(Emulator.requestsSince(before), Emulator.requestsSince(before)
                .indexOf("GET http://wap.example/page2.wml?proxy X-Online-Host: wap.example:80") >= 0);
        BrowserCanvas.networkMode = 2;
        before = WebServer.requests.size();
        Emulator.open("http://wap.example/page2.wml?direct");
        // In mode 2 the whole logged text is compared, which proves exactly one plain GET went out
        // and no X-Online-Host header.
        assertEquals("GET http://wap.example/page2.wml?direct\n", Emulator.requestsSince(before));
    }

    @Test
    public void openTakesWapAndGatewayAddressesAndAlertsWhenEmpty() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        BrowserCanvas.wwwMode = 0;
        int before = WebServer.requests.size();
        submit(new UrlInputForm(canvas, false), "wap.example/page2.wml");
        Emulator.waitForTitle(canvas.currentTab, "Second page");
        assertTrue(Emulator.requestsSince(before).indexOf(
                "http://gate.baidu.com/tc?from=opentc&src=http%3A%2F%2Fwap.example%2Fpage2.wml") >= 0);
        // A form made with true loads the typed address, which the index.wml title confirms.
        submit(new UrlInputForm(canvas, true), "wap.example/index.wml");
        Emulator.waitForTitle(canvas.currentTab, "WAP Example");
        // The sslwap record store is deleted before the empty form is built, so the empty submit
        // runs with that store absent and must raise the URL not valid alert.
        RecordStore.deleteRecordStore("sslwap");
        UrlInputForm empty = new UrlInputForm(canvas, true);
        submit(empty, "");
        assertEquals("URL not valid!", Emulator.alert(empty));
    }

    /**
     * Puts the URL into the form's first item, a TextField, and fires the Command kept in its
     * openCommand field.
     */
    private static void submit(UrlInputForm form, String url) throws Exception {
        ((TextField) form.get(0)).setString(url);
        Emulator.command(form, "openCommand");
    }

    @Test
    public void autoRefreshReloadsTheWindow() throws Exception {
        // A 1 second interval confirmed with okCommand starts reloading; during the 3.5 s wait
        // page2.wml?auto must be requested again, and interval 0 then stops it before the log is
        // read.
        BrowserPage tab = Emulator.open("http://wap.example/page2.wml?auto");
        AutoRefreshForm form = new AutoRefreshForm();
        ((TextField) ((Form) form).get(0)).setString("1");
        int before = WebServer.requests.size();
        Emulator.command(form, "okCommand");
        Thread.sleep(3500);
        ((TextField) form.get(0)).setString("0");
        Emulator.command(form, "okCommand");
        String reloads = Emulator.requestsSince(before);
        assertTrue(reloads, reloads.indexOf("page2.wml?auto") >= 0);
        // An empty interval stops it too.
        ((TextField) form.get(0)).setString("");
        Emulator.command(form, "okCommand");
        // Stopping with an empty interval must still hand the display back to the browser canvas.
        Emulator.showing(SSC.browser);
    }
}
