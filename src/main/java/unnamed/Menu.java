/*
 * Base for list screens, where the key, pointer and paint paths all share items, selected and
 * visibleCount. Subclasses fill the list with setItems and supply onSelect. Painting and tap
 * handling both start from firstVisible, so a tap maps onto the same rows that were drawn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen holding a selectable list: UP and DOWN move the selection, FIRE chooses (onSelect), the
 * left soft key opens the selection (onOpen) and the right one closes the screen (onClose).
 */
public abstract class Menu extends BaseScreen {
	protected static Image childIcon = ImageCache.getImage("/icon_more.png");
	protected static Image onIcon = ImageCache.getImage("/icon_on.png");
	protected static Image offIcon = ImageCache.getImage("/icon_off.png");
	/**
	 * The icons are loaded once for all menus; the width falls back to 16 when the arrow image is
	 * null.
	 */
	protected int iconWidth = childIcon == null ? 16 : childIcon.getWidth();
	protected int itemHeight = TextRenderer.fontSmall.getHeight();
	protected int slotHeight = itemHeight + 10;
	protected String[] items = new String[0];
	protected int selected = 0;
	protected int lastSelected = -1;
	protected int visibleCount;
	/** Rows that may scroll off the top: items.length - visibleCount. */
	protected int overflowRows = 0;

	public Menu(MainScreen main) {
		super(main);
		// How many whole slots fit in the content area; a partial slot at the bottom is never
		// drawn.
		visibleCount = getContentHeight() / slotHeight;
		setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 1));
	}

	public final void setItems(String[] items) {
		this.items = items;
		// Pulls the selection back into range when the new list is shorter; an empty list leaves
		// selected at -1.
		if (selected >= items.length) {
			selected = items.length - 1;
		}
		overflowRows = items.length - visibleCount;
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * The first row drawn: the one that keeps the selection on screen.
	 */
	protected final int firstVisible() {
		// Example: visibleCount 5 and selected 7 give 3, so rows 3 to 7 are drawn with the
		// selection in the last slot.
		return selected < visibleCount ? 0 : selected - visibleCount + 1;
	}

	public void onSoftKeyLeft() {
		onOpen();
	}

	public void onSoftKeyRight() {
		onClose();
	}

	public void onOpen() {
		onSelect();
	}

	public void onClose() {
		host.goBack();
	}

	public abstract void onSelect();

	public void onKeyPressed(int keyCode) {
		int action = host.getGameAction(keyCode);
		if (action == Canvas.UP && selected > 0) {
			selected--;
		} else if (action == Canvas.DOWN && selected < items.length - 1) {
			selected++;
		} else if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			onSelect();
		}
	}

	public final void paintContent(Graphics g, int x, int y, int width, int height) {
		paintItems(g, x, y, width, height);
	}

	public void paintItems(Graphics g, int x, int y, int width, int height) {
		int first = firstVisible();
		for (int i = first; i < items.length && i < first + visibleCount; i++) {
			paintItem(g, items[i], i == selected, x, y + (i - first) * slotHeight, width, slotHeight);
		}
	}

	protected final void paintItem(Graphics g, String name, boolean isSelected, int x, int y, int width, int height) {
		if (isSelected) {
			DrawUtil.drawPanel(x, y + 1, width - 1, height - 2, Colors.panelLight, Colors.panelMid, Colors.panelDark, g);
			g.setColor(Colors.selectedText);
		} else {
			g.setColor(Colors.textColor);
		}
		TextRenderer.drawStringWithFont(name == null ? "" : name, x + 4, y + (height - itemHeight) / 2,
				Graphics.TOP | Graphics.LEFT, TextRenderer.fontSmall, g);
		g.setColor(Colors.dividerTop);
		g.drawLine(x, y + height - 1, x + width, y + height - 1);
	}

	/**
	 * A tap selects a row; a tap on the selected row chooses it.
	 */
	public void onPointerPressed(int x, int y) {
		// With TITLE_HEIGHT + MARGIN at 24 and slotHeight 24, y = 60 gives row 1, the second row
		// drawn; the y check below is needed because division truncates toward zero, so taps just
		// above the list would also give row 0.
		int row = (y - TITLE_HEIGHT - MARGIN) / slotHeight;
		int first = firstVisible();
		if (y >= TITLE_HEIGHT + MARGIN && row < visibleCount && first + row < items.length) {
			if (first + row == selected) {
				onSelect();
			} else {
				selected = first + row;
			}
		} else {
			// Taps above the list or below its last row go to the base screen's handling.
			super.onPointerPressed(x, y);
		}
	}
}
