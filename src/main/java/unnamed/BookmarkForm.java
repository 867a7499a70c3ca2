/*
 * Form that adds or edits one bookmark in the "sscollect" record store, saved as the name and URL
 * joined by "__|__". Without a parent list it appends a new record and returns to the browser.
 * With one it overwrites the given record id, updates that list row in place and returns to the
 * list.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Form to add or edit a page bookmark
 */
public final class BookmarkForm extends Form implements CommandListener {
	private TextField nameField;
	private TextField urlField;
	private int recordId = -1;
	private int listIndex = -1;

	private BookmarkList parentList = null;
	private String nameValue, urlValue;

	/* command list */
	private static final Command cancelCommand = new Command("Cancel",
			Command.BACK, 1);
	private static final Command okCommand = new Command("OK", Command.OK, 1);

	public BookmarkForm(String name, String url) {
		super("Add this bookmark?");
		initFields(name, url);
	}

	public BookmarkForm(String name, String url, int recordId, int listIndex,
			BookmarkList parentList) {
		super("Edit this bookmark?");
		initFields(name, url);
		this.recordId = recordId;
		this.parentList = parentList;
		this.listIndex = listIndex;
	}

	private void initFields(String name, String url) {

		// The name is cut to 30 characters because the name field below holds at most 30.
		if (name.length() > 30)
			name = name.substring(0, 30);

		this.nameField = new TextField("Bookmark Name:", name,
				30, TextField.ANY);

		// The capacity is at least 800 and grows to the URL length, so a longer URL still fits the
		// field.
		this.urlField = new TextField("Point to URL:", url,
				Math.max(800, url.length()), TextField.ANY);

		this.append(this.nameField);
		this.append(this.urlField);
		this.addCommand(cancelCommand);
		this.addCommand(okCommand);
		setCommandListener(this);

	}
	
	public final void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			this.nameValue = this.nameField.getString();
			this.urlValue = this.urlField.getString();
			// If the name or URL is empty, an alert is shown and the method returns before any
			// screen change.
			if (this.nameValue.length() <= 0 || this.urlValue.length() <= 0) {
				BrowserCanvas.showAlert("Bookmark failure",
						"Please check the box, do not be left blank.");
				return;
			}
			RecordStore rs = null;

			try {
				rs = RecordStore.openRecordStore("sscollect", true);
				byte[] record = StringUtil.toBytes(
						this.nameValue + "__|__"
								+ this.urlValue);
				// parentList doubles as the mode flag: null means add, otherwise recordId names
				// the record to replace.
				if (this.parentList == null)
					rs.addRecord(record, 0, record.length);
				else
					rs.setRecord(this.recordId, record, 0, record.length);
			} catch (Exception localException) {
				BrowserCanvas.showAlert("Bookmark failure",
						"The bookmark could not be saved!");
				return;
			} finally {
				try {
					if (rs != null)
						rs.closeRecordStore();
				} catch (Exception localException1) {
				}
			}
			// Runs only once the store write succeeded.
			if (this.parentList == null) {
				BrowserCanvas.showMessage(1000, "Successfully added bookmarks");
			} else {
				this.parentList.updateEntry(this.nameValue, this.urlValue,
						this.listIndex);
			}
		}

		// Cancel comes here directly. OK comes here only after a successful save, because both
		// failure paths return earlier.
		if (this.parentList == null) {
			SSC.midlet.returnHtmlBrowser();
		} else
			SSC.display.setCurrent(this.parentList);
	}
}
