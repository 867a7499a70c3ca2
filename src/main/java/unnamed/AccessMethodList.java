package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This list is used while select access methods to open URLs.
 *
 */
public final class AccessMethodList extends List implements CommandListener {
    private Command backCommand = new Command("Back", Command.BACK, 1);

    /**
     * Creates a list which is used while select access
     * methods to open URLs.
     */
    public AccessMethodList() {
        super("Selecting Access Methods", Choice.IMPLICIT);

        addCommand(backCommand);
        append("Direct access WAP sites", BrowserCanvas.checkImage);
        append("Transit WWW Site", BrowserCanvas.bulletImage);
        setCommandListener(this);
    }

    /**
     * Responds to the commands chosen by the user.
     */
    public final void commandAction(Command command, Displayable display) {
        if (command == List.SELECT_COMMAND) {
            int selectedIndex = this.getSelectedIndex();
            UrlInputForm form;

            // Row 0 opens the WAP form and row 1 the WWW form. This list is passed as the form's
            // previous screen, so the form's Back returns here.
            switch (selectedIndex) {
                case 0:

                    form = new UrlInputForm(AccessMethodList.this, true);

                    SSC.display.setCurrent(form);

                    break;

                case 1:
                    form = new UrlInputForm(AccessMethodList.this, false);
                    SSC.display.setCurrent(form);

                    break;
            }
        } else if (command == backCommand) {
            // Back goes to the browser, not to an earlier screen.
            SSC.midlet.returnHtmlBrowser();
        }
    }
}
