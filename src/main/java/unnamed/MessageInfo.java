package unnamed;

/**
 * Outcome of a request: code 0 is success, any other code an error. text holds the detail for the
 * log, description the server's own message for the user.
 */
public final class MessageInfo {
	public int code;
	public String text;
	public String description;

	/**
	 * A fresh instance means success, with no text and no description.
	 */
	public MessageInfo() {
		reset();
	}

	public MessageInfo(int code) {
		this(code, null, null);
	}

	public MessageInfo(int code, String text, String description) {
		set(code, text, description);
	}

	public final void set(int code, String text, String description) {
		this.code = code;
		this.text = text;
		this.description = description;
	}

	public final boolean isSuccess() {
		return code == 0;
	}

	public final void copyFrom(MessageInfo other) {
		set(other.code, other.text, other.description);
	}

	public final void reset() {
		set(0, null, null);
	}

	/**
	 * Puts the text to show the user into text: the server's message when there is one, otherwise
	 * the text ErrorCodes holds for the code.
	 */
	public static void fillText(MessageInfo info) {
		// An empty description counts as none, so the code's own text is used instead.
		if (info.description != null && info.description.length() > 0) {
			info.text = info.description;
		} else {
			info.text = ErrorCodes.getText(info.code);
		}
	}
}
