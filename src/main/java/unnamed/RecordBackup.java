package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The dump holds sections of key, fieldSeparator, data and recordSeparator; bookmarks are joined
 * by itemSeparator, and history and notes are single records.
 */
public final class RecordBackup {
	// Record separator
	private String recordSeparator = "---+---";

	// Item separator
	private String itemSeparator = "-*--";

	// Field separator
	private String fieldSeparator = "-**--";

	//Favorites
	private String collectKey = "soucang";

	//history
	private String historyKey = "lishi";

	//add notes
	private String noteKey = "bianjian";

	// Create a buffer for backup content
	private StringBuffer output = new StringBuffer();

	/**
	 * Backup the bookmarks, history and notes
	 */
	public final byte[] backup() {
		// Backup favorites, that is, bookmarks
		output.append(collectKey).append(fieldSeparator);
		// Traverse the bookmarks
		RecordEnumeration enumeration = null;
		RecordStore store = null;
		try {
			// Open the bookmark RecordStore
			store = RecordStore.openRecordStore("sscollect", true);
			enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				byte[] data = store.getRecord(enumeration.nextRecordId());
				String v = StringUtil.toText(data);
				output.append(v).append(itemSeparator);
			}
		} catch (Exception e) {
		} finally {
			// The separator is appended even if reading fails, so later sections stay aligned.
			output.append(recordSeparator);
			//close
			if (enumeration != null)
				enumeration.destroy();
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		//History record
		output.append(historyKey).append(fieldSeparator);
		appendRecord(output, "sswhis");
		//Note record
		output.append(noteKey).append(fieldSeparator);
		appendRecord(output, "ssnote");
		return StringUtil.toBytes(output.toString());
	}

	public final void restore(String data) {
		// Split all records first
		String[] records = StringUtil.split(data, recordSeparator);
		// Recover each RecordSet
		for (int i = 0; i < records.length; i++) {
			// Header and data
			String[] kv = StringUtil.split(records[i], fieldSeparator);
			// Sections that don't split into exactly a header and a body are skipped.
			if (kv.length != 2) {
				continue;
			}
			// Favorites bookmarks
			if (kv[0].equals(collectKey)) {
				// Each bookmark
				String[] items = StringUtil.split(kv[1], itemSeparator);
				// Store in reverse order
				saveCollectRecords(items);
			}
			// Browse history
			else if (kv[0].equals(historyKey)) {
				saveRecord(kv[1], "sswhis");
			} else if (kv[0].equals(noteKey)) {
				saveRecord(kv[1], "ssnote");
			}
		}
	}

	private void appendRecord(StringBuffer sb, String recordName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			// Only record id 1 is backed up for history and notes.
			byte[] record = store.getRecord(1);
			String data = StringUtil.toText(record);
			sb.append(data);
		} catch (Exception e) {
		} finally {
			sb.append(recordSeparator);
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	private static void saveRecord(String data, String recordName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			// A fresh store has no record 1 to overwrite, so a placeholder is added first.
			if (store.getNumRecords() <= 0) {
				byte[] copy = "0".getBytes();
				store.addRecord(copy, 0, copy.length);
			}
			byte[] record = StringUtil.toBytes(data);
			store.setRecord(1, record, 0, record.length);
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	private static void saveCollectRecords(String[] records) {
                
		// Recover favorites: delete the original bookmark recordSet
		String recordStoreName = "sscollect";
		try {
			// Deleting first makes restored bookmarks replace the old ones instead of adding to
			// them. A missing store is ignored.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
		}

		// Open the new store set
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			// Write in reverse order
			for (int i = records.length - 1; i >= 0; i--) {
				byte[] data = StringUtil.toBytes(records[i]);
				store.addRecord(data, 0, data.length);
			}
                        
		} catch (Exception e) {
                        e.printStackTrace();
		} finally {
			if (store != null) {
				try {
                                    
					store.closeRecordStore();

				} catch (Exception e) {
				}
			}
		}
	}
}
