package unnamed;

/**
 * The answer to the SMS port request: TokenClient reads the port from its extra data.
 */
public final class TokenResponse extends ItemBase {
	/**
	 * Empty until TokenClient fills it from the answer's extra data.
	 */
	public String smsPort = "";
}
