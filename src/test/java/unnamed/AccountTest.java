/*
 * Tests Account and AccountManager by routing their HTTP requests through a loopback HttpServer
 * that is set as the JVM's HTTP proxy, so every request lands in one handler whatever host its URL
 * names. Each test queues answers per path with answer, calls the code under test, then checks
 * results and the recorded request URIs. The answers map and the requests list are shared between
 * the test thread and the server's handler thread, and both are touched only under the answers
 * lock. loggedIn builds a session and a cached login, then empties both lists so each test counts
 * only its own requests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Account and AccountManager against a small HTTP server on loopback, reached as the program
 * reaches the stand-in: through the http.proxyHost setting.
 */
public class AccountTest {
	/**
	 * Bound to a free loopback port; start publishes that port through http.proxyPort.
	 */
	private static HttpServer server;
	/** path -> answers still to give, in order */
	private static final Map<String, LinkedList<String>> answers = new HashMap<>();
	/**
	 * Full request URIs in arrival order, query included, so tests can check both how many
	 * requests were made and what parameters they carried.
	 */
	private static final List<String> requests = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		StoreTest.memoryRecordStores();
		ConfigStore.open("test_account", 200);
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context for "/" catches every path. The handler pops the next queued answer for that
		// path, or sends an empty body when none is queued.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String body;
			synchronized (answers) {
				requests.add(ex.getRequestURI().toString());
				LinkedList<String> q = answers.get(path);
				// With two answers queued for the same path, the first request gets the first
				// answer and the second gets the next; a third request gets an empty body.
				body = q == null || q.isEmpty() ? "" : q.removeFirst();
			}
			byte[] b = body.getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body. A length of 0 would instead mean a
			// chunked body of unknown length.
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// The code under test builds full URLs. Setting the JVM-wide proxy properties sends those
		// requests here, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		// Cleared so that App.start, if it runs later in the same JVM, finds no proxy set and
		// installs its own loopback setting instead of pointing at this stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void answer(String request, String json) {
		synchronized (answers) {
			// Keys carry the fixed path prefix the requests use, so callers pass only the request
			// name; "login", for example, queues an answer for the path ending in mbtoken3_login.
			answers.computeIfAbsent("/cn/mbtoken3/mbtoken3_" + request, k -> new LinkedList<>()).add(json);
		}
	}

	/**
	 * Sets a field declared exactly in c, which may be a superclass of o's runtime class; o is
	 * null for static fields.
	 */
	private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The token screen's code is all a token login needs from the app context. */
	private static MainScreen context() throws Exception {
		final J2SEFontManager fonts = new J2SEFontManager();
		final Object[] display = { null };
		// A dynamic proxy answers only the font manager and display lookups, and every other
		// EmulatorContext method returns null.
		EmulatorContext context = (EmulatorContext) java.lang.reflect.Proxy.newProxyInstance(AccountTest.class.getClassLoader(),
				new Class[] { EmulatorContext.class }, (p, m, a) -> "getDeviceFontManager".equals(m.getName()) ? fonts
						: "getDeviceDisplay".equals(m.getName()) ? display[0] : null);
		// The display needs the context, and the context hands back the display, so the one-slot
		// array lets the proxy's lambda see the display once it exists.
		display[0] = new J2SEDeviceDisplay(context);
		set(display[0], J2SEDeviceDisplay.class, "isColor", true);
		set(display[0], J2SEDeviceDisplay.class, "backgroundColor", java.awt.Color.WHITE);
		set(display[0], J2SEDeviceDisplay.class, "foregroundColor", java.awt.Color.BLACK);
		set(null, DeviceImpl.class, "context", context);
		DeviceFactory.setDevice(new J2SEDevice());
		Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
		// allocateInstance creates MainScreen and TimeSettings without running their constructors.
		// Only the fields set below are filled, and everything else keeps its default.
		MainScreen main = (MainScreen) u.allocateInstance(MainScreen.class);
		main.tokenScreen = (TimeSettings) u.allocateInstance(TimeSettings.class);
		// A 16-byte key and a 30 s interval let the token screen produce the code that a login
		// request sends. calendar is set by reflection because no constructor ran.
		main.tokenScreen.setKey(new byte[16]);
		main.tokenScreen.setIntervalSeconds(30);
		set(main.tokenScreen, TimeSettings.class, "calendar", Calendar.getInstance());
		return main;
	}

	/** A live session for account 10001 with the account's login cached for 100 s. */
	private static Account loggedIn() throws Exception {
		// Account is one instance shared by all tests, so its session is cleared before it is
		// given a fresh one.
		Account account = Account.getInstance();
		account.setAppContext(context());
		account.clearSession();
		// This id shows up as sess_id=S1 in the retried login request checked later.
		account.sessionId = "S1";
		set(account, Account.class, "sessionValidSeconds", Long.valueOf(600));
		// Starts the 600 s window now; theSessionWindowSlidesWithEachAnswer moves its start to
		// test both edges of that window.
		account.touchSessionTime();
		// Caches the login of uin 10001 for 100 s, taken from a one-entry user list.
		assertTrue(account.setCurrentUserByUin(new JSONObject("{\"l\":[{\"uin\":10001,\"uin_mask\":\"10***1\",\"nick\":\"n\"}]}")
				.getJSONArray("l"), 10001, 100).isSuccess());
		synchronized (answers) {
			// Drops anything recorded during setup, so each test sees only its own answers and
			// requests.
			answers.clear();
			requests.clear();
		}
		return account;
	}

	@Test
	public void serverCodesMapToTheRequestsCodeAndText() {
		// Server code 7 is replaced by the request's own code 105, while 102 passes through
		// unchanged.
		assertEquals(105, ErrorCodes.mapServerCode(7, 105));
		assertEquals(102, ErrorCodes.mapServerCode(102, 105));
		MessageInfo info = new MessageInfo(108, "server errcode=7", "busy now");
		// fillText keeps the server's own text when there is one. After set with a null text, it
		// falls back to string 54 for code 2.
		MessageInfo.fillText(info);
		assertEquals("busy now", info.text);
		info.set(2, "http get connenct error", null);
		MessageInfo.fillText(info);
		assertEquals(StringTable.getString((short) 54), info.text);
	}

	@Test
	public void theSessionWindowSlidesWithEachAnswer() throws Exception {
		Account account = loggedIn();
		// Seconds, matching sessionStartTime: a start 599 s ago is still inside the 600 s window,
		// and 600 s ago is not.
		long now = System.currentTimeMillis() / 1000;
		set(account, Account.class, "sessionStartTime", Long.valueOf(now - 599));
		assertTrue(account.isSessionValid());
		set(account, Account.class, "sessionStartTime", Long.valueOf(now - 600));
		assertFalse(account.isSessionValid());
		// Once the session has expired, the cached user is no longer returned either.
		assertNull(account.getCachedUser());
		account.touchSessionTime();
		assertTrue(account.isSessionValid());
		account.clearSession();
		assertFalse(account.isSessionValid());
	}

	@Test
	public void serviceListRetriedAfterLoginExpiryAndBuiltWithTheFixedCount() throws Exception {
		loggedIn();
		// The first answer, 109, makes the client log in again and then repeat the list request,
		// so three requests arrive in the order list, login, list.
		answer("get_all_services", "{\"uin\":10001,\"err\":109,\"info\":\"login expired\"}");
		answer("login", "{\"uin\":10001,\"err\":0,\"valid_time\":100}");
		answer("get_all_services", "{\"uin\":10001,\"err\":0,\"id_fixed_svc_cnt\":2,\"data\":["
				+ "{\"id\":1,\"name\":\"a\",\"desc\":\"\",\"value\":1},{\"id\":2,\"name\":\"b\",\"desc\":\"\",\"value\":0},"
				+ "{\"id\":3,\"name\":\"c\",\"desc\":\"\",\"value\":0,\"child\":[{\"id\":4,\"name\":\"d\",\"desc\":\"\",\"value\":1}]}]}");
		AccountManager mgr = AccountManager.getInstance();
		assertTrue(mgr.refreshServices().isSuccess());
		assertEquals(3, requests.size());
		// Only the prefix is checked because the token code at the end depends on the time.
		assertTrue(requests.get(1).startsWith("http://service.example/cn/mbtoken3/mbtoken3_login?uin=10001&sess_id=S1&tkn_code="));
		// These counts and indexes follow how refreshServices lays out the three entries, the
		// child of c and the fixed count of 2.
		assertEquals(4, mgr.getServiceCount());
		assertEquals(3, mgr.getConfCount());
		assertEquals("a", mgr.getService(0).name);
		assertTrue(mgr.getService(0).value);
		assertFalse(mgr.getService(2).enabled);
		assertEquals("c", mgr.getService(3).name);
		assertEquals(1, mgr.getService(3).getChildren().size());
		assertTrue(mgr.isLoggedInUinValid());
	}

	@Test
	public void otherServerCodesAreNotRetried() throws Exception {
		loggedIn();
		// Code 7 is not the login-expiry code, so no login and no second request follow; the
		// result becomes 108 and carries the server's info text.
		answer("get_all_services", "{\"uin\":10001,\"err\":7,\"info\":\"refused\"}");
		MessageInfo info = AccountManager.getInstance().refreshServices();
		assertEquals(108, info.code);
		assertEquals("refused", info.description);
		assertEquals(1, requests.size());
	}

	@Test
	public void aPhotoThatIsNoImageFailsAndTheNextDownloadRuns() throws Exception {
		Account account = loggedIn();
		answer("get_photo", "<html>busy</html>");
		answer("get_photo", "<html>busy</html>");
		// An HTML body is no image, so each download reports 5. The second download still sends
		// its request, which shows the first failure did not block it.
		assertEquals(5, account.downloadUserPhoto().code);
		assertEquals(5, account.downloadUserPhoto().code);
		assertEquals(2, requests.size());
	}

	@Test
	public void anUpdateWhoseVersionIsNoNumberIsDropped() throws Exception {
		UpdateInfo update = UpdateInfo.getInstance();
		// "2.5" is not an integer, so parse returns false and type stays 0 even though the JSON
		// gives 1.
		assertFalse(update.parse(new JSONObject("{\"type\":1,\"version\":\"2.5\",\"name\":\"v\",\"url\":\"u\",\"market_url\":\"m\",\"feature\":\"f\"}")));
		assertEquals(0, update.type);
	}
}
