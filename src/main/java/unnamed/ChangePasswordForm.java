/*
 * A four-state password change screen whose state is kept in the inherited scroll field: 0 is
 * input, 1 is waiting, 2 shows the hint text, and 3 shows success. submitChange resets the form
 * and shows it, the left soft key checks the new password and opens a confirmation dialog, and
 * confirming that dialog starts task 1 and enters the waiting state. Each repaint in the waiting
 * state counts one frame against the delay set in onLayout, and running out moves the form to
 * state 2. The static showSuccess and showFailure methods move it to state 3 or 2. Text comes
 * either from keys passed to the inline field or from a native TextBox opened by tapping the
 * field.
 */
package unnamed;

import com.tencent.token.PlatformInfo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChangePasswordForm extends Row implements CommandListener, TaskListener {

    private TextInputBox passwordInput = null;
    /**
     * Message shown above the wait indicator in state 1; it is reset to the same text before each
     * start.
     */
    private String statusText = "正在修改QQ密码，请稍候";
    /**
     * Selecting this command copies the native box's text into the field.
     */
    private Command okCommand = null;
    private Command cancelCommand = null;
    /**
     * Built again on each tap inside the field, and read by commandAction when that tap's box is
     * confirmed.
     */
    private TextBox editBox = null;
    /**
     * Vertical shift applied to the input and success layouts; it is 0 until the first onLayout
     * sets it to 3.
     */
    private int stateOffset = 0;
    /** The content area of the last paint; the panel's own bounds stay the whole screen. */
    private Rect bounds = null;

    public ChangePasswordForm(MainScreen mainScreen) {
        super(mainScreen);
        setTitle("修改密码");
        passwordInput = new TextInputBox(host, "", 16, TextInputBox.STYLE_PASSWORD);
        bounds = new Rect();
        okCommand = new Command(StringTable.getString((short) 0), Command.CANCEL, 0);
        cancelCommand = new Command(StringTable.getString((short) 2), Command.OK, 1);
    }

    /**
     * Entry point: resets the form to the input state with an empty, focused field and starts task
     * 0 before showing it. With no current account it opens the account list instead and leaves
     * the form unchanged.
     */
    public final void submitChange() {
        statusText = "正在修改QQ密码，请稍候";
        Account accountManager;
        AccountInfo currentAccount;
        currentAccount = (accountManager = Account.getInstance()).getCurrentUser();
        if (currentAccount == null) {
            main.accountListScreen.open(1);
            return;
        }
        setState(0);
        passwordInput.setFocused(true);
        passwordInput.setText("");
        setSoftKeys(StringTable.getString((short) 0),
                StringTable.getString((short) 1));
        new BindTaskThread(this, 0).start();
        host.show(this, true);
    }

    /**
     * Only a confirmation dialog opened with the DIALOG_PASSWORD_CHANGE id starts the change task and enters
     * the waiting state; any other dialog is just closed.
     */
    public final void onSuccess() {
        int c = main.dialog.getDialogId();
        if (MainScreen.DIALOG_PASSWORD_CHANGE == c) {
            statusText = "正在修改QQ密码，请稍候";
            new BindTaskThread(this, 1).start();
            setState(1);
        }
        main.dialog.dismiss();
    }

    /**
     * Only the change-confirmation dialog is closed here; any other dialog stays open.
     */
    public final void onFailure() {
        int c = main.dialog.getDialogId();
        if (MainScreen.DIALOG_PASSWORD_CHANGE == c) {
            main.dialog.dismiss();
        }
    }

    /**
     * A finished task goes through the same dialog-id check as a confirmation, so it dismisses the
     * current dialog and restarts the change only if that dialog is the confirmation.
     */
    public final void onResult(Object obj) {

        onSuccess();
    }

    public final void onLayout(Graphics graphics, int x, int width, int height) {
        stateOffset = 3;
        // Timeout budget in frames for the waiting state: 30 s, so with 100 ms frames state 1
        // gives up after 300 repaints.
        delay = 30000 / host.getFrameInterval();
    }

    public final void paintContent(Graphics graphics, int x, int y, int w, int h) {
        // Insets the content by 3 px on every side, so a 240x300 area becomes 234x294 at (3,3).
        x += 3;
        y += 3;
        w -= 6;
        h -= 6;
        bounds.set(x, y, w, h);
        switch (scroll) {
            case 0:
                drawInputState(graphics, x, y, w, h);
                break;
            case 1: {
                int gap;
                int barX;
                graphics.setColor(MainScreen.theme.textColor);
                graphics.setFont(font);
                graphics.drawString(statusText, x + w / 2,
                        y + h / 2 - lineHeight - 11,
                        Graphics.HCENTER | Graphics.TOP);
                // The bar is two thirds of the content width and centred: with w = 234 it is 156
                // wide and starts 39 px in.
                gap = ((w << 1) / 3);
                barX = x + (w - gap) / 2;
                main.drawWaitIndicator(graphics, barX, y + h / 2,
                        gap, 10);
                // The timeout fires on the paint after offset reaches delay; it resets offset and
                // shows the timeout message through state 2.
                if (offset < delay) {
                    offset++;
                } else {
                    offset = 0;
                    hint.setText("修改密码超时，请稍后重试。");
                    setState(2);
                }
            }
            break;
            case 2: {
                // Shows whatever text hint currently holds, such as the timeout message.
                hint.setColor(MainScreen.theme.textColor);
                hint.wrap(w);
                hint.paint(graphics, x, y + lineHeight);
            }
            break;
            case 3: {
                y += stateOffset;
                label.setText("修改密码成功。");
                label.setColor(MainScreen.theme.textColor);
                label.wrap(w);
                label.paint(graphics, x, y);
            }
            break;
            default:
                drawInputState(graphics, x, y, w, h);
                break;
        }
    }

    public final void onSoftKeyLeft() {
        String str;
        switch (scroll) {
            case 0: {
                AccountInfo currentAccountInfo = Account.getInstance().getCurrentUser();
                // While the field has focus, the left key goes to the field and validation does
                // not run.
                if (passwordInput.isFocused()) {
                    passwordInput.handleKey(PlatformInfo.getLeftSoftKeyCode());
                    setSoftKeys(StringTable.getString((short) 0),
                            StringTable.getString((short) 1));
                    return;
                }
                if (0L == currentAccountInfo.uin) {
                    // Error dialogs use DIALOG_OPERATION, so confirming them does not start a
                    // change.
                    main.dialog.showDialog("QQ号码为空！", StringTable.getString((short) 0),
                            "", 2, MainScreen.DIALOG_OPERATION, this, true);
                    return;
                }
                str = passwordInput.getText();
                // Anything under six characters is rejected, including null or empty text; for
                // example "12345" opens the length dialog.
                if (null == str
                        || 0 == str.length()
                        || str.length() < 6) {
                    main.dialog.showDialog("密码长度不够，请重新输入！", StringTable.getString((short) 0),
                            "", 2, MainScreen.DIALOG_OPERATION, this, true);
                    return;
                }
                final String prompt = new StringBuffer("QQ：").append(currentAccountInfo.uin)
                        .append("的密码即将修改为").append(str).toString();
                // The confirmation dialog uses the DIALOG_PASSWORD_CHANGE id so that onSuccess can recognise
                // it and start the change.
                main.dialog.showDialog(prompt, StringTable.getString((short) 0),
                        StringTable.getString((short) 2), 2, MainScreen.DIALOG_PASSWORD_CHANGE, this, true);
                return;
            }
            // The left key does nothing while waiting or showing a result.
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            default:
                setSoftKeys("", StringTable.getString((short) 1));
                return;
        }
    }

    public final void onSoftKeyRight() {
        switch (scroll) {
            case 0:
                // When the focused field has text, the right key goes to the field as an edit key.
                // When the field is empty or unfocused, the key clears the field and leaves the
                // screen.
                if (passwordInput.isFocused()) {
                    if (passwordInput.getText().length() > 0) {
                        passwordInput.handleKey(PlatformInfo.getRightSoftKeyCode());
                        showSubmitHint();
                        return;
                    }
                }
                passwordInput.setText("");
                host.goBack();
                return;
            case 1:
                return;
            // From the message state the right key returns to input without clearing the field.
            case 2:
                setState(0);
                return;
            case 3:
                host.goBack();
                return;
            default:
                setState(0);
                return;
        }
    }

    public final void onKeyPressed(int keyCode) {
        int game = host.getGameAction(keyCode);
        if (scroll == 0) {
            if (passwordInput.isFocused()) {
                passwordInput.handleKey(keyCode);
                // A FIRE action that does not come from key 5 restores the default soft keys. Any
                // other key refreshes the right label to match whether the field now has text.
                if ((game == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) {
                    setSoftKeys(StringTable.getString((short) 0),
                            StringTable.getString((short) 1));
                } else {
                    showSubmitHint();
                }
            } else {
                // An unfocused field gains focus on FIRE or a digit key; that key itself is not
                // typed into the field.
                if ((game == Canvas.FIRE) || ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))) {
                    passwordInput.setFocused(true);
                    showSubmitHint();
                }
            }
        }
    }

    /**
     * Draws the input layout from top to bottom: the account number, the prompt, the field with
     * its frame, the mode badge when focused, and the rules text. Each row is placed lineHeight or
     * the field height plus 6 px below the one before it.
     */
    private void drawInputState(final Graphics graphics, int x,
            int y, int w, int h) {
        y += stateOffset;
        AccountInfo ai = Account.getInstance().getCurrentUser();
        label.setText(new StringBuffer("帐号：").append(ai.uin).toString());
        label.setColor(MainScreen.theme.textColor);
        label.wrap(w);
        label.paint(graphics, x, y);
        y += (3 << 1) + lineHeight;
        label.setText("请输入您QQ的新密码：");
        label.setColor(MainScreen.theme.textColor);
        label.wrap(w);
        label.paint(graphics, x, y);

        y += (3 << 1) + lineHeight;
        // The field is as wide as sixteen zeros in the current font, matching the 16-character
        // limit.
        int textWidth = graphics.getFont().stringWidth("0000000000000000");
        passwordInput.setBounds(x + 1, y, textWidth);
        passwordInput.paint(true, graphics);
        int gap = passwordInput.getBounds().height;
        int gap1 = passwordInput.getBounds().width;
        DrawUtil.drawFrame(graphics, x + 1, y, textWidth, gap);
        if (passwordInput.isFocused()) {
            int w1 = graphics.getFont().stringWidth("ABC") + 4;
            graphics.setColor(MainScreen.theme.highlightColor);
            // The badge sits 10 px right of the field's own bounds width and is as wide as "ABC"
            // plus 4 px.
            graphics.fillRect((x + gap1) + 10, y, w1, gap);
            graphics.setColor(MainScreen.theme.borderColor);
            graphics.drawRect(x + gap1 + 10, y, w1 - 1, gap - 1);
            int mode = passwordInput.getMode();
            String mi = "abc";
            // MODE_UPPER shows "ABC", mode 0 shows "123", and every other mode shows "abc".
            if (mode == TextInputBox.MODE_UPPER) {
                mi = "ABC";
            } else if (mode == 0) {
                mi = "123";
            }
            graphics.setColor(MainScreen.theme.focusColor);
            TextRenderer.drawString(mi, x + gap1 + 10 + w1 / 2,
                    y + (gap - graphics.getFont().getHeight()) / 2,
                    (Graphics.TOP | Graphics.HCENTER), graphics);
        }
        y += (3 << 1) + gap;
        label.setText("密码由6-16个字符组成，区分大小写(不能是9位以下纯数字，不能包含空格及中文)");
        label.setColor(MainScreen.theme.textColor);
        label.wrap(w);
        label.paint(graphics, x, y);
    }

    /**
     * Sets the state and its soft keys. Entering state 1 clears both labels and restarts the
     * timeout count, and states other than 0 and 1 keep only the right label.
     */
    private void setState(int state) {
        scroll = state;
        switch (scroll) {
            case 0:
                setSoftKeys(StringTable.getString((short) 0),
                        StringTable.getString((short) 1));
                break;
            case 1:
                setSoftKeys("", "");
                offset = 0;
                break;
            default:
                setSoftKeys("", StringTable.getString((short) 1));
                break;
        }
        host.onResize();
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
        // The field's bounds come from the last drawInputState call, so taps count only where the
        // field was painted.
        if (passwordInput.getBounds().contains(x, y)) {
            // Opens a native password box limited to 16 characters and pre-filled with the current
            // text; the form listens to its commands.
            editBox = new TextBox("请输入您QQ的新密码：", passwordInput.getText(),
                    16, TextField.PASSWORD);
            editBox.addCommand(okCommand);
            editBox.addCommand(cancelCommand);
            editBox.setCommandListener(this);
            host.show(editBox, false);
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            passwordInput.setText(editBox.getString());
            host.goBack();
            // Focus is dropped after a native edit, so later key presses first refocus the field
            // rather than type.
            passwordInput.setFocused(false);
            setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
            return;
        }
        // Cancelling leaves the field's text unchanged.
        if (c == cancelCommand) {
            host.goBack();
        }
    }

    private void showSubmitHint() {
        // The right label switches to string 7 when the field has text and back to string 1 when
        // it is empty.
        if (passwordInput.getText().length() > 0) {
            setSoftKeys(StringTable.getString((short) 0),
                    StringTable.getString((short) 7));
        } else {
            setSoftKeys(StringTable.getString((short) 0),
                    StringTable.getString((short) 1));
        }
    }

    /**
     * Gives static callers access to the private field.
     */
    static TextInputBox getPasswordInput(ChangePasswordForm form) {
        return form.passwordInput;
    }

    // Brings this form to the front if needed and shows the success state.
    static void showSuccess(ChangePasswordForm form) {
        if (!(form.host.getCurrent() instanceof ChangePasswordForm)) {
            form.host.show(form, false);
        }
        // Clears the entered password before showing state 3.
        form.passwordInput.setText("");
        form.setState(3);
    }

    /**
     * Switches to state 2, which shows the text hint already holds; errorCode is not read.
     */
    static void showFailure(ChangePasswordForm form, int errorCode) {
        form.setState(2);
    }

}
