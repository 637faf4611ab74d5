/*
 * Checks the JSONObject and JSONArray parser and writer. Nested values and escapes must be read
 * correctly, written text must read back, and malformed text, missing keys, wrong types and empty
 * array slots must throw JSONException.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonTest {

	@Test
	public void readsNestedObjectsArraysAndEscapes() throws Exception {
		JSONObject o = new JSONObject("{\"err\":0, \"uin\":12345678901, \"info\":\"a\\\"b\\\\c\\u4E2D\\n\","
				+ " \"update\":{\"type\":3,\"url\":\"http:\\/\\/x\"}, \"uinlist\":[{\"uin\":1,\"nick\":null},[],], \"ok\":true}");
		assertEquals(0, o.getInt("err"));
		assertEquals(12345678901L, o.getLong("uin"));
		assertEquals("a\"b\\c\u4E2D\n", o.getString("info"));
		assertEquals("http://x", o.getJSONObject("update").getString("url"));
		assertEquals(3, o.getJSONObject("update").getInt("type"));
		JSONArray list = o.getJSONArray("uinlist");
		// The trailing comma after [] adds no element, so the list holds 2.
		assertEquals(2, list.length());
		assertEquals(1, list.getJSONObject(0).getLong("uin"));
		// getString returns null and true as their literal text.
		assertEquals("null", list.getJSONObject(0).getString("nick"));
		assertEquals("true", o.getString("ok"));
	}

	@Test
	public void writtenTextReadsBack() throws Exception {
		JSONObject o = new JSONObject();
		o.put("pwd", "q\"</\\\t");
		o.put("login_uin", 12345678901L);
		o.put("data_bitmap", 1);
		// Putting null leaves no key, so getString on it must throw below.
		o.put("pr", (Object) null);
		JSONObject back = new JSONObject(o.toString());
		assertEquals("q\"</\\\t", back.getString("pwd"));
		assertEquals(12345678901L, back.getLong("login_uin"));
		assertEquals(1, back.getInt("data_bitmap"));
		try {
			back.getString("pr");
			fail("a null value must not be written");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void missingOrWrongValuesAndBadTextThrow() throws Exception {
		JSONObject o = new JSONObject("{\"a\":\"x\",\"n\":[1,,2]}");
		// Missing colon, missing closing brace, unclosed array, unclosed string, and empty text.
		String[] bad = { "{\"a\" 1}", "{\"a\":1", "{\"a\":[1,2}", "{\"a\":\"x}", "" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new JSONObject(bad[i]);
				fail(bad[i]);
			} catch (JSONException expected) {
			}
		}
		try {
			o.getInt("a");
			fail();
		} catch (JSONException expected) {
		}
		try {
			o.getJSONObject("a");
			fail();
		} catch (JSONException expected) {
		}
		try {
			o.getString("b");
			fail();
		} catch (JSONException expected) {
		}
		// an empty slot counts in the length but is not found
		assertEquals(3, o.getJSONArray("n").length());
		try {
			o.getJSONArray("n").getJSONObject(1);
			fail();
		} catch (JSONException expected) {
			// The message must say the slot was not found, which separates it from a type
			// mismatch.
			assertTrue(expected.getMessage().indexOf("not found") >= 0);
		}
	}

	@Test
	public void aLoginPageInsteadOfJsonIsNamedInTheError() {
		try {
			new JSONObject("<HTML><HEAD><TITLE>Web Authentication Redirect</TITLE></HEAD></HTML>");
			fail();
		} catch (JSONException e) {
			// Account and AccountManager report this case as code 6
			assertTrue(e.getMessage().toLowerCase().indexOf("web authentication redirect") != -1);
		}
	}
}
