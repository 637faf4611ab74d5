package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The application context: builds the canvas and every screen, hands each its parts, and routes
 * the token server's answers (Listener) and the SMS result (Flow) to the screen that waits for them.
 */
public final class MainScreen implements Listener, Flow {
	public static Colors theme = new Colors();
	/**
	 * The bar height is the small font plus 6 px, so a 12 px font gives 18.
	 */
	public static int softKeyBarHeight = TextRenderer.fontSmall.getHeight() + 6;
	public static int scrollBarWidth = 5;
	// Dialog ids: a screen checks dialog.getDialogId() against the id it opened.
	public static final int DIALOG_NOTICE = NetworkUtil.nextId();
	public static final int DIALOG_OPERATION = NetworkUtil.nextId();
	public static final int DIALOG_ITEM_LIST = NetworkUtil.nextId();
	public static final int DIALOG_PASSWORD_CHANGE = NetworkUtil.nextId();
	public static final int DIALOG_UPDATE = NetworkUtil.nextId();

	private MIDlet midlet;
	public AppCanvas canvas;
	public MessageDialog dialog;
	public TokenClient client;
	public SecretScreen secretScreen;
	/** The token serial sent in the token server's requests. */
	public long serial;

	public TimeSettings tokenScreen;
	public DateTimeScreen dateTimeScreen;
	public TimeCalibrateScreen timeCalibrateScreen;
	public TimeSyncMenu timeSyncMenu;
	public StartupPasswordScreen startupPasswordScreen;
	public PasswordSetupScreen passwordSetupScreen;
	public BindPhoneScreen bindPhoneScreen;
	public HelpScreen helpScreen;
	public SecurityListScreen securityListScreen;
	public ChangePasswordForm changePasswordForm;
	public ItemListScreen itemListScreen;
	public BindCodeScreen bindCodeScreen;
	public AccountListScreen accountListScreen;
	public UnbindScreen unbindScreen;
	public SerialScreen serialScreen;
	public ActivationChoiceScreen activationChoiceScreen;
	public SmsBindScreen smsBindScreen;
	public TimeSyncScreen timeSyncScreen;

	public MainScreen(MIDlet midlet) {
		this.midlet = midlet;
		canvas = new AppCanvas(midlet);
		// The dialog reads canvas in its constructor, so canvas must be built first.
		dialog = new MessageDialog(this);
		TextInputBox.setPalette(Colors.borderColor, Colors.backgroundColor, Colors.textColor, Colors.shadowColor,
				Colors.selectedBg, Colors.focusColor, Colors.shadowColor, Colors.dividerBottom);
		TextInputBox.setTheme(Colors.textColor, Colors.selectedText, Colors.fillColor, Colors.borderColor,
				Colors.panelMid, Colors.panelDark, Colors.fillColor, Colors.shadowColor, Colors.textColor,
				Colors.panelMid, Colors.selectedText);
	}

	/**
	 * Builds every screen once the settings store is open, then starts with the splash.
	 */
	public final void initScreens() {
		secretScreen = new SecretScreen(midlet, this);
		client = new TokenClient(this);
		client.setTransport(new Transport(this));
		Account.getInstance().setAppContext(this);
		AccountManager.getInstance().setMain(this);
		timeCalibrateScreen = new TimeCalibrateScreen(this);
		timeSyncMenu = new TimeSyncMenu(this);
		startupPasswordScreen = new StartupPasswordScreen(this);
		passwordSetupScreen = new PasswordSetupScreen(this);
		bindPhoneScreen = new BindPhoneScreen(this);
		helpScreen = new HelpScreen(this);
		securityListScreen = new SecurityListScreen(this);
		changePasswordForm = new ChangePasswordForm(this);
		itemListScreen = new ItemListScreen(this);
		bindCodeScreen = new BindCodeScreen(this);
		accountListScreen = new AccountListScreen(this);
		unbindScreen = new UnbindScreen(this);
		serialScreen = new SerialScreen(this);
		smsBindScreen = new SmsBindScreen(this);
		timeSyncScreen = new TimeSyncScreen(this);
		activationChoiceScreen = new ActivationChoiceScreen(this);
		// The splash is shown last, once the screens above exist.
		canvas.show(new SplashScreen(this), false);
	}

	/**
	 * Draws the soft-key bar along the bottom of bounds: left label at the left, right at the right.
	 */
	public static void drawSoftKeyBar(Rect bounds, String left, String right, Graphics g) {
		// With bounds 320 high and an 18 px bar, the bar starts at 302, and a 12 px font is drawn
		// 3 px below that.
		int top = bounds.y + bounds.height - softKeyBarHeight;
		DrawUtil.drawGradient(bounds.x, top, bounds.width, softKeyBarHeight, Colors.gradientTop, Colors.gradientBottom, 1,
				false, g);
		g.setColor(Colors.lineColor);
		g.drawLine(bounds.x, top, bounds.x + bounds.width, top);
		g.setColor(Colors.titleTextColor);
		g.setFont(TextRenderer.fontSmall);
		int textY = top + (softKeyBarHeight - TextRenderer.fontSmall.getHeight()) / 2;
		g.drawString(left, bounds.x + 4, textY, Graphics.TOP | Graphics.LEFT);
		g.drawString(right, bounds.x + bounds.width - 4, textY, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * "yyyy-MM-dd HH:mm" of a time in milliseconds, in the token's time zone (GMT+8, as the token
	 * screen shows it).
	 */
	public static String formatTime(long millis) {
		// The zone is fixed at GMT+8 whatever the device's own zone is.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		calendar.setTime(new Date(millis));
		return new StringBuffer(TextLabel.formatDate(calendar)).append(' ').append(TextLabel.formatTime(calendar))
				.toString();
	}

	/**
	 * Whether text is a decimal number that fits a long.
	 */
	public static boolean isLongValue(String text) {
		// Null, empty text, spaces or a value beyond the long range give false.
		try {
			Long.parseLong(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The token's time, with the calibration offset.
	 */
	public final String getTimestamp() {
		// tokenScreen must be set before this runs.
		return formatTime(System.currentTimeMillis() + tokenScreen.getTimeOffset());
	}

	public final void drawScrollBar(int index, int count, int x, int y, int height, Graphics g) {
		SecretScreen.drawScrollbar(index, count, x, y, height, g);
	}

	/**
	 * A framed bar with a block that moves one step each tick.
	 */
	public final void drawWaitIndicator(Graphics g, int x, int y, int width, int height) {
		DrawUtil.drawFrame(g, x, y, width, height);
		int block = width / 5;
		int steps = width - block;
		// The block moves 4 px a tick and bounces. Width 100 gives block 20 and steps 80; counter
		// 25 gives 100 mod 160 = 100, reflected to 60.
		int pos = steps <= 0 ? 0 : (canvas.getCounter() * 4) % (2 * steps);
		if (pos > steps) {
			pos = 2 * steps - pos;
		}
		g.setColor(Colors.waitStep);
		g.fillRect(x + pos, y, block, height);
	}

	public final void openUrl(String url) {
		try {
			// Failures are only printed; the caller is not told.
			midlet.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends text by SMS to port; the result comes back through onSendResult.
	 */
	public final void sendSms(String port, String text) {
		// A new sender is made per message, and the code 0 comes back in onSendResult.
		new SmsSender(this).startSending(port, text, 0);
	}

	/** The bind-another-account screen waits when it is showing; otherwise SMS activation does. */
	private boolean bindingAccount() {
		// Routing goes by the screen showing when the answer arrives. If the user has left the
		// bind screen, the answer goes to smsBindScreen.
		return canvas.getCurrent() == bindPhoneScreen;
	}

	public final void onSendResult(int status, int code) {
		// Any status but 2 counts as a failure.
		if (bindingAccount()) {
			if (status == 2) {
				bindPhoneScreen.onSmsSent();
			} else {
				bindPhoneScreen.onSmsSendFailed();
			}
		} else if (status == 2) {
			smsBindScreen.onSmsSent();
		} else {
			smsBindScreen.onSmsSendFailed();
		}
	}

	/**
	 * A request that failed after all its retries.
	 */
	public final void onNetworkError() {
		// The unbind screen gets a fixed message here, not one from the caller.
		if (bindingAccount()) {
			bindPhoneScreen.onNetworkError();
		} else if (canvas.getCurrent() == unbindScreen) {
			unbindScreen.onUnbindFailed("联网失败，请稍后重试。");
		} else {
			smsBindScreen.onNetworkError();
		}
	}

	public final void onServerTime(int serverTime) {
		// Goes to the calibrate screen whatever screen is showing.
		timeCalibrateScreen.applyServerTime(serverTime);
	}

	public final void onSmsPort(String port) {
		if (bindingAccount()) {
			bindPhoneScreen.onSmsPort(port);
		} else {
			smsBindScreen.onSmsPort(port);
		}
	}

	public final void onSmsPortFailed(int result, String message) {
		if (bindingAccount()) {
			bindPhoneScreen.onBindSmsFailed(result, message);
		} else {
			smsBindScreen.onActivateError(result, message);
		}
	}

	public final void onPublicKey(String publicKey) {
		if (bindingAccount()) {
			bindPhoneScreen.onPublicKey(publicKey);
		} else {
			smsBindScreen.onPublicKey(publicKey);
		}
	}

	public final void onExchangePublicKeyFailed(int result, String message) {
		if (bindingAccount()) {
			// The bind screen is given only the message; result is dropped.
			bindPhoneScreen.onExchangePublicKeyFailed(message);
		} else {
			smsBindScreen.onExchangePublicKeyFailed(result, message);
		}
	}

	public final void onBindSuccess(String message) {
		if (bindingAccount()) {
			bindPhoneScreen.onTokenBound(message);
		} else {
			smsBindScreen.showSuccess(message);
		}
	}

	public final void onBindPending() {
		// This answer, and the seed and bind-uin answers below, go to one fixed screen whatever is
		// showing.
		smsBindScreen.onBindPending();
	}

	public final void onBindFailed(String message) {
		if (bindingAccount()) {
			bindPhoneScreen.onTokenBindFailed(message);
		} else {
			smsBindScreen.onBindFail(message);
		}
	}

	public final void onSeed(byte[] seed, String message) {
		smsBindScreen.onDecryptResponse(seed, message);
	}

	public final void onSeedFailed(String message) {
		smsBindScreen.onBindError(message);
	}

	public final void onBindUinSuccess(String message) {
		bindPhoneScreen.onBindSucceeded(message);
	}

	public final void onBindUinFailed(int result, String message) {
		bindPhoneScreen.onBindQueryFailed(result, message);
	}

	public final void onUnbindSuccess() {
		unbindScreen.onUnbindSuccess();
	}

	public final void onUnbindFailed(String message) {
		unbindScreen.onUnbindFailed(message);
	}

	public final void onReset() {
		bindPhoneScreen.onReset();
	}
}
