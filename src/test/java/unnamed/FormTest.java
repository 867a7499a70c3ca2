/*
 * Tests form handling in pages: text typed through the EditInputBox editor, options picked in
 * SelectionList, and the GET or POST request a submit sends, plus WML postfields, the editor's
 * note and history commands, StringUtil.addLimited lists and cookies. The helpers edit and choose
 * each press 5 on the focused item, wait for the screen it opens, answer it and wait for the
 * browser canvas again, so the next key press reaches the page. Sent values are checked by taking
 * WebServer.requests.size() just before the submitting key and reading requestsSince afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.lcdui.List;

import org.junit.Test;

import stubs.WebServer;

public class FormTest {

    /** Activates the focused item (key 5) and answers the editor it opens with text. */
    private static void edit(String text) throws Exception {
        Emulator.press('5');
        Emulator.showing(EditInputBox.class);
        EditInputBox box = (EditInputBox) SSC.display.getCurrent();
        // The text goes straight into the box and okCommand is fired through Emulator.command,
        // which reads the Command from that field by reflection.
        box.setString(text);
        Emulator.command(box, "okCommand");
        Emulator.showing(SSC.browser);
    }

    /** Activates the focused select or radio group and picks the option shown as label. */
    private static void choose(String label) throws Exception {
        Emulator.press('5');
        Emulator.showing(SelectionList.class);
        SelectionList list = (SelectionList) SSC.display.getCurrent();
        for (int i = 0; i < list.size(); i++) {
            // Every option whose text equals label is selected, then SELECT_COMMAND is sent as a
            // tap on the list would send it.
            if (list.getString(i).equals(label)) list.setSelectedIndex(i, true);
        }
        list.commandAction(List.SELECT_COMMAND, list);
        Emulator.showing(SSC.browser);
    }

    private static void caret(EditInputBox box, int position) throws Exception {
        // setCaretPosition is looked up on TextBox itself with getDeclaredMethod and made
        // accessible; paste and insert work at the caret, so position 1 puts new text after the
        // first character.
        java.lang.reflect.Method method = javax.microedition.lcdui.TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        method.setAccessible(true);
        method.invoke(box, new Integer(position));
    }

    @Test
    public void typedAndChosenValuesAreSentByGetAndPost() throws Exception {
        // The fields of form.html are walked top to bottom with key 8: two typed fields, two
        // choices, an item toggled by a bare 5 that sends news=yes, then the submit.
        BrowserPage tab = Emulator.open("http://wap.example/form.html");
        edit("Tom");
        Emulator.press('8');
        edit("secret");
        Emulator.press('8');
        choose("Blue");
        Emulator.press('8');
        choose("Large");
        Emulator.press('8');
        Emulator.press('5');
        Emulator.press('8');
        int before = WebServer.requests.size();
        Emulator.press('5');
        Emulator.waitForTitle(tab, "Result");
        String get = Emulator.requestsSince(before);
        // Each name=value pair is looked for on its own, so their order in the query does not
        // matter; the labels Blue and Large are sent as their values blue and l.
        String[] sent = {"GET http://wap.example/result.html?", "name=Tom", "pw=secret", "color=blue", "size=l", "news=yes"};
        for (int i = 0; i < sent.length; i++) assertTrue(get, get.indexOf(sent[i]) >= 0);
        // After 7 goes back to the form, the next field is filled and submitted by POST; the space
        // in hello world is sent as %20 and the body shows at the end of the logged line.
        Emulator.press('7');
        Emulator.press('8');
        edit("hello world");
        Emulator.press('8');
        before = WebServer.requests.size();
        Emulator.press('5');
        Emulator.waitForTitle(tab, "Result");
        assertTrue(Emulator.requestsSince(before).endsWith(" note=hello%20world\n"));
        assertTrue(Emulator.requestsSince(before).startsWith("POST http://wap.example/result.html"));
    }

    @Test
    public void multipleChoicesAreJoinedWithoutAStraySeparator() throws Exception {
        BrowserPage tab = Emulator.open("http://wap.example/multi.html");
        Emulator.press('5');
        Emulator.showing(SelectionList.class);
        SelectionList list = (SelectionList) SSC.display.getCurrent();
        // Picking the first two options and firing okCommand joins them into the item's text; the
        // check needs a ';' inside the text and none at its end.
        list.setSelectedIndex(0, true);
        list.setSelectedIndex(1, true);
        Emulator.command(list, "okCommand");
        Emulator.showing(SSC.browser);
        String chosen = tab.activeItem.getText();
        assertTrue(chosen, chosen.indexOf(';') > 0 && !chosen.endsWith(";"));
    }

    @Test
    public void wmlPostfieldsTakeTheCardsVariables() throws Exception {
        // The value typed into the card's input is posted as q, with its space encoded as %20.
        BrowserPage tab = Emulator.open("http://wap.example/card.wml");
        edit("a b");
        Emulator.press('8');
        int before = WebServer.requests.size();
        Emulator.press('5');
        Emulator.waitForTitle(tab, "Result");
        String post = Emulator.requestsSince(before);
        assertTrue(post, post.startsWith("POST http://wap.example/result.html") && post.endsWith(" q=a%20b\n"));
        // A plain link takes the card's variables too.
        tab = Emulator.open("http://wap.example/card.wml?link");
        edit("c d");
        Emulator.press('8');
        Emulator.press('8');
        before = WebServer.requests.size();
        Emulator.press('5');
        Emulator.waitForTitle(tab, "Result");
        assertTrue(Emulator.requestsSince(before).startsWith("GET http://wap.example/result.html?w=c%20d "));
    }

    @Test
    public void editorPastesAndInsertsNotesAtTheCaretAndRefusesEmptyNotes() throws Exception {
        Emulator.open("http://wap.example/form.html?notes");
        // Typing kept first puts it into the input history that insertHistoryCommand lists later
        // in this test.
        edit("kept");
        Emulator.press('5');
        Emulator.showing(EditInputBox.class);
        EditInputBox box = (EditInputBox) SSC.display.getCurrent();
        box.setString("ab");
        // saveAsNoteCommand answers with an alert either way; an empty string gets the refusal
        // text instead of the success text.
        Emulator.command(box, "saveAsNoteCommand");
        assertEquals("Successfully added notes", Emulator.alert(box));
        box.setString("");
        Emulator.command(box, "saveAsNoteCommand");
        assertEquals("This content is unable to note", Emulator.alert(box));
        box.setString("xy");
        BrowserCanvas.clipboard = "123";
        // With the caret at 1 in xy, pasting the clipboard 123 gives x, then 123, then y: x123y.
        caret(box, 1);
        Emulator.command(box, "pasteCommand");
        assertEquals("x123y", box.getString());
        Emulator.command(box, "emptyCommand");
        assertEquals("", box.getString());
        box.setString("xy");
        box.setString("<>");
        caret(box, 1);
        // Inserting at caret 1 in <> opens the NoteHistoryList; choosing the saved note ab gives
        // <ab>.
        Emulator.command(box, "insertNotesCommand");
        Emulator.showing(NoteHistoryList.class);
        NoteHistoryList notes = (NoteHistoryList) SSC.display.getCurrent();
        assertEquals("ab", notes.getString(0));
        notes.setSelectedIndex(0, true);
        notes.commandAction(List.SELECT_COMMAND, notes);
        assertEquals("<ab>", box.getString());
        Emulator.showing(box);
        Emulator.command(box, "insertHistoryCommand");
        Emulator.showing(NoteHistoryList.class);
        NoteHistoryList history = (NoteHistoryList) SSC.display.getCurrent();
        assertEquals("kept", history.getString(0));
        // Deleting the selected entry removes exactly one row, and if any rows remain the top one
        // is no longer kept.
        int entries = history.size();
        history.setSelectedIndex(0, true);
        Emulator.command(history, "deleteCommand");
        assertEquals(entries - 1, history.size());
        assertTrue(entries == 1 || !"kept".equals(history.getString(0)));
    }

    @Test
    public void listsKeepTheNewestFirstWithoutRepeatsUpToTheirLimit() {
        // addLimited keeps entries each followed by __|__, newest first, at most limit of them.
        // Starting from 0 gives just a, so 0 holds no entry; adding a again moves it to the front
        // without a repeat, and adding d to a full list of three drops the oldest, a.
        String list = StringUtil.addLimited("0", "a", 3);
        assertEquals("a__|__", list);
        list = StringUtil.addLimited(StringUtil.addLimited(list, "b", 3), "c", 3);
        assertEquals("c__|__b__|__a__|__", list);
        assertEquals("a__|__c__|__b__|__", StringUtil.addLimited(list, "a", 3));
        assertEquals("d__|__c__|__b__|__", StringUtil.addLimited(list, "d", 3));
    }

    @Test
    public void cookiesComeBackUntilTurnedOffAndOutliveARestart() throws Exception {
        // cookie.html sets session=abc123, which the next request sends back in a Cookie header.
        Emulator.open("http://wap.example/cookie.html");
        int before = WebServer.requests.size();
        Emulator.open("http://wap.example/page2.wml?next");
        assertTrue(Emulator.requestsSince(before).indexOf("Cookie: session=abc123") >= 0);
        // The cookie is still sent after shutdown and CookieStore.reset, so it outlives a restart
        // of the browser.
        SSC.browser.shutdown();
        CookieStore.reset();
        before = WebServer.requests.size();
        Emulator.open("http://wap.example/page2.wml?restarted");
        assertTrue(Emulator.requestsSince(before).indexOf("Cookie: session=abc123") >= 0);
        // With cookiesOn false no Cookie header goes out at all; this static stays false for later
        // tests in the same JVM.
        BrowserCanvas.cookiesOn = false;
        before = WebServer.requests.size();
        Emulator.open("http://wap.example/page2.wml?off");
        assertTrue(Emulator.requestsSince(before).indexOf("Cookie") < 0);
    }
}
