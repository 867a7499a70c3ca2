/*
 * Shows a list of things to copy from the current browser tab. Choosing one stores its text in
 * BrowserCanvas.clipboard and shows a short message. Every command first returns to the browser
 * through SSC.midlet.returnHtmlBrowser, so Back needs no handling of its own.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CopyMenu extends List implements CommandListener {
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public CopyMenu() {
        // Selecting an item fires SELECT_COMMAND.
        super("Free Copy", List.IMPLICIT);
        addCommand(backCommand);
        this.append("This page URL", BrowserCanvas.checkImage);
        this.append("Page Title", BrowserCanvas.checkImage);
        this.append("Link URL", BrowserCanvas.bulletImageAlt);
        this.append("Link Text", BrowserCanvas.bulletImageAlt);
        this.append("Image Location", BrowserCanvas.bulletImageAlt);
        this.append("Full Text", BrowserCanvas.bulletImage);
        this.append("screen text", BrowserCanvas.bulletImage);
        this.append("Extract links", BrowserCanvas.bulletImage);
        setCommandListener(this);
    }

    /**
     * The item index picks the text source, so the order of the append calls in the constructor
     * must match the cases below.
     */
    public final void commandAction(Command command, Displayable displayable) {
        SSC.midlet.returnHtmlBrowser();
        if (command == List.SELECT_COMMAND) {
            int selectedIndex = getSelectedIndex();
            copy: {
                String text;
                switch (selectedIndex) {
                    case 0:
                        text = SSC.browser.currentTab.getUrl();
                        break;
                    case 1:
                        text = SSC.browser.currentTab.getTitle();
                        break;
                    case 2:
                        text = SSC.browser.currentTab.getLinkUrl();
                        break;
                    case 3:
                        text = SSC.browser.currentTab.getLinkText();
                        break;
                    case 4:
                        text = SSC.browser.currentTab.getImageUrl();
                        break;
                    case 5:
                        text = SSC.browser.currentTab.getPageText(false);
                        break;
                    case 6:
                        text = SSC.browser.currentTab.getPageText(true);
                        break;
                    // Takes text from the first http to the first character above 255, or to the
                    // end, so spaces and other Latin-1 characters do not stop it. Example: ab
                    // http1 2 followed by a CJK character gives http1 2.
                    case 7: {
                        String pageText = SSC.browser.currentTab.getPageText(true);
                        int start;
                        // With no http in the text, the clipboard receives a fixed message instead
                        // of a link.
                        if ((start = pageText.indexOf("http")) >= 0) {
                            int end = start;

                            // the link ends at the first character above Latin-1
                            do {
                                if (pageText.charAt(end) > 255) {
                                    break;
                                }

                                ++end;
                            } while (end < pageText.length());
                            text = pageText.substring(start, end);
                        } else {
                            text = "No link can be extracted";
                        }
                        break;
                    }
                    // Any other index leaves the clipboard unchanged, but the message is still shown.
                    default:
                        break copy;
                }

                // The copied text is kept in the clipboard.
                BrowserCanvas.clipboard = text;
            }

            // The message uses the chosen item's own label joined with no space, for example
            // CopyPage Title.
            BrowserCanvas.showMessage(1000, (new StringBuffer("Copy")).append(getString(selectedIndex)).toString());
        }
    }
}
