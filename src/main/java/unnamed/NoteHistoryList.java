/*
 * Picker for the entries EditInputBox saves, read from record 1 of "ssnote" or, for history,
 * "sshistory". The constructor loads the rows. Choosing an entry inserts it at the editor's caret
 * and shows the editor again, Back only shows the editor, and Delete removes the entry from the
 * store and rebuilds the rows. The items array keeps the full stored strings while the rows show
 * shortened ones, so a selection reads its text from items.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Selection list used in the TextBox which is used to edit
 * input fields.
 */
public final class NoteHistoryList extends List implements CommandListener {
    private String[] items = null;
    private final Command backCommand = new Command("Back", Command.BACK,1);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
    private EditInputBox editor;
    /**
     * Defaults to the notes store. The constructor switches it to history before loadItems runs,
     * because loading needs the final name.
     */
    private String storeName="ssnote";

    /** 
     * Creates a List to display notes/history.
     */
    public NoteHistoryList(EditInputBox editor,boolean isHistory) {
        super("Use notes", List.IMPLICIT);

        this.editor = editor;

        if (isHistory) {
            setTitle("History");
            storeName="sshistory";
        }

        loadItems();

        addCommand(backCommand);
        addCommand(deleteCommand);
        setCommandListener(this);
    }

    private void loadItems() {
        RecordStore recordStore = null;
        try {
            // Creates the store if needed and seeds record 1 with "0" when it has no records, so
            // the read below has a record to get.
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] temp = "0".getBytes();
                recordStore.addRecord(temp, 0, temp.length);
            }

            String recordStr = StringUtil.toText(recordStore.getRecord(1));
            // Entries are separated by "__|__". Store errors are ignored, and the store is closed
            // in the finally block whether or not the read succeeded.
            items = StringUtil.split(recordStr, "__|__");

        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        if (items != null) {
            for (int i=0;i<items.length;i++) {
                    // "0" is the empty-store marker and never gets a row.
                    if (items[i].equals("0")) {
                        continue;
                    }
                    // Long entries are cut for display only. For example, "meeting notes" shows as
                    // "meeting ..." with the bullet image, while entries of 8 characters or fewer
                    // show whole with the check image.
                    if (items[i].length()>8) {
                        append(items[i].substring(0, 8)+"...",
                                BrowserCanvas.bulletImage);
                    } else {
                        append(items[i], BrowserCanvas.checkImage);
                    }
            }
        }
    }

    
    /**
     * Responds to the commands chosen by the user.
     */
    public final void commandAction(Command command, Displayable display) {
        if (command == List.SELECT_COMMAND) {
            int selectedIndex=this.getSelectedIndex();
            EditInputBox cpage=editor;
            int maxSize=cpage.getMaxSize(); 
            String content=items[selectedIndex];
            // Cuts the stored entry to the editor's maximum size before it is inserted at the
            // editor's caret.
            if (content.length()>maxSize) {
                content=content.substring(0, maxSize);
            }
            String text = StringUtil.insert(cpage.getString(),
                        content, cpage.getCaretPosition());
            cpage.setString(text);
            // Sets the editor back as its own command listener before showing it again.
            cpage.setCommandListener(cpage);
            SSC.display.setCurrent(cpage);
        } else if (command == backCommand) {
            SSC.display.setCurrent(editor);
        }else if(command == deleteCommand){
            // An empty list has no selection, so nothing is deleted.
            if (this.size()>0) {
                int selectedIndex=this.getSelectedIndex();
                String content=items[selectedIndex];

                NoteHistoryList list=this;
                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore(list.storeName,
                            true);

                    String recordStr = StringUtil.toText(recordStore.getRecord(1));

                    // Each stored entry is followed by "__|__", so removing the entry plus its
                    // separator drops only that one. An emptied record is reset to the "0" marker.
                    recordStr = StringUtil.replace(recordStr,
                            content + "__|__", "");
                    if (recordStr.length() == 0) {
                        recordStr = "0";
                    }
                    byte[] temp = StringUtil.toBytes(recordStr);
                    recordStore.setRecord(1,temp, 0,temp.length);
                } catch (Exception ex) {
                } finally {
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Exception e) {
                    }
                }
                // Rebuilds the rows and the items array from the updated store.
                this.deleteAll();
                loadItems();
            }
        }
    }

}
