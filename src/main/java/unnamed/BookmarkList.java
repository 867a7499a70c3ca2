/*
 * Lists the bookmarks stored in "sscollect" and keeps each row's URL and record id in two vectors
 * indexed like the list rows. Open loads the selected URL into the browser's current tab. Edit
 * hands the row to a BookmarkForm, which later calls updateEntry. Delete removes the row from the
 * list, both vectors and the store.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * List : show the list of bookmarks
 */
public final class BookmarkList extends List implements CommandListener {
	final private Command backCommand = new Command("Back", Command.BACK, 1);
	final private Command openCommand = new Command("Open", Command.SCREEN, 1);
	final private Command editCommand = new Command("Edit", Command.SCREEN, 1);
	final private Command deleteCommand = new Command("Delete", Command.SCREEN,
			1);

	/**
	 * urls, recordIds and the list rows share indices. Loading adds to all three together, and
	 * Delete removes from all three.
	 */
	final private Vector urls = new Vector();
	final private Vector recordIds = new Vector();

	private String storeName = "sscollect";

	public BookmarkList() {

		// Choosing an entry fires SELECT_COMMAND.
		super("Using bookmarks", List.IMPLICIT);

		RecordStore rs = null;
		RecordEnumeration re = null;

		// Any failure while reading is swallowed, leaving only the rows read before it.
		try {
			rs = RecordStore.openRecordStore(this.storeName, true,
					RecordStore.AUTHMODE_ANY, true);

			re = rs.enumerateRecords(null, null, true);
			while (re.hasNextElement()) {

				int recordId = re.nextRecordId();
				byte[] record = rs.getRecord(recordId);
				String text = StringUtil.toText(record);

				String[] parts = StringUtil.split(text, "__|__");

				// A record that does not split into exactly two parts gets no row and no vector
				// entries, so the indices stay aligned.
				if (parts.length == 2) {
					this.urls.addElement(parts[1]);
					this.recordIds.addElement(new Integer(recordId));
					this.append(parts[0], null);
				}
			}
		} catch (Exception localException) {
		} finally {
			if (re != null) {
				re.destroy();
			}

			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception localException1) {
				}
		}

		this.addCommand(this.editCommand);
		this.addCommand(this.deleteCommand);
		this.addCommand(this.openCommand);
		this.addCommand(this.backCommand);
		setCommandListener(this);
	}


	public final void commandAction(final Command command,
			final Displayable displayable) {
		// In an IMPLICIT list, picking an item fires SELECT_COMMAND, so it acts like Open.
		if ((command == openCommand) || (command == SELECT_COMMAND)) {

			if (this.size() <= 0)
				return;

			int selectedIndex = getSelectedIndex();
			final String urlStr = (String) this.urls.elementAt(selectedIndex);
			SSC.browser.currentTab.loadUrl(urlStr);
			SSC.midlet.returnHtmlBrowser();
			clearLists();
		} else if (command == backCommand) {
			SSC.midlet.returnHtmlBrowser();
			clearLists();
		} else if (command == editCommand) {
			if (this.size() <= 0)
				return;

			int selectedIndex = getSelectedIndex();
			BookmarkForm bmFrm = new BookmarkForm(this.getString(selectedIndex),
					(String) this.urls.elementAt(selectedIndex),
					((Integer) this.recordIds.elementAt(selectedIndex))
							.intValue(), selectedIndex, this);
			SSC.display.setCurrent(bmFrm);
		} else if (command == deleteCommand) {
			// getSelectedIndex returns -1 on an empty list, which this check catches.
			int selectedIndex = getSelectedIndex();
			if (selectedIndex < 0)
				return;

			// The record id is read before the vectors are shifted, because removal changes every
			// later index.
			int rsId = ((Integer) this.recordIds.elementAt(selectedIndex))
					.intValue();
			this.urls.removeElementAt(selectedIndex);
			this.recordIds.removeElementAt(selectedIndex);

			this.delete(selectedIndex);

			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(this.storeName, true);

				// A failure here is silent; the row is already gone from the screen but the record
				// stays in the store.
				rs.deleteRecord(rsId);
			} catch (Exception localException) {
			} finally {
				try {
					if (rs != null)
						rs.closeRecordStore();
				} catch (Exception localException1) {
				}
			}
		}
	}

	/**
	 * Clears the cached URLs and record ids
	 */
	private void clearLists() {
		this.urls.removeAllElements();
		this.recordIds.removeAllElements();
	}
	

	/**
	 * Called by BookmarkForm after its store write. recordIds is left unchanged because an edit
	 * keeps the same record id.
	 */
	final void updateEntry(String item, String url, int index) {
		this.urls.setElementAt(url, index);
		this.set(index, item, null);
	}
}
