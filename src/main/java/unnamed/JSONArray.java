/*
 * Parses a bracketed JSON array from a JSONTokener into a Vector, reading each element with
 * nextValue. It prints the array back as comma-joined JSON.
 */
package unnamed;

import java.util.Vector;

public final class JSONArray {
	private Vector items;

	public JSONArray() {
		this.items = new Vector();
	}

	public JSONArray(JSONTokener source) throws JSONException {
		this();
		JSONTokener tokener = source;
		if (tokener.nextClean() != '[') {
			throw tokener.syntaxError("A JSONArray text must start with '['");
		}
		// An immediately closing bracket gives an empty array; otherwise the peeked character is
		// pushed back before the loop.
		if (tokener.nextClean() == ']') {
			return;
		}
		tokener.back();
		do {
			// A comma where a value should be stores null, so [1,,2] yields three elements with
			// null in the middle.
			if (tokener.nextClean() == ',') {
				tokener.back();
				items.addElement(null);
			} else {
				tokener.back();
				items.addElement(tokener.nextValue());
			}
			switch (tokener.nextClean()) {
			// A semicolon is accepted like a comma. A separator followed by ']' ends the array, so
			// [1,] holds one element.
			case 59: // ';'
			case 44: // ','
				if (tokener.nextClean() == ']') {
					return;
				}
				tokener.back();
				break;
			case 93: // ']'
				return;
			default:
				throw tokener.syntaxError("Expected a ',' or ']'");
			}
		} while (true);
	}

	public final JSONObject getJSONObject(int i) throws JSONException {
		Object value;
		if (i >= 0 && i < items.size()) {
			value = items.elementAt(i);
		} else {
			value = null;
		}
		if (value == null)
			throw new JSONException(new StringBuffer("JSONArray[")
					.append(i).append("] not found.").toString());
		if (value instanceof JSONObject)
			return (JSONObject) value;
		else
			throw new JSONException(new StringBuffer("JSONArray[")
					.append(i).append("] is not a JSONObject.").toString());
	}

	private String join(String s) throws JSONException {
		int i = items.size();
		StringBuffer stringbuffer = new StringBuffer();
		for (int j = 0; j < i; j++) {
			if (j > 0) {
				stringbuffer.append(s);
			}
			stringbuffer.append(JSONObject.valueToString(items.elementAt(j)));
		}

		return stringbuffer.toString();
	}

	public final int length() {
		return items.size();
	}

	public final String toString() {
		// Any exception while joining makes toString return null rather than throw.
		try {
			StringBuffer sb = (new StringBuffer(String.valueOf('['))).append(join(","));
			sb.append(']');
			return sb.toString();
		} catch (Exception exception) {
			return null;
		}
	}
}
