package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one Canvas of the MIDlet. It keeps the history of shown panels, paints the current one (and
 * the dialog over it), hands it keys and pointer events, and drives the refresh timer (PollTask).
 */
public final class AppCanvas extends Canvas {
	public static final int POINTER_PRESSED = 0;
	public static final int POINTER_RELEASED = 1;
	public static final int POINTER_DRAGGED = 2;
	/** A pointer held down for FRAME_INTERVAL ticks. */
	public static final int POINTER_HELD = 6;
	private static final int FRAME_INTERVAL = 100;

	private MIDlet midlet;
	private Display display;
	private Vector history = new Vector();
	private Panel panel;
	/** The panel a pop-up (a panel that is not a BaseScreen) was opened over. */
	private Panel below;
	private Displayable nativeScreen;
	private MessageDialog dialog;
	private Timer timer = new Timer();
	private int counter = 0;
	private int holdTime = 0;
	private boolean pressed = false;
	private boolean dragging = false;
	private boolean dirty = false;
	private int pointerX;
	private int pointerY;

	public AppCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		this.display = Display.getDisplay(midlet);
		TokenInfo.width = getWidth();
		TokenInfo.height = getHeight();
		TokenInfo.contentWidth = TokenInfo.width - 2 * BaseScreen.MARGIN;
		timer.schedule(new PollTask(this), FRAME_INTERVAL, FRAME_INTERVAL);
	}

	final void setDialog(MessageDialog dialog) {
		this.dialog = dialog;
	}

	public final MIDlet getMidlet() {
		return midlet;
	}

	public final int getCounter() {
		return counter;
	}

	/**
	 * Milliseconds between two ticks of the refresh timer.
	 */
	public final int getFrameInterval() {
		return FRAME_INTERVAL;
	}

	/**
	 * Makes the panel current; with remember set it goes on the history, so goBack returns to the
	 * panel below it. A pop-up is drawn over the panel it opened on, and goBack returns there.
	 */
	public final void show(Panel next, boolean remember) {
		if (!(next instanceof BaseScreen)) {
			below = panel;
		} else {
			below = null;
			if (remember) {
				history.removeElement(next);
				history.addElement(next);
			}
		}
		setPanel(next);
		if (display.getCurrent() != this) {
			nativeScreen = null;
			display.setCurrent(this);
		}
	}

	/**
	 * Shows a system screen (a TextBox) over the canvas until goBack.
	 */
	public final void show(Displayable screen, boolean remember) {
		nativeScreen = screen;
		display.setCurrent(screen);
	}

	/**
	 * Leaves a system screen for the canvas; otherwise drops the current panel from the history
	 * and shows the one below it.
	 */
	public final void goBack() {
		if (nativeScreen != null) {
			nativeScreen = null;
			display.setCurrent(this);
			dirty = true;
			return;
		}
		if (below != null) {
			Panel previous = below;
			below = null;
			setPanel(previous);
			return;
		}
		if (!history.isEmpty() && history.lastElement() == panel) {
			history.removeElementAt(history.size() - 1);
		}
		setPanel(history.isEmpty() ? null : (Panel) history.lastElement());
	}

	public final void clearHistory() {
		history.removeAllElements();
	}

	public final Panel getCurrent() {
		return panel;
	}

	/**
	 * Lays the current panel out again, e.g. after its soft keys changed.
	 */
	public final void onResize() {
		if (panel instanceof BaseScreen) {
			((BaseScreen) panel).requestLayout();
		}
		dirty = true;
	}

	private void setPanel(Panel next) {
		Panel previous = panel;
		panel = next;
		if (next != null && next != previous) {
			if (next instanceof BaseScreen) {
				((BaseScreen) next).requestLayout();
			}
			next.onShow();
		}
		dirty = true;
	}

	public final void refresh() {
		repaint();
	}

	public final void repaintRegion(Rect r) {
		repaint(r.x, r.y, r.width, r.height);
	}

	protected final void paint(Graphics g) {
		Panel current = panel;
		if (current == null) {
			return;
		}
		if (below != null) {
			below.paintContent(g);
		}
		current.paintContent(g);
		if (dialog != null && dialog.isShown()) {
			dialog.paint(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (dialog != null && dialog.isShown()) {
			dialog.onKey(keyCode);
		} else if (panel != null) {
			panel.onKey(keyCode);
		}
		dirty = true;
	}

	protected final void keyReleased(int keyCode) {
		if (panel != null) {
			panel.onKeyReleased(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		pressed = true;
		dragging = false;
		holdTime = 0;
		pointerX = x;
		pointerY = y;
		dispatchEvent(this, x, y, POINTER_PRESSED);
	}

	protected final void pointerReleased(int x, int y) {
		pressed = false;
		dragging = false;
		dispatchEvent(this, x, y, POINTER_RELEASED);
	}

	protected final void pointerDragged(int x, int y) {
		dragging = true;
		pointerX = x;
		pointerY = y;
		dispatchEvent(this, x, y, POINTER_DRAGGED);
	}

	// State read and changed by the refresh timer (PollTask).

	static boolean isActive(AppCanvas c) {
		return c.isShown();
	}

	static boolean isPressed(AppCanvas c) {
		return c.pressed;
	}

	static boolean isDragging(AppCanvas c) {
		return c.dragging;
	}

	static int holdTimeOf(AppCanvas c) {
		return c.holdTime;
	}

	static void setHoldTime(AppCanvas c, int ticks) {
		c.holdTime = ticks;
	}

	static int frameMsOf(AppCanvas c) {
		return FRAME_INTERVAL;
	}

	static void setPressed(AppCanvas c, boolean value) {
		c.pressed = value;
	}

	static int pointerXOf(AppCanvas c) {
		return c.pointerX;
	}

	static int pointerYOf(AppCanvas c) {
		return c.pointerY;
	}

	static void dispatchEvent(AppCanvas c, int x, int y, int type) {
		if (c.panel != null) {
			c.panel.onPointer(type, x, y);
		}
		c.dirty = true;
	}

	static int counterOf(AppCanvas c) {
		return c.counter;
	}

	static void setCounter(AppCanvas c, int value) {
		c.counter = value;
	}

	static Panel panelOf(AppCanvas c) {
		return c.panel;
	}

	static boolean isDirty(AppCanvas c) {
		return c.dirty;
	}

	static void setDirty(AppCanvas c, boolean value) {
		c.dirty = value;
	}
}
