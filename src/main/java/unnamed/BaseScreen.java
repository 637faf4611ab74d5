package unnamed;

import javax.microedition.lcdui.Graphics;

import com.tencent.token.PlatformInfo;

/**
 * A full screen: title bar, content area and soft-key bar. The canvas lays a screen out once each
 * time it is shown, then paints it on every tick; soft keys, keys and pointer events come to the
 * callbacks below.
 */
public abstract class BaseScreen extends Panel {
	/** Left and top margin of the content area, below the 24-pixel title bar. */
	public static final int MARGIN = 5;
	public static final int TITLE_HEIGHT = 24;
	protected MainScreen main;
	private String title = "";
	private String leftLabel = "";
	private String rightLabel = "";
	private boolean softKeysEnabled = true;
	private boolean needsLayout = true;
	public Rect leftSoftKeyArea;
	public Rect rightSoftKeyArea;

	public BaseScreen(MainScreen main) {
		super(main.canvas);
		this.main = main;
		setRepaintByTimer(true);
		int barTop = bounds.height - MainScreen.softKeyBarHeight;
		leftSoftKeyArea = new Rect(0, barTop, bounds.width / 2, MainScreen.softKeyBarHeight);
		rightSoftKeyArea = new Rect(bounds.width / 2, barTop, bounds.width - bounds.width / 2, MainScreen.softKeyBarHeight);
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setSoftKeys(String left, String right) {
		this.leftLabel = left;
		this.rightLabel = right;
	}

	/**
	 * While disabled, the soft keys are neither drawn nor answered.
	 */
	public final void setSoftKeysEnabled(boolean enabled) {
		this.softKeysEnabled = enabled;
	}

	/**
	 * The canvas lays the screen out again on its next paint.
	 */
	final void requestLayout() {
		needsLayout = true;
	}

	public final int getContentWidth() {
		return bounds.width - 2 * MARGIN;
	}

	public final int getContentHeight() {
		return bounds.height - TITLE_HEIGHT - MainScreen.softKeyBarHeight - 2 * MARGIN;
	}

	protected final void paintContent(Graphics g) {
		if (needsLayout) {
			needsLayout = false;
			onLayout(g, MARGIN, getContentWidth(), getContentHeight());
		}
		g.setColor(Colors.backgroundColor);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		SecretScreen.drawTitle(title, g, 0);
		g.setFont(TextRenderer.fontSmall);
		paintContent(g, MARGIN, TITLE_HEIGHT + MARGIN, getContentWidth(), getContentHeight());
		if (softKeysEnabled) {
			MainScreen.drawSoftKeyBar(bounds, leftLabel, rightLabel, g);
		}
	}

	public void onKey(int keyCode) {
		if (keyCode == PlatformInfo.getLeftSoftKeyCode()) {
			if (softKeysEnabled) {
				onSoftKeyLeft();
			}
		} else if (keyCode == PlatformInfo.getRightSoftKeyCode()) {
			if (softKeysEnabled) {
				onSoftKeyRight();
			}
		} else {
			onKeyPressed(keyCode);
		}
	}

	public final void onPointer(int type, int x, int y) {
		switch (type) {
		case AppCanvas.POINTER_PRESSED:
			onPointerPressed(x, y);
			break;
		case AppCanvas.POINTER_RELEASED:
			onPointerReleased(x, y);
			break;
		case AppCanvas.POINTER_DRAGGED:
			onPointerDragged(x, y);
			break;
		default:
			break;
		}
	}

	/**
	 * Called on the first paint after the screen is shown, with the content's left edge and size.
	 */
	public void onLayout(Graphics g, int x, int width, int height) {
	}

	public abstract void paintContent(Graphics g, int x, int y, int width, int height);

	public void onSoftKeyLeft() {
	}

	public void onSoftKeyRight() {
	}

	public void onKeyPressed(int keyCode) {
	}

	/**
	 * A tap on a soft-key area acts as that soft key, answering the dialog while one shows.
	 */
	public void onPointerPressed(int x, int y) {
		if (leftSoftKeyArea.contains(x, y)) {
			host.keyPressed(PlatformInfo.getLeftSoftKeyCode());
		} else if (rightSoftKeyArea.contains(x, y)) {
			host.keyPressed(PlatformInfo.getRightSoftKeyCode());
		}
	}

	public void onPointerReleased(int x, int y) {
	}

	public void onPointerDragged(int x, int y) {
	}
}
