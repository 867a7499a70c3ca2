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

/**
 * This form is used to input URLs by user.
 *
 */
public final class UrlInputForm extends Form implements CommandListener {
    private final Command openCommand = new Command("Open", Command.SCREEN, 1);
    private final Command backCommand = new Command("Back", Command.BACK,1);
    private final Command pasteCommand = new Command("* Paste", Command.SCREEN, 1);
    private final Command copyCommand = new Command("* Copy", Command.SCREEN, 1);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
    private final Command editCommand = new Command("Edit", Command.SCREEN, 1);

    /**
     * Screen shown again by Back. AccessMethodList passes itself here.
     */
    private Displayable previousDisplay;
    private TextField urlField = null;
    private ChoiceGroup historyGroup;
    private boolean isWap = true;
    /**
     * Record store for this variant's history. It is set once in the constructor and used by
     * loading, Delete and openUrl.
     */
    private String storeName = null;


    /**
     * Creates a new URL input form.
     *
     */
    public UrlInputForm(Displayable previousDisplay, boolean isWap) {
        super("Please enter URL");

        this.previousDisplay = previousDisplay;
        this.isWap = isWap;

        if (isWap) {
            urlField = new TextField("Enter WAP site:", null,
                    120, TextField.URL);
            storeName = "sslwap";
        } else {
            // The title names the gateway that BrowserCanvas.wwwMode selects. Any value other
            // than 0 or 1 gets the third title.
            String title=null;
            // transit gateway used for WWW sites
            switch (BrowserCanvas.wwwMode) {
                case 0:
                    title="Transit through Baidu";
                    break;
                case 1:
                    title="Transit by Google";
                    break;
                default:
                    title="Transit through mobile";
            }
            setTitle(title);
            urlField = new TextField("Enter WWW site:", null,
                    120, TextField.URL);
            storeName = "sslwww";
        }

        append(urlField);

        RecordStore recordStore = null;
        String[] records = null;
        
        historyGroup = new ChoiceGroup("History:", 
                Choice.EXCLUSIVE);

        // Seeds an empty store with "0" so record 1 exists, then shows each split entry that is
        // not empty and does not start with "0". A store error leaves the group empty, so the "No"
        // placeholder appears instead.
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] temp = "0".getBytes();
                recordStore.addRecord(temp, 0, temp.length);
            }

            String recordStr = new String(recordStore.getRecord(1));
            records = StringUtil.split(recordStr, "__|__");

            for (int i = 0; i < records.length; i++) {
                if (!records[i].startsWith("0") && records[i].length() > 0) {
                    historyGroup.append(records[i], BrowserCanvas.checkImage);
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }
        
        // The group is only added to the form when it has entries. Each command that reads it
        // checks size first, because an empty exclusive group has no selection.
        if (historyGroup.size()>0) {
            append(historyGroup);
        } else {
            append(new StringItem("Input records:", "No"));
        }

       

        addCommand(openCommand);
        addCommand(backCommand);
        
        addCommand(editCommand);
        addCommand(deleteCommand);
        
        addCommand(pasteCommand);
        addCommand(copyCommand);
        
        setCommandListener(this);
    }


    /**
     * Responds to the commands chosen by the user.
     */
    public final void commandAction(Command command, Displayable display) {
        if (command == openCommand) {

            // A blank field, or one holding only spaces, opens the selected history entry, and
            // with no history an alert is shown instead. Otherwise the typed text is opened
            // exactly as entered.
            if (urlField.getString().trim().equals("")) {
                if (historyGroup.size()>0) {
                    String url = historyGroup.getString(historyGroup.
                      getSelectedIndex());
                    openUrl(url);
                } else {
                
                   BrowserCanvas.showAlert("Prompted:", "URL not valid!");
                }
            } else {
                String url = urlField.getString();
                openUrl(url);
            }
        } else if (command == backCommand) {
            SSC.display.setCurrent(previousDisplay);
        }else if (command == pasteCommand) {
            // The clipboard is shared with the other input screens.
            urlField.setString(BrowserCanvas.clipboard);
        } 
        else if (command == copyCommand) {
            BrowserCanvas.clipboard=urlField.getString();
        }else if(command == editCommand){
            if (historyGroup.size()>0) {
                String url = historyGroup.getString(historyGroup.
                      getSelectedIndex());
                urlField.setString(url);
            }
        }else if(command == deleteCommand){
            // Removes the selected entry from the on-screen group and from the store. Each stored
            // entry ends with "__|__", so removing the url plus its separator drops only that
            // entry. An emptied record is reset to the "0" marker, which the load loop skips.
            if (historyGroup.size()>0) {
                String url = historyGroup.getString(historyGroup.
                      getSelectedIndex());
                historyGroup.delete(historyGroup.getSelectedIndex());

                RecordStore recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore(storeName, true);

                    String recordStr = new String(recordStore.getRecord(1));

                    recordStr=StringUtil.replace(recordStr,
                            url+"__|__","");
                    if (recordStr.length()==0) {
                        recordStr="0";
                    }
                    recordStore.setRecord(1, recordStr.getBytes(),
                            0, recordStr.getBytes().length);
                } catch (Exception ex) {
                } finally {
                    try {
                        if (recordStore != null) recordStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Opens the URL.
     * 
     * @param url the URL which will be opened
     */
    private void openUrl(String url) {
        // Saves the URL as entered, before any prefix or gateway is added, and passes the limit 25
        // to StringUtil.addLimited. A failed save is ignored and the page still opens.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);

            String recordStr = new String(recordStore.getRecord(1));

            recordStr=StringUtil.addLimited(recordStr,
                    url, 25);
            recordStore.setRecord(1, recordStr.getBytes(),
                    0, recordStr.getBytes().length);
        } catch (Exception ex) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ss:")&&
                !url.startsWith("sms:")) {
            url = "http://" + url;
        }

        // Returns to the browser before the page is loaded into its current tab.
        SSC.midlet.returnHtmlBrowser();

        BrowserPage cpage = SSC.browser.currentTab;
        if (isWap) {
            cpage.loadUrl(url.trim());
        } else {
            String tempUrl = url.trim();
            switch (BrowserCanvas.wwwMode) {
                case 0:
                    tempUrl="http://gate.baidu.com/tc?from=opentc&src="
                            +StringUtil.encode(tempUrl, false);
                    break;
                case 1:
                    tempUrl="http://www.google.com.pk/gwt/n?hl=en-us&output=wml&u="
                            +StringUtil.encode(tempUrl, false);
                    break;
                case 2:
                    if (tempUrl.startsWith("http://")) {
                        tempUrl=tempUrl.substring(7, tempUrl.length());
                    }
                    tempUrl="http://a.139.com/"+tempUrl;
            }
            cpage.loadUrl(tempUrl);
        }
    }
}
