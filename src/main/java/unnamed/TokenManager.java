package unnamed;

/**
 * The startup password, kept in the settings store under StoreKeys.PASSWORD_KEY. An empty
 * password means none is set.
 */
public final class TokenManager {
	private static TokenManager instance = null;

	private String password;

	/**
	 * Not synchronized, and the constructor reads the store: the first call must come after the
	 * store is open.
	 */
	public static TokenManager getInstance() {
		if (instance == null) {
			instance = new TokenManager();
		}
		return instance;
	}

	/**
	 * Reads the stored password; the store must be open.
	 */
	TokenManager() {
		byte[] data = ConfigStore.read(StoreKeys.PASSWORD_KEY);
		// Starts empty, so a missing or undecodable record means no password.
		password = "";
		if (data != null) {
			try {
				password = new String(data, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final boolean hasPassword() {
		return password.length() > 0;
	}

	public final boolean checkPassword(String input) {
		return password.equals(input);
	}

	/**
	 * Stores the password at once; "" removes it. False when the store could not save it, and then
	 * the password in use stays the old one.
	 */
	public final boolean savePassword(String pwd) {
		try {
			ConfigStore.write(StoreKeys.PASSWORD_KEY, pwd.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The field changes only after the store has saved, so a failure leaves memory and store
		// agreeing.
		if (!ConfigStore.save()) {
			return false;
		}
		password = pwd;
		return true;
	}
}
