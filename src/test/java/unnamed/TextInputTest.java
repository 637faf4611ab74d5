package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * TextInputBox's key handling, and the symbol grid and native editor as the password check uses them.
 */
public class TextInputTest {
	private TextInputBox box;

	/** Waits until the display shows a screen of that class (it changes screens on its own thread). */
	static Object shown(Class type) throws Exception {
		Display display = Display.getDisplay(App.midlet);
		for (int i = 0; i < 50 && !type.isInstance(display.getCurrent()); i++) {
			Thread.sleep(50);
		}
		assertTrue(type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	@Before
	public void makeBox() throws Exception {
		App.start();
		// A password box of at most four characters.
		box = new TextInputBox(App.main.canvas, "", 4, TextInputBox.STYLE_PASSWORD);
		box.setMode(TextInputBox.MODE_NUMERIC);
		box.setFocused(true);
	}

	private void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			box.handleKey(keys.charAt(i));
		}
	}

	@Test
	public void multiTapCyclesOneKeyAndAnotherKeyConfirms() {
		keys("#22222"); // a b c 2 a
		keys("3");
		assertEquals("ad", box.getText());
		keys("#444"); // upper case: G H I
		keys("55");
		assertEquals("adIK", box.getText());
		keys("5"); // full: the pending key still cycles
		assertEquals("adIL", box.getText());
		// The box is full and no key is pending, so the 6 is refused.
		keys("6");
		assertEquals("adIL", box.getText());
	}

	@Test
	public void digitsStopAtTheLimitAndClearKeysDeleteBackwards() {
		keys("12345");
		assertEquals("1234", box.getText());
		// From "1234", both the clear key (-8) and RIGHT delete one character, leaving "12" before
		// the 9.
		box.handleKey(-8); // clear
		box.handleKey(App.RIGHT);
		keys("9");
		assertEquals("129", box.getText());
		box.handleKey(App.LEFT); // leaves the field
		// Once it is out of focus, handleKey returns false and the text stays.
		assertFalse(box.handleKey('7'));
		assertEquals("129", box.getText());
	}

	@Test
	public void aNumericTextBoxKeepsItsModeAndDigits() {
		box = new TextInputBox(App.main.canvas, "", 8, TextInputBox.STYLE_TEXT);
		box.setFocused(true);
		// # and * leave a numeric box numeric, and setText refuses the letters below.
		keys("#*2");
		assertEquals(TextInputBox.MODE_NUMERIC, box.getMode());
		assertEquals("2", box.getText());
		box.setText("ab");
		assertEquals("2", box.getText());
	}

	@Test
	public void aPausedKeyIsConfirmedSoTheSameKeyStartsANewLetter() throws Exception {
		StartupPasswordScreen check = App.main.startupPasswordScreen;
		check.open(0);
		App.type("#2");
		Thread.sleep(2000); // 1.5 s of paints
		App.type("2##"); // back to digits
		assertEquals("aa", ((TextInputBox) App.get(check, "inputField")).getText());
	}

	@Test
	public void starOpensTheSymbolGridOverTheCheckAndInsertsTheChoice() throws Exception {
		StartupPasswordScreen check = App.main.startupPasswordScreen;
		check.open(0);
		App.type("1*");
		App.waitFor(CharPicker.class);
		App.key(-4); // right: from '.' to ','
		App.key(App.LEFT);
		assertSame(check, App.waitFor(StartupPasswordScreen.class));
		assertEquals("1,", ((TextInputBox) App.get(check, "inputField")).getText());
	}

	@Test
	public void aTapOnTheFieldOpensTheNativeEditor() throws Exception {
		StartupPasswordScreen check = App.main.startupPasswordScreen;
		check.open(0);
		Thread.sleep(300); // the field is placed when painted
		TextInputBox field = (TextInputBox) App.get(check, "inputField");
		App.main.canvas.pointerPressed(field.getBounds().x + 2, field.getBounds().y + 2);
		TextBox editor = (TextBox) shown(TextBox.class);
		editor.setString("2468");
		// Called directly, as pressing OK in the editor would.
		check.commandAction((Command) App.get(check, "okCommand"), editor);
		assertEquals("2468", field.getText());
		// The display then returns to the canvas.
		shown(AppCanvas.class);
	}
}
