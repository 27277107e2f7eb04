/*
 * Keeps key/value settings as records in a record store named by appName, one text record per key
 * written as "key|value". The Filter built from the key selects that key's records. storeValue
 * deletes the matching records, then adds a new one; getValue reads the first match; deleteRecord
 * removes all matches. Each call opens the store, creating it if needed, and closes it before
 * returning.
 */
package org.selreza.j2mechat.settings;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * This is the settings storage class.
 */

public class settingsStore {
    public settingsStore(){
        
    }
    
	/**
	 * Returns false after any exception, once it has tried to close the store.
	 */
	public boolean storeValue(String appName, String keyName, String keyValue) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(appName, true);

			Filter filter = new Filter(keyName);

			RecordEnumeration re = rs.enumerateRecords(filter, null, false);
                        
			int toDel;
			// Old matches are removed first, so a later getValue has no earlier value to return.
			if (re.numRecords() > 0) {
				while (re.hasNextElement()) {
					toDel = re.nextRecordId();
					rs.deleteRecord(toDel);
				}
			}

			String toStore = "";

			// For example, key "nick" and value "bob" are stored as the bytes of "nick|bob".
			toStore = toStore + keyName + "|";
			toStore = toStore + keyValue;

			rs.addRecord(toStore.getBytes(), 0,
			    toStore.getBytes().length);

			rs.closeRecordStore();
			return true;

		} catch (Exception e) {
			System.out.println(e.toString());
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ce) {
			}
			return false;
		}
	}

	public String getValue(String appName, String keyName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(appName, true);

			Filter filter = new Filter(keyName);

			RecordEnumeration re = rs.enumerateRecords(filter, null, false);

			int toGet;
			if (re.numRecords() > 0) {

				while (re.hasNextElement()) {
					toGet = re.nextRecordId();
					byte get[] = rs.getRecord(toGet);
					String ret = new String(get);
					// Cuts at the first '|', so "nick|a|b" yields "a|b": a value may contain '|'
					// but a key must not.
					ret = ret.substring(ret.indexOf("|") + 1, ret.length());
					rs.closeRecordStore();
					// Only the first matching record is read, because the loop returns on its
					// first pass.
					return ret;
				}
			}

			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println(e.toString());
		}
		// Null means nothing matched or an exception was thrown.
		return null;
	}

	public void deleteRecord(String appName, String keyName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(appName, true);

			Filter filter = new Filter(keyName);

			RecordEnumeration re = rs.enumerateRecords(filter, null, false);

			int toDel;
			if (re.numRecords() > 0) {
				while (re.hasNextElement()) {
					toDel = re.nextRecordId();
					rs.deleteRecord(toDel);
				}
			}

			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println(e.toString());
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ce) {
			}
		}
	}
}
