/*
 * Exercises the token screen and its menu on a token activated through the web path against
 * TokenServer. Codes are compared with TokenMath.tokenCode over sessionCode and the token's clock
 * (system time plus offset). Tests run in name order and share the static main, which each restart
 * replaces. A test puts the offset back to 0 and returns to the token screen so the next one
 * starts there; z runs last because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stubs.TokenMath;
import stubs.TokenServer;

/**
 * The token screen and its menu's time, serial, help and exit jobs, on a token activated through
 * the web site against the server stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TokenScreenTest {
	static final int UP = -1, DOWN = -2, ARROW_LEFT = -3, FIRE = -5;
	static MainScreen main;

	@BeforeClass
	public static void activate() throws Exception {
		TokenServer.start(0);
		main = App.start();
		App.passSplash();
		App.activateByWeb();
	}

	/**
	 * Closes any dialog, clears the screen history and shows the token screen again.
	 */
	static void backToToken() throws Exception {
		main.dialog.dismiss();
		main.canvas.clearHistory();
		main.canvas.show(main.tokenScreen, true);
	}

	/** The code the server computes for the token at the token's time, away from a period edge. */
	static String serverCode() throws Exception {
		// Waits while the token's clock is in the last second of a 30 s period (ms mod 30000 >
		// 29000), so the refresh and the reference code fall in the same period; e.g. 29.5 s into
		// a period, it sleeps into the next one.
		while ((System.currentTimeMillis() + main.tokenScreen.getTimeOffset()) % 30000 > 29000) {
			Thread.sleep(100);
		}
		main.tokenScreen.refreshTime();
		return TokenMath.tokenCode(main.secretScreen.sessionCode, System.currentTimeMillis() + main.tokenScreen.getTimeOffset());
	}

	@Test
	public void a_codeFollowsThePeriodAndSurvivesARestart() throws Exception {
		String code = serverCode();
		assertEquals(code, main.tokenScreen.getDigitString());
		// Moving the clock 30000 ms ahead moves it one period on, so the code must change.
		main.tokenScreen.setTimeOffset(main.tokenScreen.getTimeOffset() + 30000);
		assertEquals(serverCode(), main.tokenScreen.getDigitString());
		assertNotEquals(code, main.tokenScreen.getDigitString());
		main.tokenScreen.setTimeOffset(0);
		// The offset is reset and saved before the restart, and the restarted screen must read the
		// same session key back.
		main.secretScreen.save();
		byte[] key = main.secretScreen.sessionCode;
		main = App.restart();
		App.waitFor(TimeSettings.class);
		assertArrayEquals(key, main.secretScreen.sessionCode);
		assertEquals(serverCode(), main.tokenScreen.getDigitString());
	}

	@Test
	public void b_codeDigitsForAKnownKeyAndTime() {
		main.tokenScreen.setKey(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
				22, 23, 24, 25, 26, 27, 28, 29, 30, 31 });
		// 2011-03-05 08:15:40 in GMT+8: the text hashed is "2011-03-05 08:15:30"
		main.tokenScreen.setTimeOffset(1299284140000L - System.currentTimeMillis());
		main.tokenScreen.tick();
		// Afterwards the key and the offset are put back for the following tests.
		assertEquals("271015", main.tokenScreen.getDigitString());
		main.tokenScreen.setKey(main.secretScreen.sessionCode);
		main.tokenScreen.setTimeOffset(0);
	}

	@Test
	public void c_menuEntriesReachTheirScreens() throws Exception {
		Class[] screens = { AccountListScreen.class, PasswordSetupScreen.class, BindPhoneScreen.class,
				UnbindScreen.class, TimeSyncMenu.class, SerialScreen.class, HelpScreen.class };
		// Menu entry i must open screens[i]; the serial page shows getDisplayCode, four groups of
		// four digits.
		for (int i = 0; i < screens.length; i++) {
			Panel p = App.menu(i, screens[i]);
			if (p instanceof SerialScreen) {
				assertEquals(main.secretScreen.getDisplayCode(), App.get(p, "serial"));
				assertTrue(main.secretScreen.getDisplayCode().matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
			}
			backToToken();
		}
	}

	@Test
	public void d_automaticCalibrationTakesTheServerTime() throws Exception {
		// An offset one hour off must come back to within 2 s of the server's time, and the
		// date-time screen must get the same offset.
		main.tokenScreen.setTimeOffset(3600000L);
		App.menu(4, TimeSyncMenu.class);
		App.key(FIRE);
		TimeCalibrateScreen screen = (TimeCalibrateScreen) App.waitFor(TimeCalibrateScreen.class);
		App.key(App.LEFT);
		// Polls for up to about 10 s until the screen reaches step 2.
		for (int i = 0; i < 100 && !App.get(screen, "step").equals(2); i++) {
			Thread.sleep(100);
		}
		assertEquals(2, App.get(screen, "step"));
		assertTrue(Math.abs(main.tokenScreen.getTimeOffset()) < 2000);
		assertEquals(main.tokenScreen.getTimeOffset(), main.dateTimeScreen.getTimeOffset());
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);

		// cancelled while waiting: a late answer sets the time but not the success step
		TokenServer.stop();
		App.menu(4, TimeSyncMenu.class);
		App.key(FIRE);
		App.key(App.LEFT);
		App.key(App.RIGHT);
		// With the server stopped, RIGHT leaves a dialog showing; LEFT closes it and the earlier
		// calibration screen stays at step 0.
		assertTrue(main.dialog.isShown());
		App.key(App.LEFT);
		assertEquals(0, App.get(screen, "step"));
		// Delivers a late server time 600 s ahead directly; the offset takes it (600000 ms within
		// 2 s) while the step stays 0.
		main.onServerTime((int) (System.currentTimeMillis() / 1000 + 600));
		assertEquals(0, App.get(screen, "step"));
		assertTrue(Math.abs(main.tokenScreen.getTimeOffset() - 600000) < 2000);
		TokenServer.start(0);
		backToToken();
	}

	@Test
	public void e_manualTimeKeepsTheFieldRulesAndSetsTheOffset() throws Exception {
		App.menu(4, TimeSyncMenu.class);
		App.key(DOWN);
		App.key(FIRE);
		DateTimeScreen screen = (DateTimeScreen) App.waitFor(DateTimeScreen.class);
		for (int i = 0; i < 4; i++) {
			App.key(ARROW_LEFT);
		}
		App.type("20272");            // year, then a month digit above 1 moves on
		App.type("29");               // 2027 is no leap year: 29 February is refused
		// The refused 29 leaves the day field (index 2) holding only "2".
		assertEquals(2, App.get(screen, "fieldIndex"));
		assertEquals("2", App.get(screen, "inputBuffer"));
		App.type("825");              // day 28; hour 25 is refused
		assertEquals("2", App.get(screen, "inputBuffer"));
		App.type("359");              // hour 23, minute 59
		App.key(UP);                  // stops at 59
		assertEquals("59", App.get(screen, "inputBuffer"));
		App.key(App.LEFT);
		App.waitFor(TimeSyncMenu.class);

		Calendar c = Calendar.getInstance();
		c.set(2027, Calendar.FEBRUARY, 28, 23, 59);
		// Both times are cut to whole minutes, and the 60000 ms tolerance covers the seconds lost
		// when the minute was typed.
		long offset = c.getTime().getTime() / 60000 * 60000 - System.currentTimeMillis() / 60000 * 60000;
		assertEquals(offset, main.tokenScreen.getTimeOffset(), 60000);
		assertEquals(serverCode(), main.tokenScreen.getDigitString());
		offset = main.tokenScreen.getTimeOffset();
		// The manual offset must survive a restart; it is then reset and saved.
		main = App.restart();
		App.waitFor(TimeSettings.class);
		assertEquals(offset, main.tokenScreen.getTimeOffset());
		main.tokenScreen.setTimeOffset(0);
		main.secretScreen.save();
	}

	@Test
	public void f_helpScrollsAndItsAboutPageOpensTheTerms() throws Exception {
		final String[] opened = { null };
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				opened[0] = text;
			}
		});
		HelpScreen help = (HelpScreen) App.menu(6, HelpScreen.class);
		Thread.sleep(300);
		App.key(DOWN);
		App.key(DOWN);
		// Two DOWN keys scroll two lines; dragging up by five line heights adds five more, giving
		// 7.
		assertEquals(2, App.get(help, "scrollOffset"));
		main.canvas.pointerPressed(50, 150);
		main.canvas.pointerDragged(50, 150 - 5 * (Integer) App.get(help, "lineHeight"));
		assertEquals(7, App.get(help, "scrollOffset"));
		main.canvas.pointerReleased(50, 100);
		// The first LEFT switches to view 1, the second opens the terms link through the listener;
		// each RIGHT steps back, first to view 0 and then to the token screen.
		App.key(App.LEFT);
		assertEquals(1, App.get(help, "view"));
		App.key(App.LEFT);
		for (int i = 0; i < 50 && opened[0] == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(opened[0].endsWith("http://terms.example/manage/token/wtoken_terms"));
		App.key(App.RIGHT);
		assertEquals(0, App.get(help, "view"));
		App.key(App.RIGHT);
		App.waitFor(TimeSettings.class);
	}

	@Test
	public void z_rightKeyEndsTheMidletAndSavesTheStore() throws Exception {
		// Record 999 is written but not saved, so finding its id after the exit shows that ending
		// the MIDlet saved the store.
		ConfigStore.write(999, new byte[] { 7 });
		App.key(App.RIGHT);
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == App.midlet; i++) {
			Thread.sleep(100);
		}
		assertNotSame(App.midlet, MIDletBridge.getCurrentMIDlet());
		// the record written last is in the RecordStore
		Field ids = ConfigStore.class.getDeclaredField("recordIds");
		ids.setAccessible(true);
		assertTrue(((java.util.Hashtable) ids.get(null)).containsKey(999));
	}
}
