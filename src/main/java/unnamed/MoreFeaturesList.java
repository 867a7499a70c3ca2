/*
 * Lists extra browser features and acts on the selected row by its position: the settings form, a
 * colour picker seeded from the stored settings, clearing history and cookies, loading a backup
 * page, an SMS share form, or an about alert. The case numbers in the switch must match the order
 * of the append calls in the constructor, so inserting a row means renumbering the cases. Back
 * returns to the browser.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class MoreFeaturesList extends List implements CommandListener {

    private Command backCommand = new Command("Back", Command.BACK, 1);

    public MoreFeaturesList() {
        super("More features", Choice.IMPLICIT);

        // An IMPLICIT list reports a row choice as List.SELECT_COMMAND, which commandAction checks
        // before it checks Back.
        this.addCommand(this.backCommand);
        this.append("Set the parameters", BrowserCanvas.bulletImage);
        this.append("Edit topic", BrowserCanvas.checkImage);
        this.append("Clear Privacy", BrowserCanvas.checkImage);
        this.append("Backup & Restore", BrowserCanvas.checkImage);
        this.append("Share", BrowserCanvas.bulletImageAlt);
        this.append("Help About", BrowserCanvas.bulletImageAlt);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            switch (this.getSelectedIndex()) {
                case 0:
                    SSC.display.setCurrent(new ParameterSettingsForm(this));
                    break;
                case 1:
                    // Part 1 of the "ssinfo" record is the colour part. If the read fails, the
                    // default record's colours are shown.
                    String[] parts = null;
                    RecordStore store = null;

                    try {
                        // Passing true creates a missing store, but the new store is empty, so
                        // getRecord(1) throws and the catch supplies the default record instead.
                        store = RecordStore.openRecordStore("ssinfo", true);
                        String text = StringUtil.toText(store.getRecord(1));
                        parts = StringUtil.split(text, "__|__");
                    } catch (Exception e) {
                        parts = StringUtil.split(StringUtil.toText(SSC.browser.buildSettingsRecord()), "__|__");
                    } finally {
                        // Closing in finally keeps the store's open count balanced whether or not
                        // the read worked, and errors while closing are ignored.
                        try {
                            if (store != null) {
                                store.closeRecordStore();
                            }
                        } catch (Exception e) {
                        }
                    }

                    // The list itself is passed along with the colour part, next to the display.
                    SSC.display.setCurrent(new ColorPicker(SSC.display,
                            parts[1], this));
                    break;
                case 2:
                    // Each store is deleted on its own, so a missing one does not keep the
                    // others.
                    String[] stores = {"sscookie", "sshistory", "sswhis"};
                    for (int i = 0; i < stores.length; i++) {
                        try {
                            RecordStore.deleteRecordStore(stores[i]);
                        } catch (Exception e) {
                        }
                    }

                    // Deleting record stores touches only stored data, so CookieStore is reset
                    // here as well.
                    CookieStore.reset();
                    SSC.browser
                            .showAlert(
                                    "operation is successful",
                                    "History and Cookie has been cleared, you may need to log on some sites!");
                    break;
                case 3:
                    // The backup page is loaded into the current tab and the browser is shown
                    // again so the load is visible.
                    SSC.browser
                            .currentTab
                            .loadUrl("http://ssl.browser-home.example/o/backup.jsp");
                    SSC.midlet.returnHtmlBrowser();
                    break;
                case 4:
                    // The three-argument constructor builds the editable share screen, here with
                    // preset text and no phone number.
                    SSC.display.setCurrent(new SmsShareForm(
                            "I am Sam Porter using Portable Browser En By ME, you can try it http://www.translator-site.example",
                            null, (byte) 0));
                    break;
                case 5:
                    // The about text is fixed except for SSC.version, which is inserted after the
                    // version label.
                    SSC.browser
                            .showAlert(
                                    "Help About",
                                    new StringBuffer()
                                    .append("Name: Portable Browser En By Sam Porter \n Short: SSLLQ \n Version:")
                                    .append(SSC.version)
                                    .append(
                                            "\n official website: browser-home.example \n Help: This software is completely free for individual production of WAP web browser, En By Sam Porter (http://www.translator-site.example)")
                                    .append(
                                            "Users browse content and author-independent! \n I aim: flow smaller! faster! more individuality! \n present this software has several different versions,")
                                    .append(
                                            "JAVA supports almost all mobile phones, including touch-screen and Blackberry! \n first-time users can go to the official website to read the detailed instructions!")
                                    .toString());
            }
        } else {
            if (command == this.backCommand) {
                SSC.midlet.returnHtmlBrowser();
            }
        }
    }
}
