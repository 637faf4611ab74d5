/*
 * Tests ConfigStore, TokenManager's startup password and StorageKeys' current user against a
 * record store manager kept in memory. A restart is ConfigStore.open on the same name followed by
 * new instances. Each test uses its own store name, so no test reads another's records.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * RecordStore needs MicroEmulator's record store manager: outside the emulator the tests give it
 * one kept in memory. A restart is a reopen of the store and new instances reading it.
 */
public class StoreTest {

	@BeforeClass
	public static void memoryRecordStores() {
		// Installs the manager only when no emulator is set. The proxy answers
		// getRecordStoreManager with the manager and every other call with null; a call that
		// returns a primitive would therefore throw NullPointerException when unboxed.
		if (MIDletBridge.getMicroEmulator() == null) {
			final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(StoreTest.class.getClassLoader(),
					new Class[] { MicroEmulator.class },
					(p, m, a) -> "getRecordStoreManager".equals(m.getName()) ? manager : null));
		}
	}

	@Test
	public void keyedRecordsAreKeptAcrossAReopen() {
		ConfigStore.open("test_keys", 200);
		int a = ConfigStore.allocateKey();
		int b = ConfigStore.allocateKey();
		// Two allocations in a row must give different keys.
		assertTrue(a != b);
		ConfigStore.write(a, new byte[] { 1, 2 });
		ConfigStore.write(b, new byte[] { 3 });
		assertTrue(ConfigStore.save());
		// A second save replaces record a's saved bytes with {4, 5, 6}.
		ConfigStore.write(a, new byte[] { 4, 5, 6 });
		assertTrue(ConfigStore.save());
		// written but not saved: lost at the restart
		ConfigStore.write(b, new byte[] { 9 });

		// Reopening drops b's unsaved {9}, so b reads back as the saved {3}.
		ConfigStore.open("test_keys", 200);
		assertArrayEquals(new byte[] { 4, 5, 6 }, ConfigStore.read(a));
		assertArrayEquals(new byte[] { 3 }, ConfigStore.read(b));
		// A key that was never written reads as null.
		assertNull(ConfigStore.read(b + 1));
		// records of another base are not read under these keys
		ConfigStore.open("test_keys", 300);
		assertNull(ConfigStore.read(a));
	}

	@Test
	public void startupPasswordSetCheckedAndRemovedAcrossRestarts() {
		ConfigStore.open("test_pwd", 200);
		TokenManager tm = new TokenManager();
		assertFalse(tm.hasPassword());
		assertTrue(tm.savePassword("1234"));

		ConfigStore.open("test_pwd", 200);
		tm = new TokenManager();
		assertTrue(tm.hasPassword());
		assertTrue(tm.checkPassword("1234"));
		assertFalse(tm.checkPassword("12345"));
		// Saving an empty password removes it; after the reopen hasPassword is false.
		assertTrue(tm.savePassword(""));

		ConfigStore.open("test_pwd", 200);
		tm = new TokenManager();
		assertFalse(tm.hasPassword());
	}

	@Test
	public void currentAccountIsKeptAcrossARestart() {
		ConfigStore.open("test_user", 200);
		AccountInfo user = new AccountInfo();
		user.uin = 12345678L;
		user.name = "12****78";
		user.description = "nick";
		assertTrue(new StorageKeys().setCurrentUser(user));

		ConfigStore.open("test_user", 200);
		StorageKeys storage = new StorageKeys();
		AccountInfo back = storage.getCurrentUser();
		assertEquals(12345678L, back.uin);
		assertEquals("12****78", back.name);
		assertEquals("nick", back.description);
		// Clearing the user is kept as well: after the reopen no current user is read.
		storage.clearCurrentUser();

		ConfigStore.open("test_user", 200);
		assertNull(new StorageKeys().getCurrentUser());
	}
}
