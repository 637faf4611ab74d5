package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The settings store: one RecordStore holding keyed records. Each record is the tag (base + key)
 * followed by the data. Writes are kept in memory until save() puts them into the RecordStore.
 */
public final class ConfigStore {
	/**
	 * The classes that take keys in their static initialisers. open() initialises them in this
	 * order, so each gets the same key on every start; none of them may be used before open().
	 */
	private static final String[] KEY_HOLDERS = { "unnamed.StoreKeys", "unnamed.UpdateInfo", "unnamed.SecretScreen" };

	/**
	 * Keys count up from 0 and are never reset, so a reopen keeps the keys handed out at first
	 * load.
	 */
	private static int nextKey = 0;
	private static int base = 0;
	private static RecordStore store = null;
	/** key -> data */
	private static Hashtable records = new Hashtable();
	/** key -> record id in the RecordStore */
	private static Hashtable recordIds = new Hashtable();
	/** keys written since the last save */
	private static Hashtable dirty = new Hashtable();

	/**
	 * Gives out the next free key; called once per stored record, from static initialisers.
	 */
	public static synchronized int allocateKey() {
		return nextKey++;
	}

	/**
	 * Opens (or reopens) the store and reads all its records. Records whose tag is below base
	 * belong to no key and are left alone.
	 */
	public static synchronized void open(String name, int recordBase) {
		// Class.forName runs a static initialiser only once, so a reopen allocates no new keys. A
		// holder that fails to load is reported and skipped.
		for (int i = 0; i < KEY_HOLDERS.length; i++) {
			try {
				Class.forName(KEY_HOLDERS[i]);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// A record's tag is base + key, written big-endian by writeInt. With base 1000, key 3 is
		// stored under tag 1003.
		base = recordBase;
		// Clearing here drops any writes not yet saved when the store is reopened.
		records.clear();
		recordIds.clear();
		dirty.clear();
		try {
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
			// Passing true creates the store if it does not exist.
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration e = store.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				byte[] rec = store.getRecord(id);
				// Records too short to hold a tag are skipped.
				if (rec == null || rec.length < 4) {
					continue;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
				int key = in.readInt() - base;
				if (key < 0) {
					continue;
				}
				byte[] data = new byte[rec.length - 4];
				in.readFully(data);
				Integer k = new Integer(key);
				// If two records share a tag, the one enumerated last is kept and the other is
				// never rewritten.
				records.put(k, data);
				recordIds.put(k, new Integer(id));
			}
			e.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The data last written under the key, or null when there is none.
	 */
	public static synchronized byte[] read(int key) {
		// The stored array itself is returned, not a copy, so changing it changes what later reads
		// see.
		return (byte[]) records.get(new Integer(key));
	}

	/**
	 * The array is kept as given, not copied, and save writes its contents as they are at that
	 * time. Hashtable rejects a null data array.
	 */
	public static synchronized void write(int key, byte[] data) {
		Integer k = new Integer(key);
		records.put(k, data);
		dirty.put(k, k);
	}

	/**
	 * Puts every record written since the last save into the RecordStore. False when the store
	 * is not open or a record could not be stored (it stays marked for the next save).
	 */
	public static synchronized boolean save() {
		if (store == null) {
			return false;
		}
		boolean ok = true;
		// Keys are copied first so that removing them from dirty does not disturb the enumeration.
		Vector keys = new Vector();
		for (Enumeration e = dirty.keys(); e.hasMoreElements();) {
			keys.addElement(e.nextElement());
		}
		for (int i = 0; i < keys.size(); i++) {
			Integer k = (Integer) keys.elementAt(i);
			byte[] data = (byte[]) records.get(k);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeInt(base + k.intValue());
				out.write(data);
				out.close();
				byte[] rec = bos.toByteArray();
				Integer id = (Integer) recordIds.get(k);
				if (id != null) {
					store.setRecord(id.intValue(), rec, 0, rec.length);
				} else {
					// The new record id is kept so the next save of this key overwrites the record
					// instead of adding another.
					recordIds.put(k, new Integer(store.addRecord(rec, 0, rec.length)));
				}
				// Only a key that was stored leaves dirty; a failed one is tried again on the next
				// save.
				dirty.remove(k);
			} catch (Exception ex) {
				ex.printStackTrace();
				ok = false;
			}
		}
		return ok;
	}
}
