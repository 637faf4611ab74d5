/*
 * Parses JSON object text into a Hashtable from name to value, and writes such a map back out as
 * JSON text. The constructor loops over key, separator and value, and JSONTokener.nextValue builds
 * nested JSONObject and JSONArray values from the same tokener, so the whole parse shares one read
 * position. Each getter looks a key up through get, which throws for a missing key, then converts
 * the value to the type asked for.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An unordered set of name/value pairs read from or written as JSON text. Values are String,
 * Integer, Long, Double, Boolean, JSONObject, JSONArray or NULL.
 */
public final class JSONObject {
	/**
	 * The JSON null value, kept apart from a missing key.
	 */
	public static final Object NULL = new NullMarker();

	/**
	 * Name to value; put never stores a Java null, so a null from map.get always means the key is
	 * absent.
	 */
	private Hashtable map;

	public JSONObject() {
		this.map = new Hashtable();
	}

	public JSONObject(JSONTokener x) throws JSONException {
		this();
		char c;
		String key;
		// nextClean skips leading white space, so the first other character must open the object.
		if (x.nextClean() != '{') {
			throw x.syntaxError("A JSONObject text must begin with '{'");
		}
		for (;;) {
			c = x.nextClean();
			switch (c) {
			// nextClean returns 0 at the end of the text, so input cut off before the closing
			// brace ends up here.
			case 0:
				throw x.syntaxError("A JSONObject text must end with '}'");
			case '}':
				return;
			default:
				// Step back so nextValue sees the key's first character; the key may be quoted or
				// bare text, and its toString becomes the name.
				x.back();
				key = x.nextValue().toString();
			}
			// The key is followed by ':', or by '=' or '=>' as some writers use.
			c = x.nextClean();
			if (c == '=') {
				// Either '=' alone or '=>' is accepted; when no '>' follows, the character just
				// read is pushed back.
				if (x.next() != '>') {
					x.back();
				}
			} else if (c != ':') {
				throw x.syntaxError("Expected a ':' after a key");
			}
			// A repeated key replaces the earlier value.
			map.put(key, x.nextValue());
			switch (x.nextClean()) {
			case ';':
			case ',':
				// A separator followed directly by '}' is accepted, so {"a":1,} parses as one
				// pair.
				if (x.nextClean() == '}') {
					return;
				}
				// Push back the key's first character for the next round of the loop.
				x.back();
				break;
			case '}':
				return;
			default:
				throw x.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	public JSONObject(String source) throws JSONException {
		this(new JSONTokener(source));
	}

	private Object get(String key) throws JSONException {
		Object o = map.get(key);
		if (o == null) {
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return o;
	}

	public final int getInt(String key) throws JSONException {
		Object o = get(key);
		if (o instanceof Integer) {
			return ((Integer) o).intValue();
		}
		if (o instanceof Long) {
			// The cast keeps only the low 32 bits of a Long; a Double is truncated toward zero, so
			// 2.9 gives 2.
			return (int) ((Long) o).longValue();
		}
		if (o instanceof Double) {
			return (int) ((Double) o).doubleValue();
		}
		try {
			// Any other value, such as a numeric string, is parsed from its text; a Boolean fails
			// here and throws.
			return Integer.parseInt(o.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
		}
	}

	public final long getLong(String key) throws JSONException {
		Object o = get(key);
		if (o instanceof Integer) {
			return ((Integer) o).intValue();
		}
		if (o instanceof Long) {
			return ((Long) o).longValue();
		}
		if (o instanceof Double) {
			return (long) ((Double) o).doubleValue();
		}
		try {
			return Long.parseLong(o.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
		}
	}

	/**
	 * Any value is given as its text; numbers and booleans too.
	 */
	public final String getString(String key) throws JSONException {
		return get(key).toString();
	}

	public final JSONObject getJSONObject(String key) throws JSONException {
		Object o = get(key);
		if (o instanceof JSONObject) {
			return (JSONObject) o;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
	}

	public final JSONArray getJSONArray(String key) throws JSONException {
		Object o = get(key);
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	/**
	 * A null value removes the key.
	 */
	public final JSONObject put(String key, Object value) throws JSONException {
		if (key == null) {
			throw new JSONException("Null key.");
		}
		if (value != null) {
			map.put(key, value);
		} else {
			map.remove(key);
		}
		return this;
	}

	public final JSONObject put(String key, int value) throws JSONException {
		return put(key, new Integer(value));
	}

	public final JSONObject put(String key, long value) throws JSONException {
		return put(key, new Long(value));
	}

	/**
	 * Puts the text in double quotes, escaping quotes, backslashes, "</" and control characters.
	 */
	public static String quote(String string) {
		if (string == null || string.length() == 0) {
			return "\"\"";
		}
		char b;
		// c starts at 0 and b holds the previous character, so the '/' case can see a '<' just
		// before it.
		char c = 0;
		int len = string.length();
		StringBuffer sb = new StringBuffer(len + 4);
		sb.append('"');
		for (int i = 0; i < len; i++) {
			b = c;
			c = string.charAt(i);
			switch (c) {
			case '\\':
			case '"':
				sb.append('\\');
				sb.append(c);
				break;
			case '/':
				// Example: the text </b> comes out as <\/b>, while a '/' after any other character
				// is left as it is.
				if (b == '<') {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				if (c < ' ') {
					String t = "000" + Integer.toHexString(c);
					sb.append("\\u").append(t.substring(t.length() - 4));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * JSON text of one value: strings quoted, objects and arrays as their own text.
	 */
	static String valueToString(Object value) throws JSONException {
		if (value == null || value.equals(null)) {
			return "null";
		}
		if (value instanceof String) {
			return quote((String) value);
		}
		return value.toString();
	}

	/**
	 * Any serialisation failure yields null rather than throwing, as in JSONArray.
	 */
	public final String toString() {
		try {
			Enumeration keys = map.keys();
			StringBuffer sb = new StringBuffer("{");
			while (keys.hasMoreElements()) {
				// Anything past the opening brace means a pair is already written and needs a
				// comma; pairs come out in the Hashtable's enumeration order.
				if (sb.length() > 1) {
					sb.append(',');
				}
				Object o = keys.nextElement();
				sb.append(quote(o.toString()));
				sb.append(':');
				sb.append(valueToString(map.get(o)));
			}
			sb.append('}');
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
