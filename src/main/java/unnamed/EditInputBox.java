/*
 * Full-screen editor for the text of the browser's active form item. OK writes the text into that
 * item and returns to the browser. The other commands clear the text, exchange it with the
 * clipboard kept in BrowserCanvas, open a NoteHistoryList to insert a saved entry at the caret, or
 * store the text as a note. Notes and short inputs go to the record stores "ssnote" and
 * "sshistory", which NoteHistoryList reads back, so both classes share one format in which record
 * 1 holds the whole list.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * This TextBox is used to edit input fields.
 *
 */
public final class EditInputBox extends TextBox implements CommandListener {
    private Command okCommand = new Command("* OK",
            Command.SCREEN, 1);
    private Command cancelCommand = new Command("* Cancel",
                        Command.BACK, 1);
    private Command emptyCommand = new Command("* Empty",
            Command.SCREEN, 1);
    private Command copyCommand = new Command("* Copy",
                        Command.SCREEN, 1);
    private Command pasteCommand = new Command("* Paste",
                        Command.SCREEN, 1);
    private Command insertHistoryCommand = new Command("* insert history",
                        Command.SCREEN, 1);
    private Command insertNotesCommand = new Command("* insert notes",
                        Command.SCREEN, 1);
    private Command saveAsNoteCommand = new Command("* Save as a note",
                        Command.SCREEN, 1);

    /**
     * Creates a new TextBox to edit input.
     */
    public EditInputBox(String data, int maxSize) {
        super("Edit input", data, 8000, TextField.ANY);

        addCommand(okCommand);
        addCommand(cancelCommand);

        addCommand(emptyCommand);

        addCommand(copyCommand);
        addCommand(pasteCommand);

        addCommand(insertHistoryCommand);
        addCommand(insertNotesCommand);
        addCommand(saveAsNoteCommand);

        setCommandListener(this);
    }

    /**
     * Responds to the commands chosen by the user.
     */
    public final void commandAction(Command command, Displayable display) {
        if (command == cancelCommand) {
            SSC.midlet.returnHtmlBrowser();
        } else if (command == okCommand) {
            // Both the sent text and the shown label of the active form item receive the edited text.
            SSC.browser.currentTab.activeItem.setText(getString());
            SSC.browser.currentTab.activeItem.setLabel(getString());
            SSC.midlet.returnHtmlBrowser();
            // Only inputs shorter than 20 characters are kept as history: a 5-character search
            // term is saved, a 40-character paragraph is not. Control has already gone back to the
            // browser at this point, and the result of addNote is ignored here.
            String content=getString();
            if (content.length()<20) {
                BrowserCanvas.showMessage(
                        500,
                        "Save input history");
                addNote("sshistory",content);
            }
        } else if (command == emptyCommand) {
            setString("");
        } else if (command == copyCommand) {
            BrowserCanvas.clipboard=getString();
        } else if (command == pasteCommand) {
            try {
                // Inserts the clipboard at the caret rather than replacing the text. Any exception
                // from the insert or from setString leaves the text unchanged.
                String text=StringUtil.insert(getString(),
                        BrowserCanvas.clipboard,getCaretPosition());
                setString(text);
            } catch (Exception e) {
            }
        } else if (command == insertHistoryCommand){
            // Passes this box so the list can insert the chosen entry here and show it again. True
            // selects the history store and false selects notes.
            SSC.display.setCurrent(new NoteHistoryList(this,true));
        } else if (command == insertNotesCommand){
            SSC.display.setCurrent(new NoteHistoryList(this,false));
        } else if (command == saveAsNoteCommand) {
            if (addNote("ssnote", getString())) {
                BrowserCanvas.showAlert("Prompted",
                        "Successfully added notes");
            } else {
                BrowserCanvas.showAlert("Prompted",
                        "This content is unable to note");
            }
        }
    }
    
    /**
     * Appends content to record 1 of the named store and reports whether that worked. Null, empty
     * and "0" are refused because "0" is the marker a fresh store is seeded with, and
     * NoteHistoryList hides that entry. A missing store is created and seeded first, so record 1
     * exists before it is read. The limit 10 is passed to StringUtil.addLimited. Any record-store
     * exception makes the result false, and the store is closed in every case.
     */
    private static boolean addNote(String noteStoreName, String content) {
        if (content==null || content.length()==0 || content.equals("0")) {
            return false;
        }
        RecordStore recordStore = null;
        boolean result=true;
        try {
            recordStore = RecordStore.openRecordStore(noteStoreName, true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] temp = "0".getBytes();
                recordStore.addRecord(temp, 0, temp.length);
            }

            String recordStr = StringUtil.toText(recordStore.getRecord(1));
            recordStr = StringUtil.addLimited(recordStr,
                    content, 10);
            byte[] buffer = StringUtil.toBytes(recordStr);
            recordStore.setRecord(1, buffer,0, buffer.length);
        } catch (Exception ex) {
            result= false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }
        return result;
    }
}
