package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.WebServer;

public class StartPagesTest {

    /**
     * Selects an entry and fires SELECT_COMMAND on the list itself. The cast requires the list
     * class to be its own CommandListener, otherwise it throws ClassCastException.
     */
    private static void pick(List list, int index) {
        list.setSelectedIndex(index, true);
        ((javax.microedition.lcdui.CommandListener) list).commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void pagesOfClosedWindowsAreListedOnTheStartPageAndOpenFromIt() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        Emulator.open("http://wap.example/page2.wml");
        Emulator.press('#');
        Emulator.press('1');
        Emulator.idle(canvas.currentTab);
        Emulator.open("http://wap.example/news.html");
        // The history checks below come after shutdown, which is expected to record the pages of
        // the windows it closes.
        canvas.shutdown();
        BrowserPage tab = Emulator.open("ss://rms/history");
        // The expected text lists News, which was opened last, ahead of Second page.
        assertTrue(tab.getPageText(false).startsWith("History News Second page"));
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitForTitle(tab, "Second page");
        Emulator.press('7');
        Emulator.press('0');
        Emulator.waitForTitle(tab, "News");
    }

    @Test
    public void customStartPageComesFromTheShippedResource() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        ParameterSettingsForm form = new ParameterSettingsForm(canvas);
        ((ChoiceGroup) Emulator.field(form, "startPageGroup")).setSelectedIndex(1, true);
        // Saving with entry 1 of startPageGroup chosen is expected to switch the start page to the
        // shipped resource, and an alert on the canvas follows the save.
        Emulator.command(form, "saveCommand");
        Emulator.alert(canvas);
        Emulator.press('0');
        Emulator.waitForTitle(canvas.currentTab, "Start page");
        assertEquals("ss://file/index.txt", canvas.currentTab.getUrl());
    }

    @Test
    public void searchWindowSendsTheQuery() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        // Keys # and 5 are expected to open the search page as the current tab.
        Emulator.press('#');
        Emulator.press('5');
        BrowserPage search = canvas.currentTab;
        assertEquals("ss://rms/search", search.getUrl());
        // Key 5 on the search page is expected to open an EditInputBox for the query.
        Emulator.press('5');
        Emulator.showing(EditInputBox.class);
        EditInputBox box = (EditInputBox) SSC.display.getCurrent();
        box.setString("phones");
        Emulator.command(box, "okCommand");
        Emulator.showing(canvas);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitForTitle(search, "Search results");
        // Scanning from index 0 accepts the GET anywhere in the request log.
        assertTrue(Emulator.requestsSince(0).indexOf("GET http://search.example/results.html?q=phones") >= 0);
    }

    @Test
    public void bookmarksAreAddedEditedOpenedAndDeletedAndComeBackFromABackup() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        Emulator.open("http://wap.example/page2.wml");
        Emulator.press('#');
        Emulator.press('4');
        Emulator.showing(BookmarkForm.class);
        BookmarkForm add = (BookmarkForm) SSC.display.getCurrent();
        ((TextField) add.get(1)).setString("");
        // Field 1 holds the address, so saving it empty is expected to raise an alert and keep the
        // form open.
        Emulator.command(add, "okCommand");
        Emulator.alert(add);
        ((TextField) add.get(1)).setString("http://wap.example/news.html");
        // The title field keeps what was filled in from the current page. The bookmark is
        // therefore named Second page while pointing at news.html.
        Emulator.command(add, "okCommand");
        Emulator.showing(canvas);
        // The list is built directly instead of through menus, and entry 0 is the bookmark just
        // saved.
        BookmarkList list = new BookmarkList();
        assertEquals("Second page", list.getString(0));
        Emulator.command(list, "editCommand");
        Emulator.showing(BookmarkForm.class);
        BookmarkForm edit = (BookmarkForm) SSC.display.getCurrent();
        ((TextField) edit.get(0)).setString("News");
        Emulator.command(edit, "okCommand");
        // The same list object shows the new name after the edit, without being rebuilt.
        assertEquals("News", list.getString(0));
        pick(list, 0);
        Emulator.waitForTitle(canvas.currentTab, "News");

        // Entry 3 of MoreFeaturesList is expected to open the Backup and Restore page.
        MoreFeaturesList more = new MoreFeaturesList();
        pick(more, 3);
        Emulator.waitForTitle(canvas.currentTab, "Backup and Restore");
        // Requests are counted first so that the check below sees only what the backup sends.
        int before = WebServer.requests.size();
        Emulator.press('5');
        Emulator.idle(canvas.currentTab);
        // The POST must go to backup.jsp with an X-Online-Host header, and its body must carry the
        // bookmark's name and address. The stub WebServer keeps that body as the dump it returns
        // later.
        assertTrue(Emulator.requestsSince(before).startsWith(
                "POST http://ssl.browser-home.example/o/backup.jsp X-Online-Host: ssl.browser-home.example:80 soucang-**--News__|__http://wap.example/news.html-*-----+---"));
        list = new BookmarkList();
        // deleteCommand removes the selected bookmark, after which a new list must be empty.
        Emulator.command(list, "deleteCommand");
        assertEquals(0, new BookmarkList().size());
        Emulator.press('8');
        Emulator.press('5');
        Emulator.idle(canvas.currentTab);
        // The restore is awaited by polling, building a new BookmarkList on each check until one
        // entry is back. The stub answers a restor.jsp request with the dump last posted to
        // backup.jsp, gzipped and Base64-encoded.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return new BookmarkList().size() == 1;
            }
        });
        assertEquals("News", new BookmarkList().getString(0));
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitForTitle(canvas.currentTab, "Stored news");
        assertEquals("ss://rms/news", canvas.currentTab.getUrl());
    }

    @Test
    public void clearingPrivacyEmptiesTheHistory() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        Emulator.open("http://wap.example/cookie.html");
        // The page is saved to history explicitly, so the clearing has an entry to remove.
        canvas.currentTab.saveCurrentToHistory();
        // The typed-input store exists only once something has been typed: its absence must not
        // keep the history.
        try {
            RecordStore.deleteRecordStore("sshistory");
        } catch (Exception e) {
        }
        // Entry 2 of MoreFeaturesList is expected to clear the privacy data.
        pick(new MoreFeaturesList(), 2);
        BrowserPage tab = Emulator.open("ss://rms/history?cleared");
        // A history page whose text is only its title shows that no entry survived.
        assertEquals("History", tab.getPageText(false));
        // Counting first limits the Cookie check to requests from the next open, so the earlier
        // cookie.html request does not count.
        int before = WebServer.requests.size();
        Emulator.open("http://wap.example/page2.wml?cleared");
        assertEquals(-1, Emulator.requestsSince(before).indexOf("Cookie"));
    }
}
