/*
 * Walks the user through binding another account number to this token, as a screen with four
 * states: 0 takes the number, 1 waits on the network, 2 shows a failure message and 3 shows
 * success. Confirming the number asks the client for an SMS port. The port opens a charge dialog,
 * and confirming it sends the number by SMS. The client's replies then drive the rest through the
 * on… callbacks, possibly with a public-key exchange before the final bind. The network callbacks
 * act only while this screen is current and in state 1, and paintContent counts paints in state 1
 * so a stalled request ends in state 2.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.tencent.token.PlatformInfo;

public final class BindPhoneScreen extends BaseScreen implements CommandListener, TaskListener {
	/**
	 * Only seeds messageLabel; every state-2 paint overwrites the label's text with message.
	 */
	private String notice = " 的密保手机不是本手机。请电脑登录safety.example/sj设置。"; // 提示信息
	private String message = "";
	private TextLabel promptLabel = new TextLabel("您手机令牌已绑定过QQ，继续绑定其他QQ：");
	private TextLabel tipLabel = new TextLabel(
			"请确认本手机为即将绑定QQ的密保手机。如不是，请用电脑登录safety.example/sj设置。您也可以在safety.example/lp操作。");
	private TextLabel messageLabel = new TextLabel(notice);
	private TextLabel successLabel = new TextLabel("绑定成功！");
	/**
	 * Set only by onBindSmsFailed, true for code 102, and cleared on entering state 1; in state 2
	 * it decides whether the left soft key offers the binding link.
	 */
	private boolean needsBind = false;
	private TextInputBox inputField = null;
	/**
	 * Parsed from the entry in state 0 and reused by every later request of the same attempt.
	 */
	private long phone = 0l;
	private int state = 0;
	/**
	 * timeout is the paint limit computed in onLayout; elapsed counts state-1 paints and several
	 * replies reset it so each reply restarts the wait; timedOut stays true after a timeout until
	 * state 1 is entered again, and some callbacks drop their reply while it is set.
	 */
	private int timeout = 0;
	private int elapsed = 0;
	private boolean timedOut = false;
	private TextLabel waitLabel = new TextLabel("根据网络状况绑定时间略有不同，请稍候");
	private Command okCommand = new Command(StringTable.getString((short) 0), Command.CANCEL, 0);
	private Command cancelCommand = new Command(StringTable.getString((short) 2), Command.OK, 1);
	private javax.microedition.lcdui.TextBox textBox;
	/**
	 * Set by onSmsPort and read when the charge dialog is confirmed.
	 */
	private String smsPort = "";

	public BindPhoneScreen(MainScreen mainScreen) {
		super(mainScreen);
		super.setTitle("绑定其他QQ");
		// The entry holds up to ten characters, the same limit as the native TextBox opened on
		// tap.
		inputField = new TextInputBox(super.host, "", 10, 0);
	}

	public final void onLayout(Graphics graphics, int x, int width, int contentHeight) {
		this.promptLabel.wrap(width);
		this.tipLabel.wrap(width);
		this.waitLabel.wrap(width);
		// number of frames that make up three minutes of waiting
		int n = 180000 / super.host.getFrameInterval();
		// With a 100 ms frame interval this gives 1800 paints before the wait gives up.
		this.timeout = n;
		// Focus is restored on every layout, so the field takes keys first whenever the screen is
		// laid out again.
		inputField.setFocused(true);
		if (this.state == 0) {
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		}
	}

	public final void onSoftKeyLeft() {
		switch (this.state) {
		case 0:
			// While the field is focused the left press goes to the field instead of submitting;
			// only an unfocused field is validated and sent.
			if (this.inputField.isFocused()) {
				this.inputField.handleKey(PlatformInfo.getLeftSoftKeyCode());
				super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
				return;
			}
			String text = this.inputField.getText();
			// isLongValue screens the text so the parseLong below does not throw; empty or invalid
			// input keeps state 0 and shows an error dialog.
			if (text == null || text.length() == 0 || !MainScreen.isLongValue(text)) {
				super.main.dialog.showDialog("输入有误，请重新输入！", StringTable.getString((short) 0), "", 2,
						MainScreen.DIALOG_NOTICE, this, true);
				return;
			} else {
				this.phone = Long.parseLong(text);
				// State 1 is entered before the request goes out, so a fast reply already passes
				// the state==1 checks and the wait count starts from zero.
				setState(1);
				super.main.client.sendGetSmsPortReq(this.phone);
				return;
			}
		case 1:
			return;
		case 2:
			// The link is offered only after the 102 failure; after any other failure this key
			// does nothing.
			if (needsBind) {
				super.main.openUrl("http://w.safety.example/cn/wap/mobilephone");
			}
			return;
		}
	}

	public final void onSoftKeyRight() {
		switch (this.state) {
		case 0:
			// A focused field with text gets the right key and the labels are refreshed; an empty
			// or unfocused field clears the entry and leaves the screen.
			if (this.inputField.isFocused() && this.inputField.getText().length() > 0) {
				this.inputField.handleKey(PlatformInfo.getRightSoftKeyCode());
				updateButtons();
				return;
			}
			this.inputField.setText("");
			super.host.goBack();
			return;
		case 1:
			// Cancelling the wait returns to entry; replies arriving later fail the state==1
			// checks and are ignored.
			setState(0);
			return;
		case 2:
			setState(0);
			return;
		case 3:
			// History is cleared after success so going back cannot return into this flow.
			super.host.clearHistory();
			super.host.show(super.main.tokenScreen, true);
			return;
		}
	}

	public final void onKeyPressed(int key) {
		int keyCode = super.host.getGameAction(key);
		// Only state 0 reacts to keys; the other states ignore them.
		switch (this.state) {
		case 0:
			if (this.inputField.isFocused()) {
				this.inputField.handleKey(key);
				// A FIRE action that did not come from the 5 key restores the default labels; any
				// other key refreshes them from the field's text.
				if (keyCode == Canvas.FIRE && key != Canvas.KEY_NUM5) {
					super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
					return;
				}
				updateButtons();
				return;
			}
			// Codes 48 to 57 are the digit keys '0' to '9', so typing a digit or pressing FIRE
			// refocuses the field.
			if (keyCode == Canvas.FIRE || key >= 48 && key <= 57) {
				this.inputField.setFocused(true);
				updateButtons();
			}
			return;
		}
	}

	public final void paintContent(Graphics graphics, int x, int y, int width, int contentHeight) {
		TextInputBox inputField;
		switch (this.state) {
		case 0:
			this.promptLabel.paint(graphics, x, y + 2);

			// Layout runs top to bottom: a 2-pixel margin, the wrapped prompt, an 11-pixel gap,
			// the field, another 11-pixel gap, then the tip.
			y += 2 + this.promptLabel.getTotalHeight();
			y += 11;
			inputField = this.inputField;
			inputField.setBounds(x + 1, y, TokenInfo.contentWidth);
			this.inputField.paint(true, graphics);
			y += this.inputField.getBounds().height;
			y += 11;
			this.tipLabel.paint(graphics, x, y);
			return;
		case 1:
			graphics.setColor(MainScreen.theme.textColor);
			this.waitLabel.paint(graphics, x, y + contentHeight / 2 - this.waitLabel.getTotalHeight() - 10);
			// The indicator spans two thirds of the width, centred: width 240 gives barWidth 160
			// and barX x+40.
			int barWidth = (width << 1) / 3;
			int barX = x + (width - barWidth) / 2;
			super.main.drawWaitIndicator(graphics, barX, y + contentHeight / 2, barWidth, 10);
			// Each state-1 paint advances elapsed by one; on reaching timeout the screen moves to
			// state 2 with the timeout message and sets timedOut.
			if (this.elapsed >= this.timeout) {
				this.elapsed = 0;
				this.timedOut = true;
				this.message = "绑定超时，请稍后重试！";
				setState(2);
				return;
			}
			this.elapsed++;
			return;
		case 2:
			// Rewrapped on every paint because message differs between failure paths.
			this.messageLabel.setText(this.message);
			this.messageLabel.wrap(width);
			this.messageLabel.paint(graphics, x, y + contentHeight / 3 + 2);
			return;
		case 3:
			this.successLabel.wrap(width);
			this.successLabel.paint(graphics, x, y);
			return;
		}
	}

	public final void onResult(Object result) {
		this.onSuccess();
	}

	public final void onSuccess() {
		int ok = super.main.dialog.getDialogId();
		// The dialog result code tells which dialog was answered: DIALOG_NOTICE is the plain error
		// dialog, DIALOG_OPERATION the SMS charge confirmation.
		if (ok == MainScreen.DIALOG_NOTICE) {
			super.main.dialog.dismiss();
		} else if (ok == MainScreen.DIALOG_OPERATION) {
			super.main.dialog.dismiss();
			// Confirming the charge sends the entered number by SMS to the received port.
			super.main.sendSms(this.smsPort, this.inputField.getText());
		}
	}

	public final void onFailure() {
		// Only declining the charge dialog has an effect: the attempt ends in state 2 with the
		// SMS-failure message.
		int ok = super.main.dialog.getDialogId();
		if (ok == MainScreen.DIALOG_OPERATION) {
			super.main.dialog.dismiss();
			this.message = "短信发送失败";
			setState(2);
		}
	}

	/**
	 * Sets state and the soft-key labels that go with it; entering state 1 also resets elapsed,
	 * timedOut and needsBind for a fresh attempt.
	 */
	private void setState(int state) {
		this.state = state;
		switch (this.state) {
		case 0:
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
			return;
		case 1:
			super.setSoftKeys("", StringTable.getString((short) 2));
			this.elapsed = 0;
			this.timedOut = false;
			this.needsBind = false;
			return;
		case 2:
			if (this.needsBind) {
				super.setSoftKeys("绑定密保手机", StringTable.getString((short) 1));
				return;
			} else {
				super.setSoftKeys("", StringTable.getString((short) 1));
				return;
			}
		case 3:
			super.setSoftKeys("", StringTable.getString((short) 1));
			return;
		default:
			return;
		}
	}

	public final void onSmsPort(String port) {
		// Like the other network callbacks, this acts only while the screen is current and waiting
		// in state 1.
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			// A received port restarts the wait count.
			this.elapsed = 0;
			if (timedOut) {
				return;
			}
			this.smsPort = port;
			super.main.dialog.showDialog("此过程会发送一条短信确认密保手机，费用由运营商收取，一般为0.1元。", StringTable.getString((short) 0),
					StringTable.getString((short) 2), 2, MainScreen.DIALOG_OPERATION, this, true);
			return;
		}
	}

	public final void onBindSmsFailed(int responseCode, String responseMessage) {
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			this.message = responseMessage;
			// Code 102 marks the failure that leaves needsBind true, enabling the binding link in
			// state 2.
			if (102 != responseCode) {
				this.needsBind = false;
			} else {
				this.needsBind = true;
			}

			setState(2);
			return;
		}
	}

	public final void onSmsSent() {
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			this.elapsed = 0;
			if (timedOut) {
				return;
			}
			// give the SMS time to arrive before asking for the result
			try {
				// This blocks the calling thread (the SMS sender's) for ten seconds; elapsed is reset
				// just before, so the timeout counts from the send.
				Thread.sleep(10000l);
			} catch (InterruptedException exc) {
			}

			// tick runs right before getDigitString, as in onPublicKey, so both bind requests read
			// the token the same way.
			super.main.tokenScreen.tick();
			super.main.client.sendBindUinToSeqReq(this.phone, super.main.serial, super.main.secretScreen.getNumericCode(), (byte) 6,
					super.main.tokenScreen.getDigitString());
			return;
		}
	}

	public final void onSmsSendFailed() {
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			this.message = "短信发送失败";
			setState(2);
			return;
		}
	}

	/**
	 * The entry is cleared and the account's session dropped even when the user has left this
	 * screen; only the display update depends on state.
	 */
	public final void onBindSucceeded(String numberInputBox) {
		inputField.setText("");
		Account account = Account.getInstance();
		account.clearSession();

		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			// The success label shows the text that came with the reply.
			this.successLabel.setText(numberInputBox);
			setState(3);
			return;
		}
	}

	public final void onBindQueryFailed(int result, String numberInputBox) {
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			// Result 8 continues with a public-key exchange instead of failing.
			if (result == 8) {
				super.main.secretScreen.initKeys(); // a key pair of its own (after a restart there is none)
				super.main.client.sendExchangePublicKeyReq(this.phone, (short) 2, super.main.secretScreen.generateKeyString().getBytes(),
						super.main.serial);
				return;
			} else {
				// Any other result ends the attempt with the passed text as the failure message.
				this.message = numberInputBox;
				setState(2);
				return;
			}
		}
	}

	public final void onReset() {
		setState(0);
	}

	public final void onNetworkError() {
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			this.message = "联网失败，请稍后重试，或电脑登录safety.example/lp操作。";
			setState(2);
			return;
		}
	}

	public final void onPublicKey(String publicKey) {
		// The wait count restarts whenever a key arrives, even if the screen has moved on.
		this.elapsed = 0;
		if (timedOut) {
			return;
		}
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			super.main.secretScreen.setServerPublicKey(publicKey);
			super.main.secretScreen.clearCode();
			// The server's public key must be set and the session key derived before the token code
			// is read, so the bind uses the new key.
			super.main.secretScreen.deriveSessionKey();
			super.main.tokenScreen.setKey(super.main.secretScreen.sessionCode);
			super.main.tokenScreen.tick();
			super.main.client.sendDoBindReq(this.phone, super.main.serial, (byte) 6,
					super.main.tokenScreen.getDigitString());
			return;
		}
	}

	public final void onExchangePublicKeyFailed(String txtMessage) {
		this.elapsed = 0;
		if (state != 1) {
			return;
		}
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			this.message = txtMessage;
			setState(2);
			return;
		}
	}

	public final void onTokenBound(String numberInputBox) {
		// As in onBindSucceeded, the entry and session are cleared whatever screen is current.
		inputField.setText("");
		Account account = Account.getInstance();
		account.clearSession();
		// the server now holds the key made for this bind, so it is kept even when the wait was left
		super.main.secretScreen.save();

		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			this.successLabel.setText(numberInputBox);
			setState(3);
			return;
		}
	}

	public final void onTokenBindFailed(String txtMessage) {
		if (super.host.getCurrent() instanceof BindPhoneScreen && this.state == 1) {
			// clearCode followed by save persists the cleared state, unlike onTokenBound, which
			// saves the new key.
			super.main.secretScreen.clearCode();
			super.main.secretScreen.save();
			this.message = txtMessage;
			setState(2);
			return;
		}
	}

	public final void onPointerPressed(int x, int y) {
		// While a dialog is shown the soft-key areas answer it instead: left as confirm, right as
		// decline.
		if (super.leftSoftKeyArea.contains(x, y)) {
			if (NetworkUtil.isDialogShown()) {
				onSuccess();
			} else {
				onSoftKeyLeft();
			}
			return;
		} else if (super.rightSoftKeyArea.contains(x, y)) {
			if (NetworkUtil.isDialogShown()) {
				onFailure();
			} else {
				onSoftKeyRight();
			}
			return;
		} else {
			// Any other tap goes to openInputBox, which reacts only inside the entry's bounds.
			openInputBox(x, y);
			return;
		}
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onKeyReleased(int key) {
	}

	public final void openInputBox(int x, int y) {
		if (this.inputField.getBounds().contains(x, y)) {
			// The native numeric box is prefilled with the current entry and limited to 10 digits.
			this.textBox = new javax.microedition.lcdui.TextBox("请输入QQ号码", this.inputField.getText(),
					10, javax.microedition.lcdui.TextField.NUMERIC);
			this.textBox.addCommand(this.cancelCommand);
			this.textBox.addCommand(this.okCommand);
			this.textBox.setCommandListener(this);
			super.host.show(this.textBox, true);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			// Accepting copies the text back and unfocuses the field, so the next left press
			// submits it.
			this.inputField.setText(this.textBox.getString());
			this.inputField.setFocused(false);
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
			super.host.goBack();
			return;
		} else if (command == this.cancelCommand) {
			super.host.goBack();
			return;
		}
	}

	private void updateButtons() {
		// The right label follows the entry: index 7 with text, index 1 when empty, in line with
		// the two branches of onSoftKeyRight.
		if (this.inputField.getText().length() > 0) {
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 7));
		} else {
			super.setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
		}
	}
}
