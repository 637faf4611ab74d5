package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.tencent.token.PlatformInfo;

/**
 * The one message dialog (MainScreen.dialog), drawn over the current screen. While it shows,
 * the canvas hands it the keys: the left soft key (or FIRE) calls the listener's onSuccess, the
 * right soft key its onFailure. A soft key without a label does nothing. Listeners tell dialogs
 * apart by getDialogId() and close them with dismiss().
 */
public final class MessageDialog {
	/** Type of a dialog that shows a wait indicator under its text. */
	public static final int TYPE_WAIT = 4;
	private AppCanvas canvas;
	private MainScreen main;
	private boolean shown = false;
	private boolean modal = false;
	/**
	 * There is an 8 px margin on each side, and the text is wrapped 6 px inside the frame on each
	 * side.
	 */
	private static final int WIDTH = TokenInfo.width - 16;
	private static final Rect SCREEN = new Rect(0, 0, TokenInfo.width, TokenInfo.height);
	private TextLabel label = new TextLabel("");
	private String leftLabel = "";
	private String rightLabel = "";
	private int type;
	private int dialogId = 0;
	private TaskListener listener;

	public MessageDialog(MainScreen main) {
		this.main = main;
		this.canvas = main.canvas;
		// Needs main.canvas built first. Registers this one dialog with the canvas and
		// NetworkUtil.
		canvas.setDialog(this);
		NetworkUtil.dialog = this;
	}

	/**
	 * Shows text with the two soft-key labels; a modal dialog takes the keys from the screen.
	 */
	public final void showDialog(String text, String left, String right, int type, int id,
			TaskListener listener, boolean modal) {
		// A new dialog replaces the one showing, listener included.
		label.setText(text);
		label.wrap(WIDTH - 12);
		this.leftLabel = left;
		this.rightLabel = right;
		this.type = type;
		this.dialogId = id;
		this.listener = listener;
		this.modal = modal;
		this.shown = true;
	}

	/**
	 * The id of the dialog showing, or 0 when none is.
	 */
	public final int getDialogId() {
		// An id of 0 cannot be told apart from no dialog.
		return shown ? dialogId : 0;
	}

	public final void dismiss() {
		shown = false;
		dialogId = 0;
	}

	public final boolean isShown() {
		// A non-modal dialog that is showing reports false.
		return shown && modal;
	}

	final void onKey(int keyCode) {
		TaskListener l = listener;
		if (keyCode == PlatformInfo.getLeftSoftKeyCode()
				|| (canvas.getGameAction(keyCode) == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)) {
			if (leftLabel.length() > 0 && l != null) {
				l.onSuccess();
			}
		} else if (keyCode == PlatformInfo.getRightSoftKeyCode()) {
			if (rightLabel.length() > 0 && l != null) {
				l.onFailure();
			}
		}
	}

	final void paint(Graphics g) {
		// The height adds 12 px of padding, plus 18 for the wait bar, and the dialog is centred
		// above the soft-key bar. Screen 320, bar 18 and dialog 60 give y 121.
		int height = label.getTotalHeight() + 12 + (type == TYPE_WAIT ? 18 : 0);
		int x = 8;
		int y = (TokenInfo.height - MainScreen.softKeyBarHeight - height) / 2;
		DrawUtil.drawEdgedRect(x, y, WIDTH, height, Colors.borderColor, Colors.fillColor, g);
		label.paint(g, x + 6, y + 6);
		if (type == TYPE_WAIT) {
			// The bar is two thirds wide, centred, 10 px high, with its bottom 8 px above the
			// frame's.
			main.drawWaitIndicator(g, x + WIDTH / 6, y + height - 18, WIDTH * 2 / 3, 10);
		}
		MainScreen.drawSoftKeyBar(SCREEN, leftLabel, rightLabel, g);
	}
}
