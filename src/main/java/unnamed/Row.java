package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base of a form screen: a state number (scroll), a frame counter (offset) with its limit (delay),
 * and the two labels it paints.
 */
public abstract class Row extends BaseScreen {
	/**
	 * The meaning of each state number is left to the subclass.
	 */
	protected int scroll = 0;
	protected int offset = 0;
	protected int delay = 0;
	protected TextLabel hint = new TextLabel("");
	protected TextLabel label = new TextLabel("");
	protected Font font = TextRenderer.fontSmall;
	/**
	 * A line is the small font's height plus 2 pixels of spacing.
	 */
	protected int lineHeight = font.getHeight() + 2;

	public Row(MainScreen main) {
		super(main);
	}
}
