package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One layer shown by the AppCanvas: a full screen or a pop-up such as the symbol picker.
 */
public class Panel {
	public AppCanvas host;
	public Rect bounds;
	/**
	 * While set, the refresh timer repaints the panel every getRepaintInterval() ticks.
	 */
	private boolean repaintByTimer = false;
	/**
	 * Private with no setter, so it is always 1: a timer-driven panel repaints on every tick.
	 */
	private int repaintInterval = 1;

	public Panel(AppCanvas host) {
		this.host = host;
		// Starts full screen, with the metrics TokenInfo holds at the moment the panel is made.
		this.bounds = new Rect(0, 0, TokenInfo.width, TokenInfo.height);
	}

	public final void setRepaintByTimer(boolean repaintByTimer) {
		this.repaintByTimer = repaintByTimer;
	}

	public final boolean isRepaintByTimer() {
		return repaintByTimer;
	}

	public final int getRepaintInterval() {
		return repaintInterval;
	}

	public final Rect getBounds() {
		return bounds;
	}

	/**
	 * Called by the canvas each time the panel becomes the current one.
	 */
	public void onShow() {
	}

	/**
	 * The default paints nothing.
	 */
	protected void paintContent(Graphics g) {
	}

	public void onKey(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	/**
	 * type is AppCanvas.POINTER_PRESSED, POINTER_RELEASED, POINTER_DRAGGED or POINTER_HELD.
	 */
	public void onPointer(int type, int x, int y) {
	}

	public void onResize() {
	}
}
