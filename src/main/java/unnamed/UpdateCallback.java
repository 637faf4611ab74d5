package unnamed;

/**
 * Told by CallbackThread how the login to the server ended.
 */
public interface UpdateCallback {
	void onLoggedIn();

	/**
	 * message is the text given for the failed login.
	 */
	void onLoginFailed(String message);
}
