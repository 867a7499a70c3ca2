/*
 * Edits the browser settings kept as record 1 of the "ssinfo" record store. The constructor splits
 * that record on "__|__". Part 0 is a run of single digits that set the choice groups and three
 * one-digit fields, and parts 1 to 5 hold the start page, the countdown date and title, and the
 * two cache sizes. Save checks the fields and rebuilds the record in the same layout. It then
 * passes the split parts to SSC.browser.applySettings and writes the record back. Back returns to
 * the screen given to the constructor.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ParameterSettingsForm extends Form implements
        CommandListener {

    private final Command backCommand = new Command("Back", Command.BACK,
            1);
    private final Command saveCommand = new Command("Save", Command.OK, 1);
    private ChoiceGroup networkGroup;
    private ChoiceGroup fontSizeGroup;
    private ChoiceGroup imageModeGroup;
    private ChoiceGroup cookieGroup;
    private ChoiceGroup preloadGroup;
    private ChoiceGroup wwwModeGroup;
    private ChoiceGroup startPageGroup;
    private ChoiceGroup fullScreenGroup;
    private ChoiceGroup underlineGroup;
    private TextField threadLimitField;
    private TextField lineSpacingField;
    private TextField marginField;
    private StringItem noteItem;
    /**
     * Copied from part 1 of the record and written back unchanged by save, since the form has no
     * field for it.
     */
    private String startPage = null;
    private DateField countdownDate;
    private TextField countdownTitleField;
    private TextField pageCacheField;
    private TextField imageCacheField;
    /**
     * The screen shown again on Back, for example the MoreFeaturesList that opened this form.
     */
    private Displayable parentScreen;

    public ParameterSettingsForm(Displayable display) {
        super("Parameter settings");

        this.parentScreen = display;

        String[] imageModes = new String[3];
        imageModes[0] = "Directly open";
        imageModes[1] = "Click to open";
        imageModes[2] = "Fully shielded";

        String[] wwwModes = new String[3];
        wwwModes[0] = "Baidu";
        wwwModes[1] = "Google";
        wwwModes[2] = "China Mobile";

        String[] fontSize = new String[4];
        fontSize[0] = "Default";
        fontSize[1] = "Small";
        fontSize[2] = "In";
        fontSize[3] = "Large";

        String[] Network = new String[3];
        Network[0] = "Auto Search";
        Network[1] = "CMWAP agent";
        Network[2] = "CMNET Direct Connect";

        // One array serves every yes/no group, so index 0 means Yes and 1 means No in each of
        // them.
        String[] YesAndNo = new String[2];
        YesAndNo[0] = "Yes";
        YesAndNo[1] = "No";

        // A group's selected index is stored as one digit, so reordering any option array changes
        // what existing saved records mean.
        this.networkGroup = new ChoiceGroup("Networking",
                Choice.POPUP, Network, null);
        this.fontSizeGroup = new ChoiceGroup("Font size",
                Choice.POPUP, fontSize, null);
        this.fullScreenGroup = new ChoiceGroup("Whether full-screen",
                Choice.POPUP, YesAndNo, null);
        this.imageModeGroup = new ChoiceGroup("Image Mode",
                Choice.POPUP, imageModes, null);
        this.cookieGroup = new ChoiceGroup("Open Cookie",
                Choice.POPUP, YesAndNo, null);
        this.preloadGroup = new ChoiceGroup("Whether the pre-reading",
                Choice.POPUP, YesAndNo, null);
        this.wwwModeGroup = new ChoiceGroup("WWW Conversion mode",
                Choice.POPUP, wwwModes, null);
        this.startPageGroup = new ChoiceGroup("Use official start page",
                Choice.POPUP, YesAndNo, null);
        this.underlineGroup = new ChoiceGroup("Show underscore",
                Choice.POPUP, YesAndNo, null);

        RecordStore store = null;
        String[] parts = null;
        // The constructor reads entries 0 to 11 of the parsed part 0. Entries 0 to 8 are the group
        // indices in save order, 9 is the thread limit, 10 the line spacing and 11 the margin.
        int[] digits = null;

        try {
            store = RecordStore.openRecordStore("ssinfo",
                    true);
            String text = StringUtil.toText(store
                    .getRecord(1));
            parts = StringUtil.split(text, "__|__");
            digits = SSC.browser
                    .parseDigits(parts[0]);
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store
                            .closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        // Each stored digit must be a valid index for its group; for example, 2 for Image Mode
        // selects "Fully shielded".
        this.networkGroup.setSelectedIndex(digits[0], true);
        this.fontSizeGroup.setSelectedIndex(digits[1], true);
        this.imageModeGroup.setSelectedIndex(digits[2], true);
        this.cookieGroup.setSelectedIndex(digits[3], true);
        this.preloadGroup.setSelectedIndex(digits[4], true);
        this.wwwModeGroup.setSelectedIndex(digits[5], true);
        this.startPageGroup.setSelectedIndex(digits[6], true);
        this.fullScreenGroup.setSelectedIndex(digits[7], true);
        this.underlineGroup.setSelectedIndex(digits[8], true);
        // Constraint 2 is TextField.NUMERIC, and with a maximum size of 1 only a single digit from
        // 0 to 9 can be entered.
        this.lineSpacingField = new TextField(
                "Text line spacing", String.valueOf(digits[10]),
                1, 2);
        this.marginField = new TextField("Screen left and right margins",
                String.valueOf(digits[11]), 1, 2);
        this.startPage = parts[1];
        this.countdownDate = new DateField("Date countdown",
                DateField.DATE);
        // Part 2 holds the date as milliseconds since the epoch, the same value save writes from
        // getDate().getTime().
        this.countdownDate.setDate(new Date(Long.parseLong(parts[2])));
        // The title is limited to 20 characters, room for the default "Next Year's Eve".
        this.countdownTitleField = new TextField(
                "Countdown Title", parts[3], 20,
                TextField.ANY);
        this.noteItem = new StringItem((String) null,
                "Modify following options carefully!");
        this.threadLimitField = new TextField("Maximum networking thread",
                String.valueOf(digits[9]), 1, 2);
        // Page cache allows up to 3 digits and image cache up to 4, so at most 999 pages and 9999
        // KB.
        this.pageCacheField = new TextField("Page cache (pages)",
                String.valueOf(parts[4]), 3, 2);
        this.imageCacheField = new TextField("Image Cache (KB)",
                String.valueOf(parts[5]), 4, 2);

        // The append order only sets the on-screen order; the record layout is fixed separately by
        // the save code.
        this.append(this.countdownTitleField);
        this.append(this.countdownDate);
        this.append(this.networkGroup);
        this.append(this.fontSizeGroup);
        this.append(this.imageModeGroup);
        this.append(this.cookieGroup);
        this.append(this.preloadGroup);
        this.append(this.wwwModeGroup);
        this.append(this.underlineGroup);
        this.append(this.noteItem);
        this.append(this.startPageGroup);
        this.append(this.fullScreenGroup);
        this.append(this.lineSpacingField);
        this.append(this.marginField);
        this.append(this.threadLimitField);
        this.append(this.pageCacheField);
        this.append(this.imageCacheField);

        this.addCommand(this.backCommand);
        this.addCommand(this.saveCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        RecordStore recordStore;
        if (command == this.saveCommand) {
            recordStore = null;
            try {
                StringBuffer buffer;
                String[] fields;
                // With this labelled block, the custom start page path can skip the general
                // success alert through break build and still reach the write below. Every return
                // inside the block leaves without writing anything.
                build: {
                    // Input that is empty or starts with '0' (character code 48) is refused, so
                    // the one-digit thread limit must be 1 to 9.
                    if (this.threadLimitField.getString() == null
                            || this.threadLimitField.getString().length() == 0
                            || this.threadLimitField.getString().charAt(0) == 48) {
                        SSC.browser.showAlert(
                                "Thread input errors",
                                "Please enter a number between 1-9!");
                        return;
                    }

                    // Spacing and margin may be 0, so only empty input is refused.
                    if (this.lineSpacingField.getString().length() == 0
                            || this.marginField.getString().length() == 0) {
                        SSC.browser.showAlert(
                                "Spacing input errors",
                                "Please enter a number between 0-9!");
                        return;
                    }

                    // A leading '0' is refused, so "0" and "05" both fail and the cache size stays
                    // above zero.
                    if (this.imageCacheField.getString() == null
                            || this.imageCacheField.getString().length() == 0
                            || this.imageCacheField.getString().charAt(0) == 48) {
                        SSC.browser
                                .showAlert(
                                        "Image cache entry errors",
                                        "Please enter the number greater than 0!");
                        return;
                    }

                    if (this.pageCacheField.getString() == null
                            || this.pageCacheField.getString().length() == 0
                            || this.pageCacheField.getString().charAt(0) == 48) {
                        SSC.browser.showAlert(
                                "Web cache entry errors",
                                "Please enter the number greater than 0!");
                        return;
                    }

                    if (this.countdownTitleField.getString() == null
                            || this.countdownTitleField.getString().length() == 0) {
                        SSC.browser.showAlert(
                                "Countdown to input errors",
                                "Please fill in the countdown prompt statement!");
                        return;
                    }

                    // Settings record: one digit per option, then the text fields, all joined by "__|__"
                    buffer = new StringBuffer();
                    // Each group has at most four entries, so each index is one digit and the nine
                    // groups fill characters 0 to 8. For example, all first entries with thread 5,
                    // spacing 1 and margin 2 gives "000000000512".
                    buffer.append(this.networkGroup.getSelectedIndex());
                    buffer.append(this.fontSizeGroup.getSelectedIndex());
                    buffer.append(this.imageModeGroup.getSelectedIndex());
                    buffer.append(this.cookieGroup.getSelectedIndex());
                    buffer.append(this.preloadGroup.getSelectedIndex());
                    buffer.append(this.wwwModeGroup.getSelectedIndex());
                    buffer.append(this.startPageGroup.getSelectedIndex());
                    buffer.append(this.fullScreenGroup.getSelectedIndex());
                    buffer.append(this.underlineGroup.getSelectedIndex());
                    // Thread, spacing and margin are one digit each, so the positions in part 0
                    // stay fixed.
                    buffer.append(this.threadLimitField.getString());
                    buffer.append(this.lineSpacingField.getString());
                    buffer.append(this.marginField.getString());
                    // The remaining parts follow in the order the constructor reads them, and the
                    // last part is followed by a trailing separator.
                    buffer.append("__|__");
                    buffer.append(this.startPage);
                    buffer.append("__|__");
                    buffer.append(this.countdownDate
                            .getDate().getTime());
                    buffer.append("__|__");
                    buffer.append(this.countdownTitleField
                            .getString());
                    buffer.append("__|__");
                    buffer.append(this.pageCacheField
                            .getString());
                    buffer.append("__|__");
                    buffer.append(this.imageCacheField
                            .getString());
                    buffer.append("__|__");
                    // Index 1 is "No", which asks for a custom start page. It is accepted only if
                    // the resource /index.txt can be found by this class.
                    if (this.startPageGroup.getSelectedIndex() == 1) {
                        InputStream resourceStream;
                        if ((resourceStream = this.getClass().getResourceAsStream(
                                "/index.txt")) == null) {
                            SSC.browser
                                    .showAlert(
                                            "Setting Error",
                                            "You have chosen to use a custom start page, but did not produce any custom page, you can learn production methods to the official forum! \n or after the official start page is set to be saved!");
                            return;
                        } else {
                            // The stream was opened only to check that the resource exists, so it
                            // is closed at once.
                            resourceStream.close();
                            SSC.browser
                                    .showAlert(
                                            "Settings saved successfully",
                                            "Disclaimer: \n You have chosen to use a custom start page, the start page of this software and custom content no matter! \n You can return the layout confusing, then press the * key to refresh or restart the software!");
                            break build;
                        }
                    }

                    SSC.browser
                            .showAlert(
                                    "Settings saved successfully",
                                    "You can return layout confusing, then press * key to refresh or restart software!");
                }

                // Both success paths reach this point, and it is the only place the record is
                // written, after every check has passed.
                recordStore = RecordStore.openRecordStore(
                        "ssinfo", true);
                String text;
                fields = StringUtil.split(text = buffer
                        .toString(), "__|__");
                // applySettings receives the split parts before the write, and an exception from
                // either step is swallowed by the catch below.
                SSC.browser.applySettings(fields);
                byte[] bytes = StringUtil.toBytes(text);
                // Record 1 is replaced in place, the same record the constructor read.
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } catch (Exception e) {
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception e) {
                }

            }
        } else {
            if (command == this.backCommand) {
                // Back returns to the caller's screen rather than to the browser, and unsaved
                // edits are discarded.
                SSC.display.setCurrent(this.parentScreen);
            }
        }
    }
}
