package unnamed;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The startup password's jobs, driven by keys from the token screen's menu (the token activated
 * through the web-site path first) and across a restart. The start check runs last: it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupPasswordTest {
	static final int DOWN = -2;

	/** The text of the dialog showing, or null. */
	static String dialog() throws Exception {
		// Null when no dialog is shown, so assertNull means no message came.
		return App.main.dialog.isShown() ? (String) App.get(App.get(App.main.dialog, "label"), "text") : null;
	}

	static void enter(String text) throws Exception {
		App.type(text);
		App.key(App.LEFT); // leaves the field
		App.key(App.LEFT); // checks it
	}

	@BeforeClass
	public static void activate() throws Exception {
		App.start();
		App.passSplash();
		App.activateByWeb();
	}

	/** Chooses the menu's startup-password item, then entry sub of its sub-menu (none when -1). */
	static void menu(int sub) throws Exception {
		// LEFT opens the menu, DOWN moves to the second entry, and LEFT chooses it. With no
		// password this goes straight to setup (sub -1); with one, a sub-menu offers 0 change and
		// 1 delete.
		App.key(App.LEFT);
		App.key(DOWN);
		App.key(App.LEFT);
		if (sub >= 0) {
			for (int i = 0; i < sub; i++) {
				App.key(DOWN);
			}
			App.key(App.LEFT);
		}
	}

	@Test
	public void aSetChecksBothEntriesThenSaves() throws Exception {
		// An empty password counts as none, so the entry goes straight to setup.
		TokenManager.getInstance().savePassword("");
		menu(-1);
		App.waitFor(PasswordSetupScreen.class);
		enter("");
		assertEquals("启动密码为空", dialog());
		App.key(App.LEFT);
		enter("11234"); // the first digit only focuses the field again
		assertEquals("请再次输入启动密码", dialog());
		App.key(App.LEFT);
		// DOWN moves to the second entry field.
		App.key(DOWN);
		enter("1235");
		assertEquals("两次输入密码不一致。", dialog());
		App.key(App.LEFT);
		// After the dialog, the 9 only focuses the field again. The field holds "1235", RIGHT
		// leaves "123", and the 4 makes it match "1234".
		App.type("9");
		App.key(App.RIGHT); // clears the 5
		enter("4");
		assertNull(dialog());
		assertTrue(TokenManager.getInstance().checkPassword("1234"));
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
	}

	@Test
	public void bChangeAsksTheCurrentPasswordFirst() throws Exception {
		TokenManager.getInstance().savePassword("1234");
		menu(0);
		App.waitFor(StartupPasswordScreen.class);
		enter("1234");
		App.waitFor(PasswordSetupScreen.class);
		assertEquals(1, App.get(App.main.passwordSetupScreen, "mode"));
		App.type("77");
		App.key(DOWN);
		enter("77");
		assertTrue(TokenManager.getInstance().checkPassword("77"));
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
	}

	@Test
	public void cDeleteRemovesItAndTheMenuOffersSetAgain() throws Exception {
		TokenManager.getInstance().savePassword("1234");
		menu(1);
		App.waitFor(StartupPasswordScreen.class);
		enter("1234");
		assertEquals("密码删除成功。", dialog());
		App.key(App.LEFT);
		App.waitFor(TimeSettings.class);
		assertFalse(TokenManager.getInstance().hasPassword());
		menu(-1);
		App.waitFor(PasswordSetupScreen.class);
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
	}

	@Test
	public void dStartAsksThePasswordKeptInTheStore() throws Exception {
		TokenManager.getInstance().savePassword("2468");
		App.restart();
		// A new TokenManager reads the store afresh rather than the instance in memory.
		assertTrue(new TokenManager().checkPassword("2468")); // read back from the reopened store
		App.waitFor(StartupPasswordScreen.class);
		enter("");
		assertEquals("输入的启动密码为空。", dialog());
		App.key(App.LEFT);
		// As in setup, the first digit only focuses the field, so "1111" is checked and refused.
		enter("01111");
		assertEquals("密码错误。", dialog());
		App.key(App.LEFT);
		// The 0 refocuses the field; four RIGHT presses clear "1111" before 2468.
		App.type("0");
		for (int i = 0; i < 4; i++) {
			App.key(App.RIGHT);
		}
		enter("2468");
		App.waitFor(TimeSettings.class);

		App.restart();
		App.waitFor(StartupPasswordScreen.class);
		App.key(App.RIGHT); // the empty field: leaves
		// Waits up to 5 s for the MIDlet to be replaced, which is why this test is named to run
		// last.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == App.midlet; i++) {
			Thread.sleep(100);
		}
		assertNotSame(App.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
