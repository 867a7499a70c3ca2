/*
 * Builds two SMS screens. The three-argument constructor makes an editor with content and number
 * fields, paste, empty and a message-count estimate, plus the numbers remembered in the "ssphone"
 * record store. The two-argument constructor shows a page's request to send a fixed message to a
 * fixed number and waits for consent. commandAction tells the two apart by whether pendingNumber
 * is non-null. Both screens start an SmsSendThread, which shares the connection field through the
 * static accessors.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

public final class SmsShareForm extends Form implements CommandListener {

    private StringItem noteItem;
    private TextField phoneField;
    private TextField contentField;
    /**
     * Set only by the consent constructor and used as the body of that screen's send.
     */
    private String messageText;
    /**
     * A non-null value marks the consent screen; SmsSendThread sets it back to null when it
     * finishes.
     */
    private String pendingNumber = null;
    private final Command backCommand = new Command("* Back", Command.BACK, 1);
    private final Command sendCommand = new Command("* Send", Command.OK, 1);
    private final Command pasteCommand = new Command("* Paste", Command.SCREEN, 1);
    private final Command calculateCommand = new Command("* Calculation", Command.SCREEN, 1);
    private final Command emptyCommand = new Command("* Empty", Command.SCREEN, 1);
    private ChoiceGroup recordGroup;
    /**
     * Opened and closed by SmsSendThread through the static accessors; it stays null until a send
     * starts.
     */
    private MessageConnection connection = null;
    private String storeName = "ssphone";

    public SmsShareForm(String sms, String number, byte place) {
        super("SMS Share");

        // A null sms or number becomes an empty string. Content may be up to 999 characters and
        // the number up to 20 with the PHONENUMBER constraint.
        this.contentField = new TextField("SMS content:", sms == null ? ""
                : sms, 999, TextField.ANY);
        this.phoneField = new TextField("Phone Number:", number == null ? ""
                : number, 20, TextField.PHONENUMBER);
        this.noteItem = new StringItem("Note:",
                "Some phones can not use this feature! Please"
                + " use \"calculate\"function "
                + "calculating the number of articles! Cost is equivalent to manually send!");

        this.append(this.contentField);
        this.append(this.phoneField);
        this.recordGroup = new ChoiceGroup("No records:", Choice.EXCLUSIVE);

        RecordStore recordStore = null;
        String[] list = null;

        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            // A new store gets a first record "0", so getRecord(1) has something to read the first
            // time the form is used.
            if (recordStore.getNumRecords() <= 0) {
                byte[] buf = ("0".getBytes());
                recordStore.addRecord(buf, 0, buf.length);
            }

            String text = StringUtil.toText(recordStore
                    .getRecord(1));
            list = StringUtil.split(text, "__|__");
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        // The "0" placeholder is skipped, so a history with no numbers shows the "No" item instead
        // of a group.
        for (int i = 0; i < list.length; ++i) {
            if (!list[i].equals("0")) {
                // The third character picks the icon: "12345" has '3' and gets bulletImage, while
                // "12789" has '7' and gets checkImage.
                if (list[i].length() > 2 && list[i].charAt(2) < '5') {
                    this.recordGroup.append(list[i],
                            BrowserCanvas.bulletImage);
                } else {
                    this.recordGroup
                            .append(list[i], BrowserCanvas.checkImage);
                }
            }
        }

        if (this.recordGroup.size() > 0) {
            this.append(this.recordGroup);
        } else {
            this.append(new StringItem("No records:", "No"));
        }

        this.append(this.noteItem);
        this.addCommand(this.backCommand);
        this.addCommand(this.sendCommand);
        this.addCommand(this.pasteCommand);
        this.addCommand(this.calculateCommand);
        this.addCommand(this.emptyCommand);
        this.setCommandListener(this);
    }

    public SmsShareForm(String message, String number) {
        super("Important!");
        this.messageText = message;
        this.pendingNumber = number;
        this.noteItem = new StringItem(null, new StringBuffer()
                .append("This web page request to send text messages \"")
                .append(message).append("\"To\"").append(number)
                .append(
                        ". \"106 at the beginning of the possible "
                        + "additional charges! \n agreed to press " + "the")
                .append("\"Send\"; do not agree please click").append("\"Back. ")
                .append("\"").toString());
        this.append(this.noteItem);
        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command com, Displayable displayable) {
        int length;
        // The consent screen has only Send and Back, so only those two commands are handled in
        // this branch.
        if (this.pendingNumber != null) {
            if (com == this.backCommand) {
                SSC.midlet.returnHtmlBrowser();
                return;
            }

            if (com == this.sendCommand) {
                // A page-requested send skips the segment count and does not add the number to the
                // saved history.
                new SmsSendThread(this,
                        this.pendingNumber, this.messageText, false).start();
                return;
            }
        } else {
            if (com == this.backCommand) {
                SSC.midlet.returnHtmlBrowser();
                return;
            }

            if (com == this.pasteCommand) {
                length = this.contentField.getMaxSize();
                String text;
                // The clipboard is appended, then the text is cut to the field limit. For
                // example, 990 characters plus a 20-character URL becomes 999.
                if ((text = this.contentField.getString() + BrowserCanvas.clipboard).length() > length) {
                    text = text.substring(0, length);
                }

                this.contentField.setString(text);
                return;
            }

            if (com == this.emptyCommand) {
                this.contentField.setString("");
                return;
            }

            if (com == this.calculateCommand) {
                length = this.contentField.getString().length();
                // The count is 70 characters per message, rounded up, so 141 characters gives 2
                // full messages plus a remainder, which makes 3.
                int messages = length / 70;
                if (length % 70 > 0) {
                    ++messages;
                }

                SSC.browser.showAlert("results", new StringBuffer()
                        .append("Total characters").append(length
                                + "; roughly divided into").append(messages)
                        .append("SMS sent!").toString());
                return;
            }

            if (com == this.sendCommand) {
                // A typed number longer than one character takes priority over the selected
                // history entry, and it is saved before sending.
                if (this.phoneField.getString().length() > 1
                        && this.contentField.getString().length() > 0) {
                    this.saveNumber(this.phoneField.getString());
                    new SmsSendThread(this,
                            this.phoneField.getString(), this.contentField
                            .getString(), true).start();
                    return;
                }

                String selectedNumber;
                // Used only when the typed number is too short; the selected history number is
                // saved again and then used as the target.
                if (this.recordGroup.size() > 0
                        && this.contentField.getString().length() > 0) {
                    selectedNumber = this.recordGroup
                            .getString(this.recordGroup.getSelectedIndex());

                    this.saveNumber(selectedNumber);
                    new SmsSendThread(this,
                            selectedNumber, this.contentField.getString(), true)
                            .start();
                    return;
                }

                // Reached when there is no usable number or the content is empty.
                SSC.browser.showAlert("parameter is incorrect?",
                        "Please check number and send content is correct?");
                return;
            }
        }

    }

    /**
     * Adds a number to record 1 of "ssphone" through StringUtil.addLimited with a limit of 10. It
     * first creates the store and a "0" record if needed. Any failure is ignored, so the send that
     * follows still starts.
     */
    private void saveNumber(String number) {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] buf = ("0".getBytes());
                recordStore.addRecord(buf, 0, buf.length);
            }

            String numbers = new String(recordStore.getRecord(1));
            numbers = StringUtil.addLimited(numbers, number, 10);
            recordStore.setRecord(1, numbers.getBytes(), 0, numbers.getBytes().length);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    // Accessors used by SmsSendThread
    static MessageConnection setConnection(SmsShareForm form, MessageConnection connection) {
        return form.connection = connection;
    }

    static MessageConnection getConnection(SmsShareForm form) {
        return form.connection;
    }

    static String clearPendingNumber(SmsShareForm form, String number) {
        // Sets pendingNumber to null whatever number is passed, so later commands on this form
        // take the editor branch.
        return form.pendingNumber = null;
    }
}
