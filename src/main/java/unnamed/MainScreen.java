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
	public static int lineHeight = TextRenderer.fontSmall.getHeight() + 6;
	public static int scrollBarWidth = 5;
	// Dialog ids: a screen checks helperWrapper.getDialogId() against the id it opened.
	public static final int ITEM_HEIGHT = NetworkUtil.nextId();
	public static final int ROW_HEIGHT = NetworkUtil.nextId();
	public static final int SELECT_ITEMS = NetworkUtil.nextId();
	public static final int TEXT_PADDING = NetworkUtil.nextId();
	public static final int BORDER_SIZE = NetworkUtil.nextId();

	private MIDlet midlet;
	public AppCanvas canvas;
	public MessageDialog helperWrapper;
	public TokenClient soundPlayer;
	public SecretScreen keyHandler;
	/** The token serial sent in the token server's requests. */
	public long serial;
	/** Width of the content area, used for input fields. */
	public int timeWidth;

	public TimeSettings helper;
	public DateTimeScreen settingsScreen;
	public TimeCalibrateScreen progressScreen;
	public TimeSyncMenu infoScreen;
	public StartupPasswordScreen viewScreen;
	public PasswordSetupScreen logScreen;
	public PasswordSetupScreen bindScreen;
	public BindPhoneScreen listScreen;
	public HelpScreen menu;
	public SecurityListScreen timerScreen;
	public ChangePasswordForm networkScreen;
	public ItemListScreen startScreen;
	public BindCodeScreen gridScreen;
	public AccountListScreen trackerScreen;
	public UnbindScreen statusScreen;
	public SerialScreen loginScreen;
	public ActivationChoiceScreen dialogScreen;
	public SmsBindScreen smsScreen;
	public TimeSyncScreen syncScreen;

	public MainScreen(MIDlet midlet) {
		this.midlet = midlet;
		canvas = new AppCanvas(midlet);
		timeWidth = TokenInfo.contentWidth;
		helperWrapper = new MessageDialog(this);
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
		keyHandler = new SecretScreen(midlet, this);
		soundPlayer = new TokenClient(this);
		soundPlayer.setTransport(new Transport(this));
		Account.getInstance().setAppContext(this);
		AccountManager.getInstance().setListener(this);
		progressScreen = new TimeCalibrateScreen(this);
		infoScreen = new TimeSyncMenu(this);
		viewScreen = new StartupPasswordScreen(this);
		logScreen = new PasswordSetupScreen(this);
		bindScreen = logScreen;
		listScreen = new BindPhoneScreen(this);
		menu = new HelpScreen(this);
		timerScreen = new SecurityListScreen(this);
		networkScreen = new ChangePasswordForm(this);
		startScreen = new ItemListScreen(this);
		gridScreen = new BindCodeScreen(this);
		trackerScreen = new AccountListScreen(this);
		statusScreen = new UnbindScreen(this);
		loginScreen = new SerialScreen(this);
		smsScreen = new SmsBindScreen(this);
		syncScreen = new TimeSyncScreen(this);
		dialogScreen = new ActivationChoiceScreen(this);
		canvas.show(new SplashScreen(this), false);
	}

	/**
	 * Draws the soft-key bar along the bottom of bounds: left label at the left, right at the right.
	 */
	public static void drawTitleBar(Rect bounds, String left, String right, Graphics g) {
		int top = bounds.y + bounds.height - lineHeight;
		DrawUtil.drawGradient(bounds.x, top, bounds.width, lineHeight, Colors.gradientTop, Colors.gradientBottom, 1,
				false, g);
		g.setColor(Colors.lineColor);
		g.drawLine(bounds.x, top, bounds.x + bounds.width, top);
		g.setColor(Colors.titleTextColor);
		g.setFont(TextRenderer.fontSmall);
		int textY = top + (lineHeight - TextRenderer.fontSmall.getHeight()) / 2;
		g.drawString(left, bounds.x + 4, textY, Graphics.TOP | Graphics.LEFT);
		g.drawString(right, bounds.x + bounds.width - 4, textY, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * "yyyy-MM-dd HH:mm" of a time in milliseconds, in the token's time zone (GMT+8, as the token
	 * screen shows it).
	 */
	public static String formatTime(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		calendar.setTime(new Date(millis));
		return new StringBuffer(TextLabel.formatDate(calendar)).append(' ').append(TextLabel.formatTime(calendar))
				.toString();
	}

	/**
	 * Whether text is a decimal number that fits a long.
	 */
	public static boolean isLongValue(String text) {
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
		return formatTime(System.currentTimeMillis() + helper.getTimeOffset());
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
		int pos = steps <= 0 ? 0 : (canvas.getCounter() * 4) % (2 * steps);
		if (pos > steps) {
			pos = 2 * steps - pos;
		}
		g.setColor(Colors.waitStep);
		g.fillRect(x + pos, y, block, height);
	}

	public final void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends text by SMS to port; the result comes back through onSendResult.
	 */
	public final void logEvent(String port, String text) {
		new SmsSender(this).startSending(port, text, 0);
	}

	/** The bind-another-account screen waits when it is showing; otherwise SMS activation does. */
	private boolean bindingAccount() {
		return canvas.getCurrent() == listScreen;
	}

	public final void onSendResult(int status, int code) {
		if (bindingAccount()) {
			if (status == 2) {
				listScreen.onSmsSent();
			} else {
				listScreen.onSmsSendFailed();
			}
		} else if (status == 2) {
			smsScreen.sendActivation();
		} else {
			smsScreen.onSmsSendFailed();
		}
	}

	/**
	 * A request that failed after all its retries.
	 */
	public final void onNetworkError() {
		if (bindingAccount()) {
			listScreen.onNetworkError();
		} else if (canvas.getCurrent() == statusScreen) {
			statusScreen.onUnbindFailed("联网失败，请稍后重试。");
		} else {
			smsScreen.onNetworkError();
		}
	}

	public final void onServerTime(int serverTime) {
		progressScreen.applyServerTime(serverTime);
	}

	public final void onSmsPort(String port) {
		if (bindingAccount()) {
			listScreen.onSmsContentReceived(port);
		} else {
			smsScreen.onCodeReceived(port);
		}
	}

	public final void onSmsPortFailed(int result, String message) {
		if (bindingAccount()) {
			listScreen.onBindSmsFailed(result, message);
		} else {
			smsScreen.onActivateError(result, message);
		}
	}

	public final void onPublicKey(String publicKey) {
		if (bindingAccount()) {
			listScreen.onSerialNumberReceived(publicKey);
		} else {
			smsScreen.onVerifyCode(publicKey);
		}
	}

	public final void onExchangePublicKeyFailed(int result, String message) {
		if (bindingAccount()) {
			listScreen.onSerialNumberFailed(message);
		} else {
			smsScreen.onSmsReply(result, message);
		}
	}

	public final void onBindSuccess(String message) {
		if (bindingAccount()) {
			listScreen.onTokenBound(message);
		} else {
			smsScreen.showSuccess(message);
		}
	}

	public final void onBindPending() {
		smsScreen.resendCode();
	}

	public final void onBindFailed(String message) {
		if (bindingAccount()) {
			listScreen.onTokenBindFailed(message);
		} else {
			smsScreen.onBindFail(message);
		}
	}

	public final void onSeed(byte[] seed, String message) {
		smsScreen.onDecryptResponse(seed, message);
	}

	public final void onSeedFailed(String message) {
		smsScreen.onBindError(message);
	}

	public final void onBindUinSuccess(String message) {
		listScreen.onBindSucceeded(message);
	}

	public final void onBindUinFailed(int result, String message) {
		listScreen.onBindQueryFailed(result, message);
	}

	public final void onUnbindSuccess() {
		statusScreen.onUnbindSuccess();
	}

	public final void onUnbindFailed(String message) {
		statusScreen.onUnbindFailed(message);
	}

	public final void onReset() {
		listScreen.onReset();
	}
}
