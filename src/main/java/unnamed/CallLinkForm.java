/*
 * Shows a link's type and address. Call returns to the browser and passes the address to the
 * midlet's openUrl; Back only returns.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class CallLinkForm extends Form implements CommandListener {

    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command callCommand = new Command("Call", Command.OK, 2);
    private StringItem addressItem = null;
    /**
     * The raw address is kept apart from the display text, so this exact string is what gets
     * opened.
     */
    private String address;

    public CallLinkForm(String typeString, String address) {
        super("This link needs to call");

        this.address = address;
        this.addressItem = new StringItem(null, new StringBuffer()
                .append("Type:").append(typeString).append("\n Address:")
                .append(address)
                .append("\n Select the \"call\"after " + "some phones "
                        + "may need to wait until the software is turned off"
                        + " the link.").toString());
        this.append(this.addressItem);
        this.addCommand(this.callCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // This runs for both commands, so the browser screen is back before any call request is
        // made.
        SSC.midlet.returnHtmlBrowser();
        if (command == this.callCommand) {
            BrowserCanvas.showMessage(1000, "Send a call request");
            SSC.midlet.openUrl(this.address);
        }
    }
}
