/*
 * Tests run in name order because each builds on the state the previous one leaves. a binds B, c
 * makes B current, d clears the current account and picks B again, e unbinds B, f re-keys an
 * unknown token while binding C, and g checks that a key survives a restart. main is replaced by
 * App.restart in f and g.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.TokenServer;

/**
 * The token menu's account jobs (switch, bind another account, unbind) against the server stand-in,
 * on a token activated by SMS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
	static final int DOWN = -2, ARROW_RIGHT = -4;
	/**
	 * A is the SMS-activated account; D is marked by setNoSecurityPhone; C is bound only after the
	 * token is re-keyed.
	 */
	static final long A = 10001, B = 20002, C = 30003, D = 40004;
	static MainScreen main;

	static void toTokenScreen() throws Exception {
		// Presses RIGHT every 50 ms, at most 100 times, until the token screen is current.
		for (int i = 0; i < 100 && !(main.canvas.getCurrent() instanceof TimeSettings); i++) {
			App.key(App.RIGHT);
			Thread.sleep(50);
		}
		App.waitFor(TimeSettings.class);
	}

	/** SMS activation of account A as SmsBindScreen does it, through TokenClient and the SMS stand-in. */
	@BeforeClass
	public static void activate() throws Exception {
		TokenServer.start(0);
		TokenServer.reset();
		main = App.start();
		final String[] answer = { null };
		// The proxy records only the first argument of onPublicKey and onBindSuccess into
		// answer[0] and ignores every other callback; polling answer[0] is how each answer is
		// awaited.
		TokenClient client = new TokenClient((Listener) Proxy.newProxyInstance(Listener.class.getClassLoader(),
				new Class[] { Listener.class }, (p, m, a) -> {
					if (m.getName().equals("onPublicKey") || m.getName().equals("onBindSuccess")) {
						answer[0] = (String) a[0];
					}
					return null;
				}));
		client.setTransport(new Transport(main));
		main.sendSms(TokenServer.SMS_PORT, String.valueOf(A));
		// Waits up to 5 s for the SMS to be registered, because a key exchange sent earlier would
		// get result 1 (SMS not yet arrived).
		for (int i = 0; i < 50 && !TokenServer.smsArrived(A); i++) {
			Thread.sleep(100);
		}
		main.secretScreen.initKeys();
		client.sendExchangePublicKeyReq(A, (short) 2, main.secretScreen.generateKeyString().getBytes(), main.serial);
		for (int i = 0; i < 50 && answer[0] == null; i++) {
			Thread.sleep(100);
		}
		// The shared key derived from the server's public key becomes the token's key; tick
		// computes the code the bind request carries.
		main.secretScreen.setServerPublicKey(answer[0]);
		main.secretScreen.deriveSessionKey();
		main.tokenScreen.setKey(main.secretScreen.sessionCode);
		main.tokenScreen.tick();
		// Cleared so the next wait ends on onBindSuccess, not on the public key still held.
		answer[0] = null;
		client.sendDoBindReq(A, main.serial, (byte) 6, main.tokenScreen.getDigitString());
		for (int i = 0; i < 50 && answer[0] == null; i++) {
			Thread.sleep(100);
		}
		// Persisting the key lets restarts in later tests keep it.
		main.secretScreen.save();
		assertEquals(Arrays.asList(A), TokenServer.accountsOnToken(A));
		for (int i = 0; i < 100 && !(main.canvas.getCurrent() instanceof TimeSettings); i++) {
			App.key(App.LEFT);
			Thread.sleep(100);
		}
		App.waitFor(TimeSettings.class);
	}

	/** Enters the number on the bind screen and sends it. */
	static BindPhoneScreen bind(long uin) throws Exception {
		BindPhoneScreen screen = (BindPhoneScreen) App.menu(2, BindPhoneScreen.class);
		Thread.sleep(300); // its first paint focuses the field
		App.type(String.valueOf(uin));
		App.key(App.LEFT); // ends the entry
		App.key(App.LEFT);
		return screen;
	}

	@Test
	public void a_bindAnotherAccount() throws Exception {
		App.menu(2, BindPhoneScreen.class);
		Thread.sleep(300);
		App.key(App.LEFT);
		App.key(App.LEFT);
		// An empty number opens a notice dialog instead of sending; LEFT dismisses it and RIGHT
		// leaves the screen.
		assertEquals(MainScreen.DIALOG_NOTICE, main.dialog.getDialogId()); // empty entry
		App.key(App.LEFT);
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);

		BindPhoneScreen screen = bind(B);
		App.until("cost dialog", main.dialog, "shown", Boolean.TRUE);
		// A further account first asks for confirmation in a DIALOG_OPERATION dialog; LEFT
		// accepts, and state 3 marks success.
		assertEquals(MainScreen.DIALOG_OPERATION, main.dialog.getDialogId());
		App.key(App.LEFT);
		App.until("success", screen, "state", 3);
		assertEquals(Arrays.asList(A, B), TokenServer.accountsOnToken(A));
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
	}

	@Test
	public void b_noSecurityPhoneShowsTheServersMessageAndTheBindingLink() throws Exception {
		TokenServer.setNoSecurityPhone(D);
		BindPhoneScreen screen = bind(D);
		App.until("failure", screen, "state", 2);
		// On failure the screen holds the server's text in message and sets needsBind, in state 2.
		assertEquals("\u8BE5\u5E10\u53F7\u672A\u7ED1\u5B9A\u5BC6\u4FDD\u624B\u673A", App.get(screen, "message"));
		assertEquals(Boolean.TRUE, App.get(screen, "needsBind"));
		toTokenScreen();
	}

	@Test
	public void c_switchAccount() throws Exception {
		AccountListScreen list = (AccountListScreen) App.menu(0, AccountListScreen.class);
		App.until("list", list, "state", 1);
		// Entries show the nickname and the masked number; A, the current account, is selected
		// first.
		assertEquals(Arrays.asList("\u7528\u62370001(10****01)", "\u7528\u62370002(20****02)"), Arrays.asList(list.items));
		assertEquals(0, list.getSelected());
		App.key(DOWN);
		App.key(App.LEFT);
		App.waitFor(TimeSettings.class);
		AccountInfo current = Account.getInstance().getCurrentUser();
		assertEquals(B, current.uin);
		// The photo arrives after the switch, so this waits up to 5 s for data before checking the
		// icon.
		for (int i = 0; i < 50 && current.data == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(16, current.icon.getHeight()); // the server's photo, in place of the default face
	}

	@Test
	public void d_fromTheSecurityListWithNoCurrentAccountTheChoiceGoesOnThere() throws Exception {
		((StorageKeys) App.get(Account.getInstance(), "userStorage")).clearCurrentUser();
		App.key(ARROW_RIGHT);
		AccountListScreen list = (AccountListScreen) App.waitFor(AccountListScreen.class);
		App.until("list", list, "state", 1);
		App.key(DOWN);
		App.key(App.LEFT);
		App.waitFor(SecurityListScreen.class);
		assertEquals(B, Account.getInstance().getCurrentUser().uin);
		toTokenScreen();
	}

	@Test
	public void e_unbindTheCurrentAccountMakesTheFirstListedCurrent() throws Exception {
		UnbindScreen screen = (UnbindScreen) App.menu(3, UnbindScreen.class);
		App.until("list", screen, "state", 1);
		// B, the current account, is preselected at index 1.
		assertEquals(1, screen.getSelected());
		App.key(App.LEFT);
		App.until("done", screen, "state", 2);
		assertEquals("\u89E3\u9664\u7ED1\u5B9A\u6210\u529F\u3002", App.get(screen.messageLabel, "text"));
		assertEquals(Arrays.asList(A), TokenServer.accountsOnToken(A));
		toTokenScreen();
		AccountListScreen list = (AccountListScreen) App.menu(0, AccountListScreen.class);
		App.until("list", list, "state", 1);
		// After the current account is unbound, only A is listed and A becomes current.
		assertEquals(1, list.items.length);
		assertEquals(A, Account.getInstance().getCurrentUser().uin);
		toTokenScreen();
	}

	/**
	 * A token the server does not know (one activated through the web site, say): the login fails
	 * with the server's text; after a restart, binding an account takes result 8's branch, which
	 * exchanges keys and binds the token anew.
	 */
	@Test
	public void f_unknownTokenFailsToLogInAndBindingKeysItAnew() throws Exception {
		byte[] key = new byte[32];
		new Random().nextBytes(key);
		// A random key the server never issued makes the next login fail; clearSession forces that
		// login.
		main.secretScreen.sessionCode = key;
		main.secretScreen.save();
		Account.getInstance().clearSession();
		AccountListScreen list = (AccountListScreen) App.menu(0, AccountListScreen.class);
		App.until("failure", list, "state", 2);
		assertEquals("\u4EE4\u724C\u672A\u6FC0\u6D3B", App.get(list.messageLabel, "text"));

		// The restart reloads the saved random key, so binding C must exchange keys again.
		main = App.restart();
		App.waitFor(TimeSettings.class);
		BindPhoneScreen screen = bind(C);
		App.until("cost dialog", main.dialog, "shown", Boolean.TRUE);
		App.key(App.LEFT);
		App.until("success", screen, "state", 3);
		assertEquals(Arrays.asList(C), TokenServer.accountsOnToken(C));
		// Codes change every 30 s; waiting out the first 1.5 s of a period keeps the token and the
		// server on the same code.
		while (System.currentTimeMillis() % 30000 < 1500) { // the token's time may lag the server's by < 1 s
			Thread.sleep(100);
		}
		main.tokenScreen.refreshTime();
		assertEquals(TokenServer.tokenCode(C), main.tokenScreen.getDigitString());
		// The bind replaced the random key.
		assertFalse(Arrays.equals(key, main.secretScreen.sessionCode));
	}

	/** A re-keyed bind the server confirms after its wait was left: the key the server now holds stays. */
	@Test
	public void g_aBindConfirmedAfterTheWaitWasLeftKeepsItsKey() throws Exception {
		App.menu(2, BindPhoneScreen.class);
		byte[] key = new byte[32];
		new Random().nextBytes(key);
		main.secretScreen.sessionCode = key; // as onPublicKey derived it
		// Calls onBindSuccess directly, as if the confirmation came after the wait was left; the
		// restart shows whether the key was stored.
		main.onBindSuccess("bound");
		main = App.restart();
		assertArrayEquals(key, main.secretScreen.sessionCode);
	}
}
