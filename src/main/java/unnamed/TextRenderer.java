/*
 * Static helpers that hand text drawing straight to MIDP Graphics, plus preloaded system fonts;
 * drawStringWithFont switches to a given font, draws with anchor 20 (TOP|LEFT) and restores
 * fontDefault, so later draws use the default again.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字绘制工具类。提供文字绘制相关的功能
 *
 */
public final class TextRenderer {
	// 系统内定字体
	public static final Font fontPlain = Font.getFont(0, 0, 0);
	public static final Font fontBold = Font.getFont(0, 1, 0);
	/**
	 * System face, plain style, small size (Font.SIZE_SMALL is 8); TextInputBox measures its text
	 * with this font.
	 */
	public static final Font fontSmall = Font.getFont(0, 0, 8);

	static {
		// These bold-small, plain-large and bold-large lookups (style 1 is bold, size 16 is large)
		// keep no result; they only run Font.getFont once at class load.
		Font.getFont(0, 1, 8);
		Font.getFont(0, 0, 16);
		Font.getFont(0, 1, 16);
	}

	// 默认字体
	public static final Font fontDefault = Font.getFont(0, 0, 0);
	
	private static int mode = 0;
	private static int state = 0;

	private TextRenderer() {}
	
	/**
	 * 用指定字体绘制字符串，绘制后恢复默认字体。
	 * 锚点固定使用左上角。
	 * 
	 * @param stxt		绘制字符串
	 * @param x			绘制字符串左边
	 * @param y			绘制字符串上边
	 * @param anchor	未使用
	 * @param font		绘制字符串所用字体
	 * @param g			图像保存环境
	 */
	public static void drawStringWithFont(String stxt, int x, int y,
	                                      int anchor, Font font, Graphics g) {
		g.setFont(font);
		drawString(stxt, x, y, 20, g);
		g.setFont(fontDefault);
	}
	
	/**
	 * 绘制字符串
	 */
	public static void drawString(String s, int x, int y, int anchor, Graphics g) {
		g.drawString(s, x, y, anchor);
	}
	
	/**
	 * 绘制字符
	 */
	public static void drawChar(char character, int x, int y,
		int anchorPoint, Graphics g) {
		g.drawChar(character, x, y, anchorPoint);
	}
	
	/**
	 * 绘制字符数组，从下标0开始，锚点固定使用左上角
	 */
	public static void drawChars(char[] data, int offset, int length,
	                                    int x, int y, int anchorPoint,
	                                    Graphics g) {
		g.drawChars(data, 0, length, x, y, 20);
	}
}
