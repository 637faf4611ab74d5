/*
 * Keeps a list of MenuItem entries with a selected index and an open flag, and draws them as a
 * bordered box at x,y, as wide as its widest label. Keys and pointer presses move the selection or
 * choose. Choosing an entry without a sub-menu closes this menu and its parent, then calls the
 * entry's listener with its id. A sub-menu is a second OptionMenu linked through subMenu and
 * parent. attachSubMenu places it from this menu's position and width, so setPosition must come
 * first. paint draws the sub-menu after this menu's rows, so it lies on top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tencent.token.PlatformInfo;

/**
 * The token screen's pop-up menu, above the soft-key bar. UP and DOWN move, FIRE or the left soft
 * key choose. A sub-menu (level 1) is attached to one entry and drawn beside it; choosing in it
 * closes both.
 */
public final class OptionMenu {
	private AppCanvas canvas;
	private Vector items = new Vector();
	private int selected = 0;
	/**
	 * Only a flag for callers: onKey, the pointer methods and paint never read it, so events must
	 * be routed here only while isOpen is true.
	 */
	private boolean open = false;
	private int x;
	private int y;
	private OptionMenu subMenu;
	private OptionMenu parent;
	private Font font = TextRenderer.fontSmall;
	/**
	 * Rows start 2 pixels below y. paint, rowAt and attachSubMenu all use the same y + 2 + index *
	 * rowHeight arithmetic.
	 */
	private int rowHeight = font.getHeight() + 6;

	public OptionMenu(AppCanvas canvas) {
		this(canvas, 0);
	}

	/**
	 * Callers pass level 1 for a sub-menu; attachSubMenu places and opens it.
	 */
	public OptionMenu(AppCanvas canvas, int level) {
		this.canvas = canvas;
	}

	public final void clear() {
		items.removeAllElements();
		// Resetting to 0 keeps selected a valid index once new items are added.
		selected = 0;
	}

	public final void add(MenuItem item) {
		items.addElement(item);
	}

	public final boolean isOpen() {
		return open;
	}

	public final void setOpen(boolean open) {
		this.open = open;
		// Closing also closes the sub-menu, so paint stops drawing it; opening does not reopen it.
		if (!open && subMenu != null) {
			subMenu.open = false;
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getWidth() {
		int width = 0;
		for (int i = 0; i < items.size(); i++) {
			int w = font.stringWidth(((MenuItem) items.elementAt(i)).label);
			if (w > width) {
				width = w;
			}
		}
		// Labels of 40 and 55 pixels give 79: room for the 6-pixel left inset and the ">" mark at
		// the right. An empty menu is 24 wide.
		return width + 24;
	}

	public final int getHeight() {
		// Two pixels of margin at the top and bottom: three rows of 18 give 58.
		return items.size() * rowHeight + 4;
	}

	/**
	 * Opens subMenu beside the entry at index.
	 */
	public final void attachSubMenu(OptionMenu subMenu, int index) {
		this.subMenu = subMenu;
		subMenu.parent = this;
		// The sub-menu overlaps this menu by 8 pixels. With x 100, width 70 and a sub-menu 60
		// wide, left is 162; 222 exceeds the 176-pixel screen, so left becomes 116.
		int left = x + getWidth() - 8;
		if (left + subMenu.getWidth() > TokenInfo.width) {
			left = TokenInfo.width - subMenu.getWidth();
		}
		// Its first row lines up with the entry at index.
		subMenu.setPosition(left, y + 2 + index * rowHeight);
		subMenu.setOpen(true);
	}

	public final void onKey(int keyCode) {
		if (items.isEmpty()) {
			// Also keeps the modulo below from dividing by zero.
			return;
		}
		int action = canvas.getGameAction(keyCode);
		if (keyCode == PlatformInfo.getLeftSoftKeyCode()
				|| (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)) {
			choose();
		} else if (action == Canvas.UP) {
			// Adding size - 1 keeps the value non-negative, so UP from 0 with four items wraps to
			// 3.
			selected = (selected + items.size() - 1) % items.size();
		} else if (action == Canvas.DOWN) {
			selected = (selected + 1) % items.size();
		}
	}

	private void choose() {
		MenuItem item = (MenuItem) items.elementAt(selected);
		// An entry with a sub-menu leaves both menus open, so the sub-menu can be drawn beside
		// this one.
		if (item.hasSubMenu == 0) {
			setOpen(false);
			if (parent != null) {
				parent.setOpen(false);
			}
		}
		item.listener.onCommand(item.id);
	}

	private int rowAt(int px, int py) {
		if (px < x || px >= x + getWidth() || py < y + 2) {
			return -1;
		}
		// With y 50 and rowHeight 18, py 80 gives (80 - 52) / 18 = 1. Points in the bottom margin
		// give a row equal to size, and so -1.
		int row = (py - y - 2) / rowHeight;
		return row < items.size() ? row : -1;
	}

	public final void onPointerPressed(int px, int py) {
		int row = rowAt(px, py);
		if (row >= 0) {
			selected = row;
			choose();
		}
	}

	/**
	 * Dragging only moves the highlight; a choice is made on press.
	 */
	public final void onPointerDragged(int px, int py) {
		int row = rowAt(px, py);
		if (row >= 0) {
			selected = row;
		}
	}

	public final void paint(Graphics g) {
		int width = getWidth();
		DrawUtil.drawEdgedRect(x, y, width, getHeight(), Colors.borderColor, Colors.fillColor, g);
		g.setFont(font);
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			int top = y + 2 + i * rowHeight;
			if (i == selected) {
				DrawUtil.drawPanel(x + 2, top, width - 5, rowHeight - 1, Colors.panelLight, Colors.panelMid,
						Colors.panelDark, g);
				g.setColor(Colors.selectedText);
			} else {
				g.setColor(Colors.textColor);
			}
			g.drawString(item.label, x + 6, top + 3, Graphics.TOP | Graphics.LEFT);
			if (item.hasSubMenu != 0) {
				g.drawString(">", x + width - 6, top + 3, Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (subMenu != null && subMenu.isOpen()) {
			subMenu.paint(g);
		}
	}
}
