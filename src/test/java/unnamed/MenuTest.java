/*
 * Tests the settings form, the theme editor, night mode, full screen, the calendar and the about
 * alert. settings reads record 1 of the ssinfo record store as text, so a test can check what was
 * saved. Forms are driven by setting their private fields through Emulator.field and firing their
 * commands, and alerts are read and dismissed with Emulator.alert. Screens are compared as pixel
 * arrays from Emulator.screen to tell whether an overlay is drawn or gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    private static String settings() throws Exception {
        // Opening with false needs the store to exist already; record 1 holds the saved settings.
        RecordStore store = RecordStore.openRecordStore("ssinfo", false);
        String text = StringUtil.toText(store.getRecord(1));
        store.closeRecordStore();
        return text;
    }

    @Test
    public void settingsAreCheckedSavedAndAppliedAtOnce() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        ParameterSettingsForm form = new ParameterSettingsForm(canvas);
        ((TextField) Emulator.field(form, "threadLimitField")).setString("0");
        Emulator.command(form, "saveCommand");
        assertEquals("Please enter a number between 1-9!", Emulator.alert(form));
        ((TextField) Emulator.field(form, "threadLimitField")).setString("2");
        ((TextField) Emulator.field(form, "lineSpacingField")).setString("");
        Emulator.command(form, "saveCommand");
        assertEquals("Please enter a number between 0-9!", Emulator.alert(form));
        ((TextField) Emulator.field(form, "lineSpacingField")).setString("3");
        ((ChoiceGroup) Emulator.field(form, "fullScreenGroup")).setSelectedIndex(0, true);
        ((ChoiceGroup) Emulator.field(form, "imageModeGroup")).setSelectedIndex(2, true);
        Emulator.command(form, "saveCommand");
        // A save that passes the checks shows an alert over the canvas, dismissed back to it.
        Emulator.alert(canvas);
        assertTrue(BrowserCanvas.fullScreen);
        assertEquals(2, BrowserCanvas.imageMode);
        // The saved text must begin with the given digits followed by the __|__ separator.
        assertTrue(settings(), settings().startsWith("012000000230__|__"));
    }

    @Test
    public void themeEditorNightModeAndFullScreenRecolourTheScreen() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        // The picker starts from fourteen hex colours joined by /; a release near the right edge
        // changes the first one, and saving sets foreground to 0x20, stored in lowercase as 20
        // after the first separator.
        ColorPicker picker = new ColorPicker(SSC.display, "000000/FBFBFF/FF531A/aaaaaa/999999/1874CD/D02090/009933/CCFF99/DFF1FB/B2DFF5/FFF8D9/FCF9A1/FFDDDD", canvas);
        picker.pointerReleased(SSC.width - 5, SSC.height / 2);
        Emulator.command(picker, "saveCommand");
        assertEquals(0x20, BrowserCanvas.foreground);
        assertTrue(settings().indexOf("__|__20/fbfbff/") > 0);
        // Pressing 1 then 5 switches night mode on with its own foreground and background, and the
        // same pair switches it back to the saved 0x20.
        Emulator.press('1');
        Emulator.press('5');
        assertEquals(0x3F4955, BrowserCanvas.foreground);
        int[] night = Emulator.screen(canvas);
        assertEquals(0x0B0C10, night[night.length / 2 + 3]);
        Emulator.press('1');
        Emulator.press('5');
        assertEquals(0x20, BrowserCanvas.foreground);
        boolean fullScreen = BrowserCanvas.fullScreen;
        // Two presses of # flip fullScreen, whichever way it stood before.
        Emulator.press('#');
        Emulator.press('#');
        assertFalse(fullScreen == BrowserCanvas.fullScreen);
        // With no settings record, the theme editor opens on the default colours.
        String saved = settings();
        RecordStore.deleteRecordStore("ssinfo");
        MoreFeaturesList more = new MoreFeaturesList();
        // Entry 1 of MoreFeaturesList opens the theme editor, which must appear even with no
        // settings record.
        more.setSelectedIndex(1, true);
        more.commandAction(List.SELECT_COMMAND, more);
        Emulator.showing(ColorPicker.class);
        RecordStore store = RecordStore.openRecordStore("ssinfo", true);
        store.addRecord(StringUtil.toBytes(saved), 0, StringUtil.toBytes(saved).length);
        store.closeRecordStore();
    }

    @Test
    public void calendarHelpAndExitPromptOpenAndClose() throws Exception {
        BrowserCanvas canvas = Emulator.boot();
        int[] page = Emulator.screen(canvas);
        // # pressed and then repeated draws something over the page; 5 brings back exactly the
        // same pixels.
        Emulator.press('#');
        canvas.keyRepeated('#');
        int[] calendar = Emulator.screen(canvas);
        assertFalse(java.util.Arrays.equals(page, calendar));
        Emulator.press('5');
        assertTrue(java.util.Arrays.equals(page, Emulator.screen(canvas)));
        // 1 then # draws another overlay and a second # removes it, again back to the same pixels.
        Emulator.press('1');
        Emulator.press('#');
        assertFalse(java.util.Arrays.equals(page, Emulator.screen(canvas)));
        Emulator.press('#');
        assertTrue(java.util.Arrays.equals(page, Emulator.screen(canvas)));
        MoreFeaturesList more = new MoreFeaturesList();
        // Entry 5 of MoreFeaturesList shows an alert whose text contains Version:1.0.0; the check
        // needs it after at least one other character.
        more.setSelectedIndex(5, true);
        more.commandAction(List.SELECT_COMMAND, more);
        assertTrue(Emulator.alert(canvas).indexOf("Version:1.0.0") > 0);
    }
}
