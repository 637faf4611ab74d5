/*
 * Drives the running app through its activation screens by key presses against TokenServer. The
 * tests run in name order because each one continues from the screen and account state the
 * previous one left. Tests a and b cover the web check code and SMS binding, plus a restart over
 * the same stores. c and d cover a server refusal and a network failure, e covers a retried key
 * exchange followed by a seed download, and f feeds in a seed block dated 11 minutes back. Private
 * screen fields are read through App.get, and every wait polls because the app works on its own
 * threads.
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
 * Activation through the web site's check code and by SMS, driven by keys against the server
 * stand-in, and the token kept across a restart. SmsBindScreen waits 10 s before each key request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
	/**
	 * Key codes the canvas takes for up, down and fire; the soft keys come from App.LEFT and
	 * App.RIGHT.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5;
	static MainScreen main;

	@BeforeClass
	public static void start() throws Exception {
		TokenServer.start(0);
		// The app starts at the splash screen, and on a fresh start the activation choice follows
		// it.
		main = App.start();
		App.passSplash();
		App.waitFor(ActivationChoiceScreen.class);
	}

	/** The code the server computes for the account, away from a period edge. */
	static String serverCode(long uin) throws Exception {
		// Waits while the offset time is more than 28 s into a 30 s period, so the app and the
		// server compute in the same period; at 29.5 s, for example, it sleeps until the next
		// period begins.
		while ((System.currentTimeMillis() + main.tokenScreen.getTimeOffset()) % 30000 > 28000) {
			Thread.sleep(100);
		}
		// Recomputes the token screen's code before the server's code is taken, so both are read
		// at the same time.
		main.tokenScreen.refreshTime();
		return TokenServer.tokenCode(uin);
	}

	static void waitState(SmsBindScreen s, int state, int seconds) throws Exception {
		// Polls the private state every 100 ms for up to seconds*10 tries, then asserts, so a
		// timeout fails showing the last state.
		for (int i = 0; i < seconds * 10 && !App.get(s, "state").equals(state); i++) {
			Thread.sleep(100);
		}
		assertEquals(state, App.get(s, "state"));
	}

	/** SMS activation from its first screen: clears the field, enters uin and confirms the cost. */
	static SmsBindScreen enter(String uin) throws Exception {
		SmsBindScreen s = (SmsBindScreen) App.waitFor(SmsBindScreen.class);
		Thread.sleep(300); // its first paint focuses the field
		TextInputBox input = (TextInputBox) App.get(s, "input");
		// FIRE focuses the field when the first paint has not done so.
		if (!input.isFocused()) {
			App.key(FIRE);
		}
		// The right soft key deletes one character while there is text, so this empties whatever
		// an earlier test left in the field.
		while (input.getText().length() > 0) {
			App.key(App.RIGHT);
		}
		App.type(uin);
		App.key(App.LEFT);
		App.key(App.LEFT);
		// After the two left presses the operation dialog must be open; the third press accepts
		// it.
		assertEquals(MainScreen.DIALOG_OPERATION, main.dialog.getDialogId());
		App.key(App.LEFT);
		return s;
	}

	@Test
	public void a_webSiteActivationTakesThePagesCheckCode() throws Exception {
		// DOWN moves to the web-site entry of the choice, and LEFT opens it.
		App.key(DOWN);
		App.key(App.LEFT);
		App.waitFor(TimeSyncScreen.class);
		// RIGHT goes from time sync to the date and time screen, and RIGHT there comes back,
		// before LEFT moves on.
		App.key(App.RIGHT);
		App.waitFor(DateTimeScreen.class);
		App.key(App.RIGHT);
		App.waitFor(TimeSyncScreen.class);
		App.key(App.LEFT);
		App.waitFor(BindCodeScreen.class);
		String init = main.secretScreen.getFormattedSerial();
		// The initial code the page needs is 27 characters long and is the same text the bind
		// screen's label shows.
		assertEquals(27, init.length());
		assertEquals(init, App.get(App.get(main.bindCodeScreen, "initCodeLabel"), "text"));
		String check = TokenServer.checkCode(init);
		Thread.sleep(300);
		// Types the check code with its fourth digit raised by one mod 10; 4829, for example,
		// becomes 4820. The wrong code leaves the bind screen current behind an error dialog.
		App.type(check.substring(0, 3) + (char) ('0' + (check.charAt(3) - '0' + 1) % 10));
		App.key(App.LEFT);
		App.key(App.LEFT);
		assertTrue(main.dialog.isShown());
		assertSame(main.bindCodeScreen, main.canvas.getCurrent());
		App.key(App.LEFT);
		assertFalse(main.dialog.isShown());
		assertTrue(main.secretScreen.isCodeEmpty());
		// FIRE focuses the field again, and four RIGHT presses clear the four wrong digits.
		App.key(FIRE);
		for (int i = 0; i < 4; i++) {
			App.key(App.RIGHT); // deletes while there is text
		}
		App.type(check);
		// At most three LEFT presses, stopping as soon as the token screen is current.
		for (int i = 0; i < 3 && !(main.canvas.getCurrent() instanceof TimeSettings); i++) {
			App.key(App.LEFT);
		}
		App.waitFor(TimeSettings.class);
		assertFalse(main.secretScreen.isCodeEmpty());
	}

	@Test
	public void b_smsActivationBindsWithTheExchangedKeyAndSurvivesARestart() throws Exception {
		// Shows the choice screen directly on an empty history, so this test does not depend on
		// any back path from the token screen.
		main.canvas.clearHistory();
		main.canvas.show(main.activationChoiceScreen, true);
		App.key(UP);
		App.key(App.LEFT);
		App.waitFor(SmsBindScreen.class);
		Thread.sleep(300);
		// With no number typed, the two left presses end in the notice dialog, and LEFT closes it,
		// leaving dialog id 0.
		App.key(App.LEFT);
		App.key(App.LEFT);
		assertEquals(MainScreen.DIALOG_NOTICE, main.dialog.getDialogId());
		App.key(App.LEFT);
		assertEquals(0, main.dialog.getDialogId());
		SmsBindScreen s = enter("20110001");
		// Up to 25 s for state 3, which allows for the 10 s wait before the key request.
		waitState(s, 3, 25);
		assertTrue(TokenServer.accountsOnToken(20110001L).contains(20110001L));
		assertEquals("帐号 20110001 已绑定令牌", App.get(App.get(s, "statusText"), "text"));
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
		assertEquals(serverCode(20110001L), main.tokenScreen.getDigitString());

		// The key in use before the restart. The restart reads the same record stores, so
		// afterwards the key must be equal and the code must match the server's.
		byte[] key = main.secretScreen.sessionCode;
		main = App.restart();
		App.waitFor(TimeSettings.class);
		assertArrayEquals(key, main.secretScreen.sessionCode);
		assertEquals(serverCode(20110001L), main.tokenScreen.getDigitString());
	}

	@Test
	public void c_serverRefusalShowsItsMessageAnd102OffersThePhoneBinding() throws Exception {
		// Receives the text of the message the app opens, which is set from another thread.
		final String[] opened = { null };
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				opened[0] = text;
			}
		});
		// The server refuses this uin's binding, and the screen then shows that refusal.
		TokenServer.setNoSecurityPhone(20110002L);
		main.smsBindScreen.restart();
		SmsBindScreen s = enter("20110002");
		waitState(s, 5, 5);
		assertEquals("该帐号未绑定密保手机", App.get(s, "errorMessage"));
		assertEquals("绑定密保手机", App.get(s, "leftLabel"));
		App.key(App.LEFT);
		for (int i = 0; i < 50 && opened[0] == null; i++) {
			Thread.sleep(50);
		}
		// The left label now opens the phone binding page, whose address ends the opened text.
		assertTrue(opened[0].endsWith("http://w.security.example/cn/wap/mobilephone"));
	}

	@Test
	public void d_networkFailureEndsTheWait() throws Exception {
		// With the server stopped, the request fails; finally starts it again so later tests find
		// it running.
		TokenServer.stop();
		try {
			main.smsBindScreen.restart();
			SmsBindScreen s = enter("20110003");
			waitState(s, 5, 15);
			assertEquals("联网失败，请稍后重试，或电脑登录security.example/lp操作。", App.get(s, "errorMessage"));
			assertEquals("重试", App.get(s, "leftLabel"));
		} finally {
			TokenServer.start(0);
		}
	}

	@Test
	public void e_keyExchangeIsRetriedUntilTheSmsArrivesThenTheSeedIsDownloaded() throws Exception {
		TokenServer.setSeedDownload(true);
		main.smsBindScreen.restart();
		SmsBindScreen s = enter("20110004");
		for (int i = 0; i < 50 && !TokenServer.smsArrived(20110004L); i++) {
			Thread.sleep(100);
		}
		// the server forgets the SMS: the first exchange answers 1 and is asked again 10 s later
		TokenServer.reset();
		TokenServer.setSeedDownload(true);
		// Polls for up to 15 s until the retry counter leaves 0, which covers the 10 s wait before
		// the repeated exchange.
		for (int i = 0; i < 150 && App.get(s, "retryCount").equals(0); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, App.get(s, "retryCount"));
		assertEquals(2, App.get(s, "state"));
		final int[] sent = { 0 };
		// Sends the SMS to the server's port directly; the Flow records the status it reports, and
		// the test expects 2.
		new SmsSender(new Flow() {
			public void onSendResult(int status, int code) {
				sent[0] = status;
			}
		}).startSending(TokenServer.SMS_PORT, "20110004", 0);
		waitState(s, 3, 25);
		assertEquals(2, sent[0]);
		assertTrue(TokenServer.accountsOnToken(20110004L).contains(20110004L));
		// the seed, not the exchanged key, makes the code at once
		assertEquals(serverCode(20110004L), main.tokenScreen.getDigitString());
	}

	@Test
	public void f_seedBlockOfAnotherTimeIsRefused() throws Exception {
		byte[] key = main.secretScreen.sessionCode;
		byte[] plain = new byte[172];
		// Eleven minutes before the app's current time, written in seconds at offset 32 of a
		// 172-byte block and sealed with the share key.
		long time = (System.currentTimeMillis() + main.tokenScreen.getTimeOffset()) / 1000 - 11 * 60;
		ByteUtil.putUInt32(plain, 32, time);
		byte[] block = new Cipher().encrypt(plain, 0, plain.length, main.secretScreen.getShareKeyBytes());
		main.smsBindScreen.restart();
		// Forces state 2 by reflection, so onDecryptResponse treats the block as the awaited seed
		// without an exchange being run.
		java.lang.reflect.Field state = SmsBindScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		state.setInt(main.smsBindScreen, 2); // waiting for the seed
		main.smsBindScreen.onDecryptResponse(block, "");
		assertEquals("绑定失败", App.get(main.smsBindScreen, "errorMessage"));
		// The same array instance shows that the refused block did not replace the key.
		assertSame(key, main.secretScreen.sessionCode);
	}
}
