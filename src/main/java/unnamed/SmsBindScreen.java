/*
 * Runs a screen that binds the token to an account number over SMS, as a state machine: 0 takes
 * input, 2 waits on the network, 3 shows success, 4 shows a timeout and 5 shows an error.
 * Confirming a valid number starts a chain of asynchronous callbacks. The SMS port reply sends an
 * SMS, the sent notice starts a public-key exchange, the server key yields a session key and a
 * bind request, and a decrypted response installs the final key. Each network callback acts only
 * while this screen is current and in state 2, so results that arrive after a cancel or a failure
 * are dropped. paintContent also counts frames in state 2 and moves to state 4 when the limit set
 * in onLayout passes.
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

public final class SmsBindScreen extends BaseScreen implements CommandListener, TaskListener {
    private TextInputBox input = null;
    private TextLabel qqPrompt = null;
    private TextLabel secureHint = null;
    private TextLabel noticeText = null;
    private TextLabel statusText = null;
    private TextLabel serialPrompt = null;
    private TextLabel failText = null;
    private TextLabel failDetailText = null;
    private TextLabel waitText = null;
    private int state = 0;
    private boolean needsBind = false;
    /**
     * Message shown under the failure heading in state 5; each error callback sets it before
     * switching there.
     */
    private String errorMessage = "";
    /**
     * Account number parsed when the input is accepted; the public-key exchange and bind requests
     * use it, while onSuccess parses the input text again for the port request.
     */
    private long bindQq = 0;
    /**
     * Number of paint frames allowed in state 2 before the timeout. It is computed in onLayout
     * from the host frame interval.
     */
    private int waitLimit = 0;
    /**
     * Frames painted in state 2 since the last server reply; the reply callbacks reset it to 0, so
     * the timeout counts from the latest reply rather than from the start of the attempt.
     */
    private int waitTicks = 0;
    /**
     * Set once the wait runs out. Late callbacks that check it (onSmsPort, onSmsSent,
     * onPublicKey) then do nothing until setState(2) clears it.
     */
    private boolean timedOut = false;

    private TextBox qqTextBox;
    private Rect inputBounds;
    /**
     * The OK command takes label 0 and the CANCEL type, and the cancel command takes label 2 and
     * the OK type. commandAction tells them apart by reference, not by type.
     */
    private Command okCommand = new Command(StringTable.getString((short) 0), Command.CANCEL, 0);
    private Command cancelCommand = new Command(StringTable.getString((short) 2), Command.OK, 1);
    /**
     * Public-key exchange retries in the current attempt; it is reset when the exchange is first
     * sent and when the retry limit is hit.
     */
    private int retryCount = 0;

    public SmsBindScreen(final MainScreen m) {
        super(m);
        setTitle("短信激活");
        input = new TextInputBox(m.canvas, "", 10, 0);
        setState(0);
        inputBounds = input.getBounds();
        serialPrompt = new TextLabel("令牌序列号为");
        qqPrompt = new TextLabel("请输入您要绑定的QQ：");
        secureHint = new TextLabel("请确认本手机为即将绑定QQ的密保手机。如不是，请在电脑登录security.example/sj设置。");
        noticeText = new TextLabel("提醒：激活过程会发送一条短信确认密保手机，并产生少量流量。示例公司不收费，费用由运营商收取，一般为0.1元。");
        statusText = new TextLabel("");
        failText = new TextLabel("激活失败！\n激活超时，请稍后重试\n或电脑登录security.example/lp操作。");
        failDetailText = new TextLabel("激活失败！\n QQ：123456的密保手机不是本手机。请电脑登录security.example/sj设置。");
        waitText = new TextLabel("根据网络状况激活绑定时间略有不同，请稍候");
    }

    /**
     * Entering state 2 resets the tick counter and the timeout flag so a new attempt gets the full
     * wait, and the phone-binding offer of an earlier 102 failure.
     */
    private void setState(final int newState) {
        state = newState;
        switch (state) {
            case (0):
                setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
                break;

            case (2):
                setSoftKeys("", StringTable.getString((short) 2));
                waitTicks = 0;
                timedOut = false;
                needsBind = false;
                break;

            case (3):
                setSoftKeys("", "完成");
                break;

            case (4):
                setSoftKeys("重试", StringTable.getString((short) 1));
                break;

            case (5):
                // In state 5 the left key offers phone binding only after an activation error of
                // type 102; otherwise it offers a retry that goes back to state 0.
                if (needsBind) {
                    setSoftKeys("绑定密保手机", StringTable.getString((short) 1));
                } else {
                    setSoftKeys("重试", StringTable.getString((short) 1));
                }
                break;
        }
    }

    public final void onLayout(final Graphics g, final int x, final int width, final int height) {
        qqPrompt.wrap(width);
        secureHint.wrap(width);
        noticeText.wrap(width);
        statusText.wrap(width);
        serialPrompt.wrap(width);
        failText.wrap(width);
        waitText.wrap(width);
        // Example: with a frame interval of 100 the limit is 18 * 10000 / 100 = 1800 frames.
        // Integer division rounds down.
        waitLimit = 18 * 10000 / ((Panel) this).host.getFrameInterval();
        input.setFocused(true);
        // Restores the input-state soft keys after a relayout, because the other states set their
        // own keys in setState.
        if (state == 0) {
            setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
        }
    }

    public final void onSoftKeyLeft() {
        switch (state) {
            case (0):
                // While the input box has focus, the left key is first handed to the box and the
                // labels reset; the number is only checked on a press when focus is off, as it is
                // after the text box OK command.
                if (input.isFocused()) {
                    input.handleKey(PlatformInfo.getLeftSoftKeyCode());
                    setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
                    return;
                }
                final String qqString = input.getText();
                // Empty or non-numeric input gets an error dialog tagged DIALOG_NOTICE. onSuccess
                // dismisses that tag without doing anything else.
                if (qqString == null || qqString.length() == 0 || !MainScreen.isLongValue(qqString)) {
                    super.main.dialog.showDialog("输入有误，请重新输入！", StringTable.getString((short) 0), "", 2, MainScreen.DIALOG_NOTICE, this, true);
                    return;
                }
                // The text passed isLongValue, and the parsed number is kept for the exchange and
                // bind requests.
                bindQq = Long.parseLong(qqString);
                // The cost confirmation is tagged DIALOG_OPERATION, and onSuccess starts the bind only
                // for this tag.
                super.main.dialog.showDialog("此过程会发送一条短信确认密保手机，费用由运营商收取，一般为0.1元。", StringTable.getString((short) 0), StringTable.getString((short) 2), 2, MainScreen.DIALOG_OPERATION, this, true);
                break;

            case (2):
                break;

            case (3):
                break;

            case (4):
                setState(0);
                break;

            case (5):
                // Opens the phone binding page; the screen stays in state 5.
                if (needsBind) {
                    super.main.openUrl("http://w.security.example/cn/wap/mobilephone");
                } else {
                    setState(0);
                }
                break;
        }
    }

    public final void onSoftKeyRight() {
        switch (state) {
            case (0):
                // With focused, non-empty input the right key goes to the input box and the labels
                // are refreshed; only empty or unfocused input lets the key leave the screen.
                if (input.isFocused() && input.getText().length() > 0) {
                    input.handleKey(PlatformInfo.getRightSoftKeyCode());
                    checkInputAndPrompt();
                    return;
                }
                input.setText("");
                // falls through: clear the input and leave the screen

            case (5):
                ((Panel) this).host.goBack();
                break;

            case (2):
                // Cancelling the wait returns to input; replies still in flight are then ignored
                // by the state checks in the callbacks.
                setState(0);
                break;

            case (3):
                ((Panel) this).host.clearHistory();
                ((Panel) this).host.show(super.main.tokenScreen, true);
                break;

            case (4):
                ((Panel) this).host.goBack();
                break;
        }
    }

    public final void onKeyPressed(final int key) {
        final int keyCode = ((Panel) this).host.getGameAction(key);
        switch (state) {
            case (0):
                if (!input.isFocused()) {
                    // Unfocused input takes focus only on FIRE or a digit key 0 to 9; other keys
                    // are ignored, and the key that gives focus is not passed to the box.
                    if (keyCode != Canvas.FIRE && (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9)) {
                        break;
                    }
                    input.setFocused(true);
                    checkInputAndPrompt();
                } else {
                    input.handleKey(key);
                    // Any key but FIRE, or the 5 key even when it maps to FIRE, may have changed
                    // the text, so the right soft key label is recomputed; a plain FIRE restores
                    // the default labels.
                    if (keyCode != Canvas.FIRE || key == Canvas.KEY_NUM5) {
                        checkInputAndPrompt();
                    } else {
                        setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
                    }
                }
                break;
        }
    }

    public final void paintContent(final Graphics g, int x, int y, final int width, int pageHeight) {
        int cy = 0;
        switch (state) {
            case (0):
                qqPrompt.paint(g, x, y + cy);
                cy += qqPrompt.getTotalHeight() + 11;
                // The input is laid out at the running offset with the shared content width, and
                // its height pushes the hint down, with 11 pixels between rows.
                input.setBounds(x, y + cy, TokenInfo.contentWidth);
                input.paint(true, g);
                cy += input.getBounds().height + 11;
                secureHint.paint(g, x, y + cy);
                break;

            case (2):
                g.setColor(MainScreen.theme.textColor);
                // The wait text sits just above the middle of the page, 10 pixels clear of the bar
                // drawn at the middle.
                waitText.paint(g, x, y + pageHeight / 2 - waitText.getTotalHeight() - 10);
                cy += pageHeight / 2;
                // The indicator takes two thirds of the width and is centred: with width 240 it is
                // 160 wide and starts 40 in.
                final int waitWidth = width * 2 / 3;
                x += (width - waitWidth) / 2;
                pageHeight = 10;
                super.main.drawWaitIndicator(g, x, y + cy, waitWidth, pageHeight);
                // Painting drives the timeout: each frame in state 2 adds one tick, and reaching
                // waitLimit sets timedOut and switches to state 4, which stops the counting.
                if (waitTicks < waitLimit) {
                    waitTicks++;
                } else {
                    waitTicks = 0;
                    timedOut = true;
                    setState(4);
                }
                break;

            case (3):
                // 绑定成功
                statusText.wrap(width);
                statusText.paint(g, x, y + cy);
                break;

            case (4):
                // 激活失败:超时
                failText.paint(g, x, y + cy);
                break;

            case (5):
                // 激活失败
                failDetailText.setText("激活失败!\n" + errorMessage);
                // The detail text is rebuilt and wrapped on every paint, because errorMessage can
                // change between frames.
                failDetailText.wrap(width);
                failDetailText.paint(g, x, y + cy);

                g.setColor(MainScreen.theme.textColor);
                g.setFont(TextRenderer.fontSmall);
                // The current time, adjusted by the token screen's offset, is drawn centred along
                // the bottom of the page in the small font.
                g.drawString(MainScreen.formatTime(System.currentTimeMillis() + super.main.tokenScreen.getTimeOffset()),
                        x + width / 2, y + pageHeight - g.getFont().getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    public final void onResult(final Object id) {
        // Any task result is handled as if the dialog's positive button were pressed.
        onSuccess();
    }

    public final void onSuccess() {
        final int id = super.main.dialog.getDialogId();
        if (id == MainScreen.DIALOG_NOTICE) {
            super.main.dialog.dismiss();
            return;
        }
        if (id == MainScreen.DIALOG_OPERATION) {
            super.main.dialog.dismiss();
            try {
                final long qq = Long.parseLong(input.getText());
                // Entering state 2 before the request starts the timeout count and opens the state
                // checks that the port reply must pass.
                setState(2);
                super.main.client.sendGetSmsPortReq(qq);
            } catch (Exception e) {
            }
        }
    }

    public final void onFailure() {
        final int id = super.main.dialog.getDialogId();
        // Only the cost confirmation is dismissed here; a notice dialog is left to onSuccess.
        if (id == MainScreen.DIALOG_OPERATION) {
            super.main.dialog.dismiss();
        }
    }

    public final void onSmsPort(final String port) {
        waitTicks = 0;
        if (timedOut) {
            return;
        }
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        // The SMS goes to the port returned by the server and carries the typed account text.
        super.main.sendSms(port, input.getText());
    }

    public final void onActivateError(final int type, final String message) {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        needsBind = false;
        // Type 102 marks the case where the left key in state 5 offers phone binding instead of a
        // retry.
        if (102 == type) {
            needsBind = true;
        }
        errorMessage = message;
        setState(5);
    }

    public final void onSmsSent() {
        waitTicks = 0;
        if (timedOut) {
            return;
        }
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        try {
            // The 10-second pause runs on the calling thread before the key exchange; keys are
            // created fresh for this attempt, and the retry counter restarts.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        super.main.secretScreen.initKeys();
        super.main.client.sendExchangePublicKeyReq(bindQq, (short) 0x02, super.main.secretScreen.generateKeyString().getBytes(), super.main.serial);
        retryCount = 0;
    }

    public final void onSmsSendFailed() {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        errorMessage = "短信发送失败";
        setState(5);
    }

    public final void onExchangePublicKeyFailed(final int type, final String text) {
        if (type == 1) {
            waitTicks = 0;
            if (state != 2) {
                return;
            }
            if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
                return;
            }
            // Up to 19 retries: failures with the counter at 0 through 18 retry after 10 seconds,
            // and the 20th failure in a row goes to state 5 with the server text.
            if (retryCount > 18) {
                retryCount = 0;
                errorMessage = text;
                setState(5);
                return;
            }

            retryCount++;
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
            super.main.client.sendExchangePublicKeyReq(bindQq, (short) 0x02, super.main.secretScreen.generateKeyString().getBytes(), super.main.serial);
        } else {
            //激活失败处理
            if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
                return;
            }
            new StringBuffer("SmsActivationDH交换失败").append(text).toString();
            errorMessage = text;
            setState(5);
        }
    }

    public final void onPublicKey(final String publicKey) {
        waitTicks = 0;
        if (timedOut) {
            return;
        }
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        // The session key is derived from the server's public key; the bind request carries the
        // token code made from it.
        super.main.secretScreen.setServerPublicKey(publicKey);
        super.main.secretScreen.clearCode();
        super.main.secretScreen.deriveSessionKey();
        super.main.tokenScreen.setKey(super.main.secretScreen.sessionCode);
        // tick makes the token screen compute its code from the new key, and that digit string
        // goes into the bind request.
        super.main.tokenScreen.tick();
        super.main.client.sendDoBindReq(bindQq, super.main.serial, (byte) 0x06, super.main.tokenScreen.getDigitString());
    }

    public final void showSuccess(final String message) {
        // The session is cleared, so the next login lists the new account, even when the state check
        // below drops the success.
        final Account account = Account.getInstance();
        account.clearSession();
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        statusText.setText(message);
        // Key material is saved only after the checks pass, so a dropped success stores nothing
        // here.
        super.main.secretScreen.save();
        setState(3);
    }

    public final void onBindFail(final String message) {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        // The derived code is cleared and that cleared state saved, so a failed bind does not keep
        // the key from this attempt.
        super.main.secretScreen.clearCode();
        super.main.secretScreen.save();
        errorMessage = message;
        setState(5);
    }

    public final void onNetworkError() {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        errorMessage = "联网失败，请稍后重试，或电脑登录security.example/lp操作。";
        setState(5);
    }

    public final void onBindPending() {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        // A pending bind moves on to requesting the token seed for the same account and serial.
        super.main.client.sendGetTokenSeedReq(bindQq, super.main.serial);
    }

    public final void onBindError(final String message) {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        super.main.secretScreen.clearCode();
        super.main.secretScreen.save();
        errorMessage = message;
        setState(5);
    }

    public final void onDecryptResponse(final byte[] data, final String seed) {
        if (!(((Panel) this).host.getCurrent() instanceof SmsBindScreen) || state != 2) {
            return;
        }
        // The response is decrypted with the shared key from the exchange.
        byte[] key = super.main.secretScreen.getShareKeyBytes();
        final Cipher cipher = new Cipher();
        final byte[] tmp = cipher.decrypt(data, key);
        // The plaintext must hold at least 172 bytes: a 32-byte digest, a 4-byte timestamp at 32,
        // an 8-byte serial at 36 and a 128-byte signature at 44.
        if (tmp == null || tmp.length < 0x2c + 0x80) {
            errorMessage = "解密失败";
            setState(5);
            return;
        }

        final ActivationPacket respane = new ActivationPacket();
        System.arraycopy(tmp, 0, respane.digest, 0, 0x20);
        respane.timestamp = ByteUtil.readUInt32(tmp, 0x20);
        // bytes 36..43: big-endian serial number
        respane.serial = (long) (tmp[36] & 0xFF) << 56 | (long) (tmp[37] & 0xFF) << 48 | (long) (tmp[38] & 0xFF) << 40
                | (long) (tmp[39] & 0xFF) << 32 | (long) (tmp[40] & 0xFF) << 24 | (long) (tmp[41] & 0xFF) << 16
                | (long) (tmp[42] & 0xFF) << 8 | (long) (tmp[43] & 0xFF);
        System.arraycopy(tmp, 0x2c, respane.signature, 0, 0x80);
        // The timestamp is in seconds and is scaled by 1000 before comparing.
        final long nowMillis = (System.currentTimeMillis() + super.main.tokenScreen.getTimeOffset());
        // The response is accepted only within 10 minutes of the adjusted clock and for this
        // device's serial: a timestamp of 1000 s against a clock of 1,000,700,000 ms differs by
        // 700,000 ms and is refused.
        if (Math.abs(respane.timestamp * 1000L - nowMillis) >= 10 * 60 * 1000 || respane.serial != super.main.serial) {
            errorMessage = "绑定失败";
            setState(5);
            return;
        }
        super.main.secretScreen.clearCode();
        // The 32-byte digest replaces the exchanged session code and becomes the token key.
        super.main.secretScreen.sessionCode = respane.digest;

        super.main.tokenScreen.setKey(super.main.secretScreen.sessionCode);
        // the code shown is made again from the new key, not left from the exchanged one
        super.main.tokenScreen.tick();
        super.main.secretScreen.save();
        // The seed text is shown as the success message.
        statusText.setText(seed);

        setState(3);
    }

    public final void restart() {
        setState(0);
        ((Panel) this).host.show(this, true);
    }

    public final void onPointerPressed(int x, int y) {
        if (leftSoftKeyArea.contains(x, y)) {
            // On touch devices, a soft key press while a dialog shows goes to the dialog handlers
            // instead of the screen's own soft key logic.
            if (NetworkUtil.isDialogShown()) {
                onSuccess();
            } else {
                onSoftKeyLeft();
            }
        } else if (rightSoftKeyArea.contains(x, y)) {
            if (NetworkUtil.isDialogShown()) {
                onFailure();
            } else {
                onSoftKeyRight();
            }
        } else {
            showInputBox(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
    }

    public final void onKeyReleased(int key) {
    }

    public final void showInputBox(int x, int y) {
        // A touch inside the input area opens a numeric system text box, limited to 10 characters
        // and prefilled with the current text; commandAction handles its commands.
        if (inputBounds.contains(x, y)) {
            qqTextBox = new TextBox("请输入您要绑定的QQ", input.getText(), 10, TextField.NUMERIC);
            ((Displayable) qqTextBox).addCommand(cancelCommand);
            ((Displayable) qqTextBox).addCommand(okCommand);
            ((Displayable) qqTextBox).setCommandListener(this);
            super.main.canvas.show(qqTextBox, true);
        }
    }

    public final void commandAction(final Command c, final Displayable d) {

        if (c == okCommand) {
            // OK copies the text back and drops focus, so the next left key press checks the
            // number instead of going to the box.
            input.setText(qqTextBox.getString());
            super.main.canvas.goBack();
            input.setFocused(false);
            setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
        }
        if (c == cancelCommand) {
            super.main.canvas.goBack();
        }
    }

    private void checkInputAndPrompt() {
        // The right label depends on whether there is text, because with text the right key goes
        // to the box instead of leaving.
        if (input.getText().length() > 0) {
            setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 7));
        } else {
            setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
        }
    }

}
