/*
 * Draws a block of text wrapped to a width. wrap splits the text into character-array lines with
 * ClipUtil and caches the line count and total height, and paint draws those lines one lineHeight
 * apart. setText does not rewrap, so wrap must run before paint or getTotalHeight reflect new
 * text. Static helpers format Calendar values as zero-padded date and time strings.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel {
	private String text;
	private Vector lines;
	private Font font;
	private int lineHeight;
	private int lineCount;
	private int totalHeight;
	private int color;
	private char[] line;

	public TextLabel(String text) {
		this.text = "";
		this.lines = new Vector();
		this.font = TextRenderer.fontSmall;
		// Line pitch is the font height plus 2 pixels.
		this.lineHeight = this.font.getHeight() + 2;
		this.lineCount = 0;
		this.totalHeight = 0;
		this.line = null;
		this.color = MainScreen.theme.textColor;
		this.text = text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final int getTotalHeight() {
		return this.totalHeight;
	}

	public final void wrap(int contentWidth) {
		this.lines = ClipUtil.wrapText(this.text, this.font, contentWidth);
		this.lineCount = this.lines.size();
		this.lineHeight = this.font.getHeight() + 2;
		this.totalHeight = this.lineCount * this.lineHeight;
	}

	public final void paint(Graphics graphics, int x, int y) {

		// The caller's colour and font are saved here and restored after drawing.
		int currentColor = graphics.getColor();
		Font curFont = graphics.getFont();
		// draw message
		graphics.setColor(this.color);
		graphics.setFont(this.font);

		int n = 0;
		for (int n2 = 0; n2 < this.lines.size(); ++n2) {
			this.line = (char[]) this.lines.elementAt(n2);
			// Anchor 20 is TOP|LEFT, so y is each line's top edge.
			graphics.drawChars(this.line, 0, this.line.length, x, y + n, 20);
			n += this.lineHeight;
		}

		graphics.setColor(currentColor);
		graphics.setFont(curFont);

	}

	public TextLabel() {
	}

	public static String padNumber(int value, int length) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(value);
		int k = length - buffer.length();
		// Zeros are prepended up to length: padNumber(7, 2) gives "07", and a value already longer
		// is returned unchanged.
		for (int i1 = 0; i1 < k; i1++)
			buffer.insert(0, 0);

		return buffer.toString();
	}

	public static String formatDate(Calendar calendar) {
		StringBuffer buffer = new StringBuffer();
		// Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH counts from 0, hence the +1,
		// giving year-MM-dd.
		buffer.append(calendar.get(1)).append('-').append(padNumber(calendar.get(2) + 1, 2)).append('-')
				.append(padNumber(calendar.get(5), 2));
		return buffer.toString();
	}

	public static String formatTime(Calendar calendar) {
		StringBuffer buffer = new StringBuffer();
		// Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 9:05 gives "09:05".
		buffer.append(padNumber(calendar.get(11), 2)).append(':').append(padNumber(calendar.get(12), 2));
		return buffer.toString();
	}
}
