package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * The current account, kept in the settings store under StoreKeys.CURRENT_USER_KEY: account number,
 * masked number, nickname and the downloaded photo. It is read at the first use, so the store
 * must be open by then.
 */
public final class StorageKeys {
	private AccountInfo current = null;
	private boolean loaded = false;

	public final AccountInfo getCurrentUser() {
		if (!loaded) {
			load();
		}
		return current;
	}

	/**
	 * Makes the account the current one and stores it.
	 */
	public final boolean setCurrentUser(AccountInfo user) {
		// Marked loaded first, so a later getCurrentUser does not overwrite the account just set
		// with the stored one.
		loaded = true;
		current = user;
		return save();
	}

	public final void clearCurrentUser() {
		loaded = true;
		current = null;
		save();
	}

	/**
	 * Stores the current account (an empty record when there is none).
	 */
	public final boolean save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// With no account an empty record is written, and load treats a zero-length record as
			// no account.
			if (current != null) {
				DataOutputStream out = new DataOutputStream(bos);
				out.writeLong(current.uin);
				// writeUTF cannot take null, so a missing name or description is stored as "" and
				// read back as "", not null.
				out.writeUTF(current.name == null ? "" : current.name);
				out.writeUTF(current.description == null ? "" : current.description);
				out.writeLong(current.updateTime);
				// A zero length stands for no photo; load then leaves data and icon null.
				if (current.data == null) {
					out.writeInt(0);
				} else {
					out.writeInt(current.data.length);
					out.write(current.data);
				}
				out.close();
			}
			ConfigStore.write(StoreKeys.CURRENT_USER_KEY, bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// ConfigStore.write above only sets the record; save makes it last, and its result is what
		// callers get.
		return ConfigStore.save();
	}

	private void load() {
		// Set before reading, so an empty or unreadable record is not read again on every call.
		loaded = true;
		byte[] rec = ConfigStore.read(StoreKeys.CURRENT_USER_KEY);
		if (rec == null || rec.length == 0) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
			AccountInfo user = new AccountInfo();
			user.uin = in.readLong();
			user.name = in.readUTF();
			user.description = in.readUTF();
			user.updateTime = in.readLong();
			int len = in.readInt();
			if (len > 0) {
				user.data = new byte[len];
				in.readFully(user.data);
			}
			in.close();
			// current is set before the photo is decoded: a photo that fails to decode still
			// leaves the account loaded, only without an icon.
			current = user;
			// the stored photo is shown again after a restart
			if (user.data != null) {
				user.icon = Image.createImage(user.data, 0, user.data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
