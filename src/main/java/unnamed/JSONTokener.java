package unnamed;

/**
 * Reads JSON text one character at a time for JSONObject and JSONArray.
 */
public final class JSONTokener {
	private int index;
	private String source;

	public JSONTokener(String s) {
		this.index = 0;
		this.source = s;
	}

	/**
	 * Steps back one character, so the last one read is read again.
	 */
	public final void back() {
		// At index 0 the index stays 0.
		if (index > 0) {
			index--;
		}
	}

	/**
	 * Returns the next character, or 0 at the end of the text.
	 */
	public final char next() {
		if (index < source.length()) {
			char c = source.charAt(index);
			index++;
			return c;
		}
		// A NUL character in the text also reads as 0, so it cannot be told from the end.
		return 0;
	}

	private String next(int n) throws JSONException {
		int i = index;
		int j = i + n;
		// Throws without moving index when fewer than n characters remain.
		if (j > source.length()) {
			throw syntaxError("Substring bounds error");
		}
		index += n;
		return source.substring(i, j);
	}

	/**
	 * Returns the next character that is not white space, or 0 at the end of the text.
	 */
	public final char nextClean() {
		for (;;) {
			char c = next();
			// Every character up to and including space counts as white space, control characters
			// too.
			if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	/**
	 * Reads a string up to the closing quote, resolving backslash escapes.
	 */
	public final String nextString(char quote) throws JSONException {
		StringBuffer sb = new StringBuffer();
		for (;;) {
			char c = next();
			switch (c) {
			case 0:
			// A raw line break inside a string is an error; it must be escaped.
			case '\n':
			case '\r':
				throw syntaxError("Unterminated string");
			case '\\':
				c = next();
				switch (c) {
				case 'b':
					sb.append('\b');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'u':
					try {
						sb.append((char) Integer.parseInt(next(4), 16));
					} catch (NumberFormatException e) {
						throw syntaxError("Illegal escape.");
					}
					break;
				// Other escaped characters stand for themselves: \/ gives /, and \q gives q.
				default:
					sb.append(c);
				}
				break;
			default:
				if (c == quote) {
					return sb.toString();
				}
				sb.append(c);
			}
		}
	}

	/**
	 * Reads the next value: an object, an array, a string, a number, true, false or null.
	 * Unquoted text is kept as a string.
	 */
	public final Object nextValue() throws JSONException {
		char c = nextClean();
		switch (c) {
		case '"':
		case '\'':
			return nextString(c);
		case '{':
			// Stepped back so the constructor finds its own opening bracket.
			back();
			return new JSONObject(this);
		case '[':
			back();
			return new JSONArray(this);
		}
		StringBuffer sb = new StringBuffer();
		char b = c;
		// Unquoted text ends at a control character or at any of these delimiters, and the
		// delimiter is left unread.
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			sb.append(c);
			c = next();
		}
		back();
		String s = sb.toString().trim();
		if (s.equals("")) {
			throw syntaxError("Missing value");
		}
		if (s.equals("true")) {
			return Boolean.TRUE;
		}
		if (s.equals("false")) {
			return Boolean.FALSE;
		}
		if (s.equals("null")) {
			return JSONObject.NULL;
		}
		// Only text that starts like a number is tried as one. "3000000000" gives a Long, "1.5" a
		// Double, and "12ab" stays text.
		if ((b >= '0' && b <= '9') || b == '.' || b == '-' || b == '+') {
			try {
				long l = Long.parseLong(s);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					return new Integer((int) l);
				}
				return new Long(l);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException e2) {
					// not a number: kept as text
				}
			}
		}
		return s;
	}

	/**
	 * The message carries the position and the whole text, so a caller can tell what was received
	 * instead of JSON (such as a network login page).
	 */
	public final JSONException syntaxError(String message) {
		return new JSONException(message + toString());
	}

	public final String toString() {
		return " at character " + index + " of " + source;
	}
}
