/*
 * Shows the values of a Hashtable as list rows and writes the chosen key back to the browser. In
 * single-choice mode, selecting a row either loads its key as a URL (direct mode) or puts the key
 * into the active form item and the row text into its label. In MULTIPLE mode, OK joins every
 * chosen key and every chosen label with ';'. Rows are appended in elements() order and keys are
 * later matched by position through keys(), so the two enumerations are paired by index.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This class is used to select items as desired,
 * either one at a time or several at once.
 *
 */
public final class SelectionList extends List implements CommandListener {
    private Command backCommand = new Command("Back", Command.BACK,
      1);
    private Command okCommand = new Command("OK", Command.OK, 1);
    /**
     * When true, a single selection opens the key as a URL instead of filling the active form
     * item.
     */
    private boolean isDirect;
    private int selectionMode;
    /**
     * Keys go into the active item's text (what is sent). Elements are the labels shown.
     */
    private Hashtable entries;

    /**
     * Creates a new List to display items.
     */
    public SelectionList(Hashtable items, int listType,
      boolean isDirect) {
        super("Please select the desired", listType);

        this.isDirect = isDirect;
        this.entries = items;
        this.selectionMode = listType;        

        if (selectionMode == Choice.MULTIPLE) {
            addCommand(okCommand);
        }

        addCommand(backCommand);

        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            append((String) e.nextElement(), null);
        }

        setCommandListener(this);
    }

    /**
     * Responds to the commands chosen by the user.
     */
    public final void commandAction(Command command, Displayable display) {
        if ((command == List.SELECT_COMMAND) &&
              (selectionMode != Choice.MULTIPLE)) {
                // Walks keys() in step with the row index, consuming one key per row until it
                // reaches the selected position. For example, selecting row 2 skips two keys and
                // uses the third.
                int cindex = this.getSelectedIndex();

                Enumeration enu = entries.keys();
                int i = 0;


                while (enu.hasMoreElements()) {
                    if (i == cindex) {
                        if (isDirect) {
                            SSC.browser.currentTab.loadUrl((String) enu.nextElement());
                        } else {
                            SSC.browser.currentTab.activeItem.setText((String) enu.nextElement());
                            SSC.browser.currentTab.activeItem.setLabel(this.getString(
                              cindex));
                        }

                        break;
                    } else {
                        enu.nextElement();
                    }

                    i++;
                }

            SSC.midlet.returnHtmlBrowser();
        } else if (command == okCommand) {
            // The flags come back one per row in row order, so selectedList[i] refers to the i-th
            // key. For example, choosing rows 0 and 2 of three rows with keys a, b and c gives the
            // text "a;c" and a label made of those two row strings joined by ';'. The first flag
            // keeps a separator from being added before the first entry.
            boolean[] selectedList = new boolean[this.size()];
            this.getSelectedFlags(selectedList);
            StringBuffer name = new StringBuffer();
            StringBuffer value = new StringBuffer();
            int i = 0;
            boolean first = true;
            Enumeration enu = entries.keys();

            while (enu.hasMoreElements()) {
                if (selectedList[i]) {
                    if (!first) {
                        name.append(';');
                        value.append(';');
                    }
                    first = false;
                    name.append((String) enu.nextElement());
                    value.append(this.getString(i));
                } else {
                    enu.nextElement();
                }

                i++;
            }

            SSC.browser.currentTab.activeItem.setText(name.toString());
            SSC.browser.currentTab.activeItem.setLabel(value.toString());
            SSC.midlet.returnHtmlBrowser();
        } else if (command == backCommand) {
            SSC.midlet.returnHtmlBrowser();
        }
    }
}
