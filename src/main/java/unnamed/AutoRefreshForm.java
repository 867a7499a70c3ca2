/*
 * Asks for a refresh interval in seconds for the browser's current tab. On OK it stores the
 * interval on that tab and adds the tab to, or removes it from, the shared
 * BrowserCanvas.refreshList. Both commands then return to the browser screen.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AutoRefreshForm extends Form implements CommandListener {

    private static final Command okCommand = new Command("OK", Command.SCREEN, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    private TextField intervalField = null;

    public AutoRefreshForm() {
        super("Automatically refresh window");

        // The field holds at most 4 numeric characters, so the interval can be 0 to 9999 seconds,
        // and the starting value 0 means no refresh.
        this.intervalField = new TextField(
                "Enter the refresh interval (seconds), enter 0 to stop the current window automatically refresh interval of 60 seconds or more is best, otherwise it will quickly consume traffic!",
                "0", 4, TextField.NUMERIC);
        this.append(this.intervalField);
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            int interval;
            try {
                interval = Integer.parseInt(this.intervalField.getString());
            } catch (NumberFormatException e) {
                // Empty input makes parseInt throw, and that is treated as 0, which stops
                // refreshing and drops the tab from the list.
                interval = 0;
            }
            SSC.browser.currentTab.refreshCountdown = interval;
            SSC.browser.currentTab.refreshSeconds = interval;
            // The list is created on first use, so this form can run before any tab has been
            // scheduled.
            if (BrowserCanvas.refreshList == null) {
                BrowserCanvas.refreshList = new Vector();
            }

            if (interval > 0) {
                // Removing the tab first keeps it in the list at most once when the interval
                // changes, for example from 30 to 90.
                BrowserCanvas.refreshList
                        .removeElement(SSC.browser.currentTab);
                BrowserCanvas.refreshList.addElement(SSC.browser.currentTab);
            } else {
                BrowserCanvas.refreshList
                        .removeElement(SSC.browser.currentTab);
            }
        }

        SSC.midlet.returnHtmlBrowser();
    }
}
