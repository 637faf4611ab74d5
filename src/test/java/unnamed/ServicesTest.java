/*
 * Drives the program with key presses on a token activated by SMS through TokenServer, covering
 * the security list, service switches, the password change, session renewal, the update notice and
 * a failed load. The tests run in name order and share state: one activation in activate, the
 * static main, and the values the server keeps. A later test relies on the screens and server
 * values left by earlier ones; g stops the server and starts it again in finally.
 */
package unnamed;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stubs.TokenServer;

/**
 * The security list (token screen's right arrow key), switching services and child services, the password
 * change and the update notice, on a token activated by SMS against the server stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
	/**
	 * Key codes are negative; LEFT and RIGHT come from App.
	 */
	static final int UP = -1, DOWN = -2, ARROW_RIGHT = -4, FIRE = -5;
	/**
	 * The account number typed at activation and used to look up server-side values; the list
	 * shows it masked as 30****01.
	 */
	static final long U = 30110001L;
	static MainScreen main;

	/** SMS activation of U through SmsBindScreen's keys, then the token screen. */
	@BeforeClass
	public static void activate() throws Exception {
		TokenServer.start(0);
		// Test f expects this update, with type 3 and session id 25.
		TokenServer.setUpdate(3, "25", "v2.5", "http://update.example/t.jad");
		main = App.start();
		App.passSplash();
		App.key(App.LEFT);
		SmsBindScreen sms = (SmsBindScreen) App.waitFor(SmsBindScreen.class);
		Thread.sleep(300); // its first paint focuses the field
		App.type(String.valueOf(U));
		App.key(App.LEFT);
		App.key(App.LEFT);
		App.key(App.LEFT); // the SMS cost
		// Waits until the SMS screen reaches state 3 before RIGHT moves on to the token screen.
		App.until("state", sms, "state", 3);
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
	}

	/** Moves the selection to row i with UP/DOWN and chooses it with FIRE. */
	static void choose(Menu list, int i) throws Exception {
		// Each key moves one row toward i, DOWN from above and UP from below; e.g. from row 0 to
		// row 3 takes three DOWNs, then FIRE.
		while (list.getSelected() != i) {
			App.key(list.getSelected() < i ? DOWN : UP);
		}
		App.key(FIRE);
	}

	static SecurityListScreen list() throws Exception {
		// Presses RIGHT up to 10 times to back out of whatever screen an earlier test left open,
		// then opens the list and waits for mode 1 before returning it.
		for (int i = 0; i < 10 && !(main.canvas.getCurrent() instanceof TimeSettings); i++) {
			App.key(App.RIGHT);
		}
		App.key(ARROW_RIGHT);
		SecurityListScreen list = (SecurityListScreen) App.waitFor(SecurityListScreen.class);
		App.until("mode", list, "mode", 1);
		return list;
	}

	static void waitDialog(int id) throws Exception {
		// Polls for about 10 s (100 × 100 ms); the assertion then fails with the actual dialog id
		// if it never appears.
		for (int i = 0; i < 100 && main.dialog.getDialogId() != id; i++) {
			Thread.sleep(100);
		}
		assertEquals(id, main.dialog.getDialogId());
	}

	@Test
	public void a_theListShowsTheAccountAndItsServices() throws Exception {
		// Only this first test reaches the security list through the account list (ARROW_RIGHT,
		// then LEFT); later tests go through list().
		App.key(ARROW_RIGHT);
		AccountListScreen accounts = (AccountListScreen) App.waitFor(AccountListScreen.class);
		App.until("state", accounts, "state", 1);
		App.key(App.LEFT);
		SecurityListScreen list = (SecurityListScreen) App.waitFor(SecurityListScreen.class);
		App.until("mode", list, "mode", 1);
		AccountInfo user = Account.getInstance().getCurrentUser();
		assertEquals("用户0001", user.description);
		assertEquals("30****01", user.name);
		AccountManager mgr = AccountManager.getInstance();
		assertEquals(5, list.items.length);
		String[] names = { "登录保护", "支付保护", "修改密码", "邮箱锁", "游戏锁" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], mgr.getService(i).name);
		}
		assertEquals(3, mgr.getConfCount());
		assertFalse(mgr.getService(2).enabled);
		assertTrue(mgr.getService(0).value);
		assertFalse(mgr.getService(3).value);
	}

	@Test
	public void b_aLeafFollowsTheServerAndARefusalShowsItsMessage() throws Exception {
		SecurityListScreen list = list();
		ItemNode mail = AccountManager.getInstance().getService(3);
		// Choosing row 3 switches the service; the local value and the server's record 11 must
		// both turn true, and the dialog must close (id 0) within about 5 s.
		choose(list, 3);
		App.until("value", mail, "value", Boolean.TRUE);
		assertEquals(Boolean.TRUE, TokenServer.serviceValue(U, 11));
		for (int i = 0; i < 50 && main.dialog.getDialogId() != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, main.dialog.getDialogId());

		choose(list, 1); // the server keeps payment protection on
		// A refused switch shows the server's message in the dialog label, and the service stays
		// on both locally and on the server.
		App.until("text", App.get(main.dialog, "label"), "text", "该服务不能关闭");
		assertTrue(AccountManager.getInstance().getService(1).value);
		assertEquals(Boolean.TRUE, TokenServer.serviceValue(U, 2));
		App.key(App.LEFT);
		assertEquals(0, main.dialog.getDialogId());

		list.selected = 9; // no service there
		// Runs the loader on the test thread, so its result can be checked at once: an error
		// dialog, and busy cleared even though nothing was loaded.
		new ConfigItemLoader(list).run();
		assertEquals(MainScreen.DIALOG_OPERATION, main.dialog.getDialogId());
		assertEquals(Boolean.FALSE, App.get(list, "busy"));
		App.key(App.LEFT);
	}

	@Test
	public void c_aServiceWithChildrenListsThemAndEachSwitches() throws Exception {
		choose(list(), 4);
		ItemListScreen children = (ItemListScreen) App.waitFor(ItemListScreen.class);
		assertEquals(2, children.items.length);
		ItemNode a = (ItemNode) ItemListScreen.getItems(children).elementAt(0);
		assertEquals("游戏 A", a.name);
		choose(children, 0);
		App.until("value", a, "value", Boolean.TRUE);
		// The first child is switched on the server as record 121.
		assertEquals(Boolean.TRUE, TokenServer.serviceValue(U, 121));
		App.key(App.RIGHT);
		App.waitFor(SecurityListScreen.class);
	}

	@Test
	public void d_thePasswordChangeChecksTheLengthAndSendsTheNewOne() throws Exception {
		choose(list(), 2);
		ChangePasswordForm form = (ChangePasswordForm) App.waitFor(ChangePasswordForm.class);
		assertEquals(TokenInfo.width, ((Panel) form).bounds.width);
		// Keys 2 and 3 make a two-character password, which is refused as too short; LEFT closes
		// the message and FIRE refocuses the field.
		App.type("23");
		App.key(App.LEFT);
		App.key(App.LEFT);
		assertEquals("密码长度不够，请重新输入！", App.get(App.get(main.dialog, "label"), "text"));
		App.key(App.LEFT);
		App.key(FIRE);
		App.type("45678");
		App.key(App.LEFT);
		App.key(App.LEFT);
		assertEquals(MainScreen.DIALOG_PASSWORD_CHANGE, main.dialog.getDialogId());
		App.key(App.LEFT);
		App.until("scroll", form, "scroll", 3);
		// Across both entries the keys 2 to 8 each gave their key's first letter, so the server
		// holds the seven-character password adgjmpt.
		assertEquals("adgjmpt", TokenServer.password(U));
		App.key(App.RIGHT);
		App.waitFor(SecurityListScreen.class);
	}

	/** The server forgot the session: 104 makes a new session and login, then the list is asked again. */
	@Test
	public void e_anExpiredSessionIsRenewedAndTheRequestRetried() throws Exception {
		Account account = Account.getInstance();
		account.sessionId = "0";
		// Runs on the test thread without keys; the renewed session must differ from the forgotten
		// id "0".
		assertTrue(AccountManager.getInstance().refreshServices().isSuccess());
		assertNotEquals("0", account.sessionId);
		assertTrue(account.isSessionValid());
	}

	@Test
	public void f_afterAFastLoginTheUpdateOfType3StaysUntilTaken() throws Exception {
		// A one-element array lets the anonymous listener hand the text it receives back to the
		// test.
		final String[] opened = { null };
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				opened[0] = text;
			}
		});
		// Clearing the session makes list() log in again, after which the update notice must
		// appear.
		Account.getInstance().clearSession();
		list();
		waitDialog(MainScreen.DIALOG_UPDATE);
		assertEquals(25, UpdateInfo.getInstance().sessionId);
		assertEquals(1, UpdateInfo.getInstance().launchCount);
		// RIGHT leaves a type 3 notice showing; LEFT opens the update link, and the notice still
		// stays, so it is dismissed in code.
		App.key(App.RIGHT);
		assertEquals(MainScreen.DIALOG_UPDATE, main.dialog.getDialogId());
		App.key(App.LEFT);
		for (int i = 0; i < 50 && opened[0] == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(opened[0].endsWith("http://update.example/t.jad"));
		assertEquals(MainScreen.DIALOG_UPDATE, main.dialog.getDialogId());
		main.dialog.dismiss();
	}

	@Test
	public void g_aFailedLoadShowsItsText() throws Exception {
		// The finally block starts the server again even when an assertion fails.
		TokenServer.stop();
		try {
			Account.getInstance().clearSession();
			App.key(App.RIGHT);
			App.key(ARROW_RIGHT);
			SecurityListScreen list = (SecurityListScreen) App.waitFor(SecurityListScreen.class);
			// Mode 2 is the failed load; its label must hold string-table entry 54.
			App.until("mode", list, "mode", 2);
			assertEquals(StringTable.getString((short) 54), App.get(App.get(list, "errorLabel"), "text"));
		} finally {
			TokenServer.start(0);
		}
	}
}
