/*
 * Re-binds the token: it shows secretScreen's formatted serial as the init code, takes a 4-digit
 * check code and passes it to secretScreen.verifyCode. The code is entered either in the in-screen
 * TextInputBox, driven by keys, or in a numeric system TextBox that a tap on the field opens and
 * whose OK command copies the text back. Focus decides what the left soft key does: while the
 * field is focused it edits, and while unfocused it submits. A match saves the keys, activates
 * them and shows the token screen; a mismatch opens an error dialog tagged with dialogId.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.tencent.token.PlatformInfo;

/**
 * Screen for re-binding the token: shows the init code from secretScreen and takes the 4-digit check
 * code the web page returns.
 */
public final class BindCodeScreen extends BaseScreen implements CommandListener, TaskListener {
	private TextLabel loginTipLabel;
	private TextLabel initCodeTipLabel;
	private TextLabel initCodeLabel;
	private TextLabel checkCodeTipLabel;
	private TextInputBox codeInput;
	private Rect codeInputBounds;
	private Command okCommand;
	private Command backCommand;
	private TextBox codeTextBox;
	/**
	 * One id per class, drawn once from NetworkUtil.nextId; onSuccess compares it with the open
	 * dialog's id so only this screen's error dialog is dismissed here.
	 */
	private static int dialogId = NetworkUtil.nextId();

	public BindCodeScreen(MainScreen mainScreen) {
		super(mainScreen);
		Calendar.getInstance();
		new Date();
		this.loginTipLabel = null;
		this.initCodeTipLabel = null;
		this.initCodeLabel = null;
		this.checkCodeTipLabel = null;
		this.codeInput = null;
		this.okCommand = new Command(StringTable.getString((short) 0), 3, 0);
		this.backCommand = new Command(StringTable.getString((short) 2), 4, 1);
		setTitle("重新初始化");
		setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		this.loginTipLabel = new TextLabel("1.请用电脑登录token.example/lpxz，点击\"下载后绑定\"");
		this.loginTipLabel.wrap(this.bounds.width);
		this.initCodeTipLabel = new TextLabel("2.在网页输入24位初始码：");
		this.initCodeTipLabel.wrap(this.bounds.width);
		this.initCodeLabel = new TextLabel(" ");
		this.checkCodeTipLabel = new TextLabel("3.在下方输入网页返回的4位校验码：");
		this.checkCodeTipLabel.wrap(this.bounds.width);
		this.codeInput = new TextInputBox(this.host, "", 4, 0);
		// The field's own rectangle: paintContent moves it in place, so onPointerDragged hit-tests
		// the field where it is drawn.
		this.codeInputBounds = this.codeInput.getBounds();
	}

	public final void onShow() {
		setTitle("电脑登录网站激活");
	}

	public final void onEnter() {
		// Read on each entry so the label shows the serial secretScreen holds at that moment;
		// rewrapping is needed because the text changes.
		this.initCodeLabel.setText(this.main.secretScreen.getFormattedSerial());
		this.initCodeLabel.wrap(this.bounds.width);
		this.host.show(this, true);
	}

	public final void onLayout(Graphics graphics, int x, int contentWidth, int contentHeight) {
		// Runs on every layout, so the field is focused again whenever the screen is laid out.
		this.codeInput.setFocused(true);
	}

	public final void onSoftKeyLeft() {
		// While the field is focused the key goes to it as an edit and the labels reset;
		// submitting happens only when it is unfocused, as after the text box's OK.
		if (this.codeInput.isFocused()) {
			this.codeInput.handleKey(PlatformInfo.getLeftSoftKeyCode());
			setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
			return;
		}
		String str = this.codeInput.getText();
		boolean bool = false;
		// An empty or null entry is never passed to verifyCode and falls through to the error
		// dialog.
		if ((str != null) && (str.length() != 0)) {
			bool = this.main.secretScreen.verifyCode(str.toCharArray());
		}
		if (bool) {
			// History is cleared before showing the token screen so back cannot return to this screen
			// after a successful bind.
			this.host.clearHistory();
			this.codeInput.setText("");
			// The keys are saved, then activate hands the session code to the token screen and ticks it.
			this.main.secretScreen.save();
			this.main.secretScreen.activate();
			this.main.tokenScreen.tick();
			this.host.show(this.main.tokenScreen, true);
		} else {
			this.main.dialog.showDialog("输入错误，请确认网页输入的初始码！",
					StringTable.getString((short) 0), "", 2, dialogId, this, true);
		}
	}

	public final void onSoftKeyRight() {
		// With text in the focused field the right key edits it; otherwise it clears the entry and
		// steps back twice in the host's history.
		if ((this.codeInput.isFocused()) && (this.codeInput.getText().length() > 0)) {
			this.codeInput.handleKey(PlatformInfo.getRightSoftKeyCode());
			updateSoftKeys();
		} else {
			this.codeInput.setText("");
			this.host.goBack();
			this.host.goBack();
		}
	}

	public final void onKeyPressed(int keyCode) {
		int gameAction = this.host.getGameAction(keyCode);
		if (this.codeInput.isFocused()) {
			this.codeInput.handleKey(keyCode);
			// Game action 8 is FIRE and key code 53 is the 5 key, which devices may also map to
			// FIRE, so only a real fire press restores the default labels.
			if ((8 == gameAction) && (keyCode != 53)) {
				setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
			} else {
				updateSoftKeys();
			}
		} else if ((8 == gameAction) || ((keyCode >= 48) && (keyCode <= 57))) {
			this.codeInput.setFocused(true);
			updateSoftKeys();
		}
	}

	public final void paintContent(Graphics graphics, int x, int y, int width, int height) {
		// i is the running vertical offset: with label heights 30, 15, 15 and 15 the rows start at
		// y, y+38, y+53 and y+76 and the field at y+91, with 8-pixel gaps after the first tip and
		// after the init code.
		int i = 0;
		this.loginTipLabel.paint(graphics, x, y);
		i += this.loginTipLabel.getTotalHeight() + 8;
		this.initCodeTipLabel.paint(graphics, x, y + i);
		i += this.initCodeTipLabel.getTotalHeight();
		this.initCodeLabel.setColor(MainScreen.theme.accentColor);
		this.initCodeLabel.paint(graphics, x, y + i);
		i += this.initCodeLabel.getTotalHeight() + 8;
		this.checkCodeTipLabel.paint(graphics, x, y + i);
		i += this.checkCodeTipLabel.getTotalHeight();
		this.codeInput.setBounds(x + 1, y + i, TokenInfo.contentWidth);
		this.codeInput.paint(true, graphics);
	}

	public final void onResult(Object result) {
		onSuccess();
	}

	public final void onSuccess() {
		int i = this.main.dialog.getDialogId();
		if (i == dialogId) {
			this.main.dialog.dismiss();
		}
	}

	public final void onFailure() {
	}

	public final void onPointerPressed(int x, int y) {
		if (this.leftSoftKeyArea.contains(x, y)) {
			// While a dialog shows, the left key only dismisses the dialog instead of
			// submitting.
			if (NetworkUtil.isDialogShown()) {
				onSuccess();
			} else {
				onSoftKeyLeft();
			}
		} else if (this.rightSoftKeyArea.contains(x, y)) {
			onSoftKeyRight();
		}
		// Called for every press, so a tap on the field opens the text box.
		onPointerDragged(x, y);
	}

	public final void onPointerReleased(int x, int y) {
	}

	// Opens a system text box for the check code when the input field is hit.
	public final void onPointerDragged(int x, int y) {
		if (this.codeInputBounds.contains(x, y)) {
			// At most 4 characters with constraint 2, MIDP's NUMERIC, prefilled with the current
			// entry.
			this.codeTextBox = new TextBox("输入4位校验码", this.codeInput.getText(), 4, 2);
			this.codeTextBox.addCommand(this.backCommand);
			this.codeTextBox.addCommand(this.okCommand);
			this.codeTextBox.setCommandListener(this);
			this.host.show(this.codeTextBox, true);
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			this.codeInput.setText(this.codeTextBox.getString());
			this.host.goBack();
			// Unfocusing after the copy means the next left soft key submits instead of editing.
			this.codeInput.setFocused(false);
			setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		}
		if (command == this.backCommand) {
			this.host.goBack();
		}
	}

	private void updateSoftKeys() {
		if (this.codeInput.getText().length() > 0) {
			setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 7));
		} else {
			setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		}
	}
}
