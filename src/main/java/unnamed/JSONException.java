package unnamed;

/**
 * Thrown when JSON text cannot be read, or a value is missing or of another type.
 */
public final class JSONException extends Exception {
	/**
	 * Syntax errors add the position and the whole source text to the message.
	 */
	public JSONException(String message) {
		super(message);
	}
}
