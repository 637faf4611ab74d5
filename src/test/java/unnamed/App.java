package unnamed;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.tencent.token.PlatformInfo;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window (one per test JVM), with the
 * system class loader so tests reach its objects, and presses keys on its canvas.
 */
final class App {
	static final int LEFT = PlatformInfo.getLeftSoftKeyCode();
	static final int RIGHT = PlatformInfo.getRightSoftKeyCode();
	static MIDlet midlet;
	static MainScreen main;

	static MainScreen start() throws Exception {
		// One emulator per JVM; later calls reuse it.
		if (main != null) {
			return main;
		}
		if (System.getProperty("http.proxyHost") == null) {
			// no request leaves this machine: without a stand-in, they are refused on loopback
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "9");
		}
		Thread emulator = new Thread() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "com.tencent.token.MainMidlet" });
			}
		};
		// A daemon thread, so the emulator cannot keep the JVM alive after the tests.
		emulator.setDaemon(true);
		emulator.start();
		// Up to 10 s for the MIDlet and its mainScreen field to appear.
		for (int i = 0; i < 100 && main == null; i++) {
			Thread.sleep(100);
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				Field f = midlet.getClass().getDeclaredField("mainScreen");
				f.setAccessible(true);
				main = (MainScreen) f.get(midlet);
			}
		}
		waitFor(SplashScreen.class);
		return main;
	}

	/**
	 * What MainMidlet.startApp does on a new start, over the same record stores.
	 */
	static MainScreen restart() {
		// Saved first, so the new instance reads what the old one wrote.
		ConfigStore.save();
		main = new MainScreen(midlet);
		ConfigStore.open("token_config", 200);
		main.initScreens();
		return main;
	}

	/**
	 * Passes the splash: its logo phase ignores the soft keys, the intro's next key leads on.
	 */
	static Panel passSplash() throws InterruptedException {
		for (int i = 0; i < 100 && main.canvas.getCurrent() instanceof SplashScreen; i++) {
			key(LEFT);
			Thread.sleep(100);
		}
		return main.canvas.getCurrent();
	}

	/**
	 * Activates the token through the web site's check code (the page's rule, found by the token's
	 * own check) from the activation choice, and waits for the token screen.
	 */
	static void activateByWeb() throws InterruptedException {
		// -2 is the down key.
		key(-2);
		key(LEFT);
		waitFor(TimeSyncScreen.class);
		key(LEFT);
		waitFor(BindCodeScreen.class);
		Thread.sleep(300); // its first paint focuses the field
		String code = null;
		for (int i = 0; code == null; i++) {
			// Four digits with leading zeros: i = 42 gives "10042", then "0042".
			String c = String.valueOf(10000 + i).substring(1);
			code = main.secretScreen.verifyCode(c.toCharArray()) ? c : null;
		}
		type(code);
		for (int i = 0; i < 3 && !(main.canvas.getCurrent() instanceof TimeSettings); i++) {
			key(LEFT);
		}
		waitFor(TimeSettings.class);
	}

	/**
	 * Opens the token screen's menu and chooses entry i with the left soft key.
	 */
	static Panel menu(int i, Class screen) throws InterruptedException {
		key(LEFT);
		for (int k = 0; k < i; k++) {
			key(-2);
		}
		key(LEFT);
		return waitFor(screen);
	}

	/**
	 * A field of o, declared in its class or above.
	 */
	static Object get(Object o, String name) throws Exception {
		for (Class c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
	}

	/**
	 * Waits up to 30 s until o's field holds value.
	 */
	static void until(String what, Object o, String field, Object value) throws Exception {
		// 300 polls of 100 ms make 30 s. value must not be null.
		for (int i = 0; i < 300 && !value.equals(get(o, field)); i++) {
			Thread.sleep(100);
		}
		org.junit.Assert.assertEquals(what, value, get(o, field));
	}

	static void key(int code) throws InterruptedException {
		// Press and release, then 50 ms for the canvas to act.
		main.canvas.keyPressed(code);
		main.canvas.keyReleased(code);
		Thread.sleep(50);
	}

	static void type(String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); i++) {
			// A digit character doubles as its key code; '0' is 48, the MIDP code for KEY_NUM0.
			key(digits.charAt(i));
		}
	}

	/**
	 * Waits until a panel of that class is current (the canvas paints on its own timer).
	 */
	static Panel waitFor(Class type) throws InterruptedException {
		// 300 polls of 50 ms make 15 s.
		for (int i = 0; i < 300; i++) {
			Panel p = main.canvas.getCurrent();
			if (type.isInstance(p)) {
				return p;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not shown: " + type.getName() + ", current " + main.canvas.getCurrent());
	}
}
