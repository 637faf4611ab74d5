/*
 * Asks for the numeric startup password and, once TokenManager accepts it, acts by the mode set in
 * open: it starts password setup, deletes the password, or lets startup continue to the token
 * screen. Input comes from keys into the inline field or, on a tap inside it, from a native
 * numeric TextBox whose commands copy the text back. Soft-key labels depend on mode as well as on
 * whether the field has text, so each path that changes focus or text resets them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.tencent.token.PlatformInfo;

public final class StartupPasswordScreen extends BaseScreen implements CommandListener, TaskListener {
	/**
	 * Row spacing used above the label and between the label and the field.
	 */
	private static final int lineHeight = TextRenderer.fontSmall.getHeight() + 2;

	private TextLabel label = null;
	private TextInputBox inputField = null;

	private int digitWidth = 0;
	private int mode = 0;
	private int labelX = 0;
	private int inputX = 0;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private javax.microedition.lcdui.TextBox textBox = null;

	public StartupPasswordScreen(MainScreen mainScreen) {
		super(mainScreen);
		// The field accepts up to 8 characters, the same limit as the native TextBox.
		this.inputField = new TextInputBox(super.host, "", 8,
				TextInputBox.STYLE_PASSWORD);
		this.inputField.setMode(0);
		this.label = new TextLabel("");
		this.okCommand = new Command(StringTable.getString((short) 0), Command.CANCEL, 0);
		this.cancelCommand = new Command(StringTable.getString((short) 2), Command.OK, 1);
		super.setTitle("验证启动密码");
	}

	// mode 0 opens the password setup screen, 1 deletes the startup password, 2 guards startup (right key exits)
	public final void open(int verifyPurpose) {
		// The field is focused and cleared on each open, so digits from an earlier attempt never
		// carry over.
		this.inputField.setFocused(true);
		this.inputField.setText("");
		// Values above 2 fall back to 0.
		this.mode = verifyPurpose > 2 ? 0 : verifyPurpose;
		super.host.show(this, false);
		// In mode 2 the right key shows label index 6, since that key closes the application
		// instead of going back.
		if (2 == this.mode) {
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 6));
		} else
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
	}

	public final void onSuccess() {
		int result = super.main.dialog.getDialogId();
		if (MainScreen.DIALOG_NOTICE == result) {
			super.main.dialog.dismiss();
			if (this.mode == 1) {
				// After deleting the password, the token screen is shown only once the
				// manager reports no password.
				if (TokenManager.getInstance().hasPassword())
					;
				else
					super.host.show(super.main.tokenScreen, true);

			}
		}
	}

	public final void onFailure() {
	}

	public final void onResult(Object jsonValue) {
		this.onSuccess();
	}

	public final void onLayout(Graphics graphics, int x, int width, int height) {
		// The field is as wide as sixteen zeros in the current font and, like the label, centred
		// with a 5-pixel shift: width 240 and digitWidth 128 give inputX 61.
		this.digitWidth = graphics.getFont().stringWidth("0000000000000000");
		this.labelX = 5 + (width - graphics.getFont().stringWidth("请输入启动密码：")) / 2;
		this.inputX = 5 + (width - this.digitWidth) / 2;
	}

	public final void paintContent(Graphics graphics, int x, int y, int width, int height) {
		int top = lineHeight;
		// Text, colour and wrap are set on every paint, so the theme's current text colour is
		// always used.
		this.label.setText("请输入启动密码：");
		this.label.setColor(MainScreen.theme.textColor);
		this.label.wrap(width);
		this.label.paint(graphics, this.labelX, y + top);
		int offset = top + this.label.getTotalHeight();
		// The field sits one row below the wrapped label, whose top is one row below y.
		this.inputField.setBounds(this.inputX, y + offset + lineHeight, this.digitWidth);
		this.inputField.paint(true, graphics);
	}

	public final void onSoftKeyLeft() {
		// A focused field takes the left key itself; only an unfocused field is checked.
		if (this.inputField.isFocused()) {
			this.inputField.handleKey(PlatformInfo.getLeftSoftKeyCode());
			if (2 == this.mode)
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 6));
			else
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		} else {
			TokenManager manager;
			if (this.inputField.getText().equals("")) {
				super.main.dialog.showDialog("输入的启动密码为空。", StringTable.getString((short) 0), "", 2,
						MainScreen.DIALOG_NOTICE, this, true);
				return;
			}

			// Checked only after the empty test; either failure shows a notice dialog and keeps
			// this screen.
			if (!(manager = TokenManager.getInstance()).checkPassword(this.inputField.getText())) {
				super.main.dialog.showDialog("密码错误。", StringTable.getString((short) 0), "", 2, MainScreen.DIALOG_NOTICE,
						this, true);
				return;
			}

			switch (this.mode) {
			case 0:
				super.main.passwordSetupScreen.start(1);
				return;
			case 1:
				// Deleting stores an empty password, which the notice's onSuccess then checks.
				manager.savePassword("");
				super.main.dialog.showDialog("密码删除成功。", StringTable.getString((short) 0), "", 0, MainScreen.DIALOG_NOTICE,
						this, true);
				return;
			case 2:
				super.host.show(super.main.tokenScreen, true);
				return;
			default:
				return;
			}
		}
	}

	public final void onSoftKeyRight() {
		// A focused field with text gets the right key; otherwise the key leaves by mode, and mode
		// 2 closes the MIDlet.
		if (this.inputField.isFocused() && this.inputField.getText().length() > 0) {
			this.inputField.handleKey(PlatformInfo.getRightSoftKeyCode());
			this.updateButtons();
			return;
		} else {
			switch (this.mode) {
			case 0:
			case 1:
				super.host.goBack();
				return;
			case 2:
				super.main.canvas.getMidlet().notifyDestroyed();
				return;
			default:
				super.host.goBack();
				return;
			}
		}
	}

	public final void onKeyPressed(int key) {
		int gameAction = super.host.getGameAction(key);
		if (this.inputField.isFocused()) {
			this.inputField.handleKey(key);
			// FIRE not from the 5 key unfocuses the field so the next left press submits; other
			// keys refresh the labels.
			if (gameAction == Canvas.FIRE && key != Canvas.KEY_NUM5) {
				this.inputField.setFocused(false);
				if (2 == this.mode)
					super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 6));
				else
					super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
			} else
				this.updateButtons();
		} else if (gameAction == Canvas.FIRE || key >= 48 && key <= 57) {
			// A digit (codes 48 to 57) or FIRE refocuses the field.
			this.inputField.setFocused(true);
			this.updateButtons();
		}
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerPressed(int x, int y) {
		// Only taps inside the field open the native box.
		if (this.inputField.getBounds().contains(x, y)) {
			this.textBox = new javax.microedition.lcdui.TextBox("请输入启动密码：", this.inputField.getText(),
					8, javax.microedition.lcdui.TextField.NUMERIC);
			this.textBox.addCommand(this.okCommand);
			this.textBox.addCommand(this.cancelCommand);
			this.textBox.setCommandListener(this);
			super.host.show(this.textBox, false);
		}
	}

	public final void onKeyReleased(int key) {
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			this.inputField.setText(this.textBox.getString());
			super.host.show(this, false);
			// Unfocusing lets the next left press validate the copied text.
			this.inputField.setFocused(false);
			if (2 == this.mode)
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 6));
			else
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		} else if (command == this.cancelCommand)
			super.host.show(this, false);
	}

	private void updateButtons() {
		if (this.inputField.getText().length() > 0)
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 7));
		else {
			// With text the right key reads index 7; when empty it falls back to the mode's
			// default label.
			if (2 == this.mode)
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 6));
			else
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		}
	}
}
