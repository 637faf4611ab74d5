package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapping and clip helpers.
 */
public final class ClipUtil {

	/**
	 * Splits text into lines no wider than width; '\n' starts a new line. Each line is a char[].
	 */
	public static Vector wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		char[] chars = text.toCharArray();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\n') {
				lines.addElement(copy(chars, start, i));
				start = i + 1;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(chars[i]);
			if (lineWidth + w > width && i > start) {
				lines.addElement(copy(chars, start, i));
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		if (start < chars.length) {
			lines.addElement(copy(chars, start, chars.length));
		}
		return lines;
	}

	private static char[] copy(char[] chars, int from, int to) {
		char[] line = new char[to - from];
		System.arraycopy(chars, from, line, 0, line.length);
		return line;
	}

	public static void restore(Rect clip, Graphics g) {
		g.setClip(clip.x, clip.y, clip.width, clip.height);
	}
}
