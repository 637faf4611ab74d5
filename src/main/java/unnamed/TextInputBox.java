/*
 * Keypad text field for a MIDP canvas that edits a StringBuffer with a cursor and multi-tap letter
 * entry. A digit key inserts a pending character at the cursor without advancing it; pressing the
 * same key again cycles that slot through its keyTable row, and commitPending later steps the
 * cursor past it, on another key, on focus loss, or after paint has counted commitFrames calls.
 * updateDisplay must follow every change to text, cursor or pendingChar, because paint only reads
 * the cached displayText, displayWidth and cursorOffset. Colours, the CharPicker opened by '*',
 * and the commit timer are static and shared by all boxes.
 */
package unnamed;

import com.tencent.token.PlatformInfo;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本输入框组件。
 * <p>
 * 提供输入范围设定，输入密码时候使用星号
 * <p>
 * 使用T9方式输入字母和数字，如果连续按下同一个键，则会切换到该键上的下一个字符
 */
public final class TextInputBox {
	
	// 输入框的样式
	// 文本输入框
	public static int STYLE_TEXT = 0;
	// 密码输入框
	public static int STYLE_PASSWORD = 2;
	
	// 输入类型
	// 模式数量
	private static int MODE_COUNT = 3;
	// 数字
	public static int MODE_NUMERIC = 0;
	// 小写字母
	private static int MODE_LOWER = 1;
	// 大写字母
	public static int MODE_UPPER = 2;
	
	// 输入框颜色
	// 边框色
	private static int borderColor = 0;
	// 背景色
	private static int backColor = 0;
	// 文字色
	private static int textColor = 0;
	// 高亮色
	private static int highlightColor = 0;
	// 选中色
	private static int selectColor = 0; 
	// 获得焦点色
	private static int focusColor = 0;
	// 阴影色
	private static int shadowColor = 0;
	
	// 输入辅助窗口
	private static CharPicker inputHelper = null;
	
	// 输入映射表
	private static char[][] keyTable = {
		{'+','=','*','#','%','"','^','\\','&','~','[',']','{','}','<','>','|','`','$','0'}, //0
		{' ','.',',','-','_','?','!','\'','@',':',';','/','(',')','1'},  					//1
		{'a','b','c','2'},																	//2
		{'d','e','f','3'},																	//3
		{'g','h','i','4'},																	//4
		{'j','k','l','5'},																	//5
		{'m','n','o','6'},																	//6
		{'p','q','r','s','7'},																//7
		{'t','u','v','8'},																	//8
		{'w','x','y','z','9'}																//9
	};

	// 边框数
	private static int paddingX = 3;
	private static int paddingY = 2;
	
	// 基础数据
	// 所属界面
	private AppCanvas host;
	// 输入框的范围
	private Rect bounds;
	// 显示字体
	private Font font = TextRenderer.fontSmall;
	// 文字高度
	private int fontHeight = font.getHeight();
	// 最大输入个数
	private int maxLength;
	// 输入框内入力字符串
	private StringBuffer text;
	// 如果是密码输入，用字符和星号代替显示
	private String displayText;
	// 输入字符当前的位置
	private int cursor = 0;
	// 输入框的输入类型
	private int style = 0;
	// 输入字符的模式
	private int mode = 0;

	/**
	 * Pixel width of displayText; paint compares it with the inner width bounds.width - 6 to
	 * choose left or right alignment.
	 */
	private int displayWidth = 0;
	/**
	 * Pixel width of displayText before cursor, which is the x of both the caret and the pending
	 * character relative to the text start.
	 */
	private int cursorOffset = 0;
	private Rect savedClip = new Rect();
	private boolean focused = false;
	
	// 输入暂停毫秒
	private static int COMMIT_DELAY = 1500;
	/**
	 * Number of paint calls a pending character waits before it is committed, set once from the
	 * first box's frame interval: 1500 ms at 100 ms per frame gives 15.
	 */
	private static int commitFrames = 0;
	// 间隔时间计数
	private static int commitCounter = 0;

	// 上一次按的键
	private int lastKey = -1;
	// 数字循环的索引
	private int keyIndex = 0;
	// 待确定的字符
	private char pendingChar = 0;
	// 待确定字符的宽
	private int pendingCharWidth = 0;
	// 待确定文字
	private boolean hasPending = false;

	public TextInputBox(AppCanvas holder, String txt, int max, int style) {
		if (inputHelper == null) {
	        commitFrames = COMMIT_DELAY / holder.getFrameInterval();
			inputHelper = new CharPicker(holder);
		}
		this.host = holder;
		text = new StringBuffer(txt);
		maxLength = max;
		bounds = new Rect();
		bounds.width = font.stringWidth(txt) + (paddingX << 1);
		bounds.height = font.getHeight() + (paddingY << 1);
		this.style = style;
		// Style 0 boxes start in numeric mode and cannot leave it through '#'; other styles start
		// with lowercase letters.
		mode = style == 0 ? 0 : MODE_LOWER;
		
		updateDisplay();
	}

	/*
	 * 设置输入辅助窗口的颜色
	 */
	public static void setTheme(int textColor, int selectedTextColor,
	                            int backColor, int borderColor,
	                            int selectBackColor, int selectBorderColor,
	                            int indeterGradientStartColor,
	                            int indeterGradientEndColor,
	                            int GradientStartColor,
	                            int GradientEndColor,
	                            int selectedColor) {
        // All targets are static, so one call recolours every CharPicker; the second gradient pair
        // becomes the picker's text and cursor colours.
        CharPicker.gradientTop = indeterGradientStartColor;
		CharPicker.gradientBottom = indeterGradientEndColor;
		CharPicker.textColor = GradientStartColor;
		CharPicker.cursorColor = GradientEndColor;
		CharPicker.selectedColor = selectedColor;
	}
	
	/*
	 * 设置此类文本框的颜色
	 */
	public static void setPalette(int borderColor, int backColor, int textColor,
                                  int highlightColor, int selectColor, int focusColor, int shadowColor, int shadowHilightColor) {
		TextInputBox.borderColor = borderColor;
		TextInputBox.backColor = backColor;
		TextInputBox.textColor = textColor;
		TextInputBox.highlightColor = highlightColor;
		TextInputBox.selectColor = selectColor;
		TextInputBox.focusColor = focusColor;
		TextInputBox.shadowColor = shadowColor;
	}

	public final void setBounds(int x, int y, int width) {
		bounds.x = x;
		bounds.y = y;
		bounds.width = width;
	}

	public final Rect getBounds() {
		return bounds;
	}

	/*
	 * 获取输入框的内容
	 */
	public final String getText() {
		return text.toString();
	}
	
	public final int getMode() {
		return mode;
	}

	/*
	 * 设置输入框的内容
	 */
	public final void setText(String str) {
		if (str == null) {
			str = "";
		}
		
		// Style 0 accepts only strings that parse as a long, so "12a" returns early and leaves
		// text, cursor and display unchanged; the empty string is let through.
		if (style == 0) {
			try {
				if (!str.equals("")) {
					Long.parseLong(str);
				}
			} catch (Exception ex) {
				return;
			}
		}
		
		text = new StringBuffer(str);
		if (text.length() > maxLength) {
			text.setLength(maxLength);
		}
		// Cursor goes to the end of the truncated text: max 4 and "123456" gives "1234" with
		// cursor 4.
		cursor = text.length();
		updateDisplay();
	}

	/*
	 * 更新内部辅助内容
	 */
	private void updateDisplay() {
		// 更新输入框的内容
		if (style == STYLE_PASSWORD) {
			// Password view: stars up to cursor, the pending character in clear at cursor (it
			// already sits in text there), then stars for the rest; committed "ab" plus pending
			// 'c' shows "**c".
			displayText = "";
			for (int i = 0; i < cursor; ++i) {
				displayText = new StringBuffer(displayText).append('*').toString();
			}
			int loop = cursor;
			if (pendingChar > 0) {
				displayText = new StringBuffer(displayText).append((char)pendingChar).toString();
				++loop;
			}
			for (int i = loop; i < text.length(); ++i) {
				displayText = new StringBuffer(displayText).append('*').toString();
			}
		} else {
			displayText = text.toString();
		}

		// 设置显示的宽度
		displayWidth = font.stringWidth(displayText);
		if (pendingChar > 0) {
			pendingCharWidth = font.charWidth(pendingChar);
		}
		// 设置光标的位置
		if (cursor < text.length() + 1) {
			// In password boxes displayText still has one character per text character, so this
			// offset lines up with the pending slot in either style.
			cursorOffset = font.stringWidth(displayText.substring(0, cursor));
		}
	}

	public final void setFocused(boolean focus) {
		focused = focus;
		if (!focused) {
			commitPending();
			updateDisplay();
			if (inputHelper.isActive()) {
				host.goBack();
			}
			cursor = text.length();
		}
	}

	public final boolean isFocused() {
		return focused;
	}

	/*
	 * 绘制此输入框
	 */
	public final void paint(boolean focus, Graphics g) {
		// The timeout is counted in paint calls, not milliseconds, so it only advances while the
		// box is repainted; handleKey resets commitCounter on each digit.
		if(hasPending){
			// 待定字符超时后自动确认
			if(++commitCounter >= commitFrames){
				commitPending();
				updateDisplay();
			}
		}
		g.setColor(backColor);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(borderColor);
		g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		g.setColor(highlightColor);
		g.drawLine(bounds.x + 1, bounds.y + 1, bounds.x + 1,
		           bounds.y + bounds.height - 2);
		g.drawLine(bounds.x + 1, bounds.y + 1, bounds.x + bounds.width - 2,
		           bounds.y + 1);

		// 显示字符串
		g.setColor(textColor);
		savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.setClip(bounds.x + 3, bounds.y, bounds.width - 6, bounds.height);
		
		// Text that fits is drawn left-aligned (anchor 20, TOP|LEFT); wider text is right-aligned
		// (anchor 24, TOP|RIGHT) against the inner right edge, so its end stays visible and its
		// start is clipped.
		if (displayWidth < bounds.width - 6) {
			TextRenderer.drawString(displayText, bounds.x + 3,
	        		bounds.y + (bounds.height - fontHeight) / 2,
	        		20, g);
			if (hasPending && focused) {
				g.setColor(textColor);
				g.fillRect(bounds.x + paddingX + cursorOffset,
		        		bounds.y + (bounds.height - fontHeight) / 2,
					pendingCharWidth, fontHeight);
				g.setColor(backColor);
				TextRenderer.drawChar((char)pendingChar,
		        		bounds.x + paddingX + cursorOffset,
		        		bounds.y + (bounds.height - fontHeight) / 2,
		        		20, g);
			}
		} else {
			TextRenderer.drawString(displayText, bounds.x + bounds.width - 3,
	        		bounds.y + (bounds.height - fontHeight) / 2,
	        		24, g);
			
			if (hasPending && focused) {
				g.setColor(textColor);
				// In right-aligned layout the x is counted back from the right edge by the text
				// width after the cursor: width 100, displayWidth 120 and cursorOffset 110 place
				// it at bounds.x + 87.
				g.fillRect(bounds.x + bounds.width - paddingX - (displayWidth - cursorOffset),
		        		bounds.y + (bounds.height - fontHeight) / 2,
		        		pendingCharWidth, fontHeight);
				g.setColor(backColor);
				TextRenderer.drawChar((char)pendingChar,
		        		bounds.x + bounds.width - paddingX - (displayWidth - cursorOffset),
		        		bounds.y + (bounds.height - fontHeight) / 2,
		        		20, g);
			}
		}
		ClipUtil.restore(savedClip, g);

		// 显示光标
		if (focused && host.getCounter() % 3 != 0 && !hasPending) {
			// The caret is hidden on every third counter tick so it blinks, and it is not drawn
			// while a pending character is shown inverted.
			g.setColor(textColor);
			if (displayWidth < bounds.width - 6) {
				g.drawLine(bounds.x + 3 + cursorOffset + 1,
				           bounds.y + (bounds.height - fontHeight) / 2 + 1,
				           bounds.x + 3 + cursorOffset + 1,
				           bounds.y + (bounds.height + fontHeight) / 2 - 1);
			} else {
				g.drawLine(bounds.x + bounds.width - 3 - (displayWidth - cursorOffset),
		                   bounds.y + (bounds.height - fontHeight) / 2 + 1,
		                   bounds.x + bounds.width -
		                   3 - (displayWidth - cursorOffset),
		                   bounds.y + (bounds.height + fontHeight) / 2 - 1);
			}
		}
	}

	/*
	 * 确认最后的字符的输入
	 */
	private void commitPending() {
		if (hasPending) {
			hasPending = false;
			commitCounter = 0;
			pendingChar = 0;
			lastKey = -1;
			keyIndex = 0;
			// The pending character already sits in text at cursor, so committing only steps the
			// cursor past it; clearing keyIndex makes the next key start at its first letter.
			++cursor;
		}
	}
	
	/*
	 * 插入新的文字
	 */
	protected final void insertChar(char newChar) {
		text.insert(cursor, newChar);
		++cursor;
		updateDisplay();
	}

	/*
	 * 处理键值和按键输入
	 */
	public final boolean handleKey(int keyCode) {
		// 如果获得焦点了才能输入
		if (!focused) {
			// False tells the caller the key was not consumed; UP and DOWN also return false,
			// while every other key returns true even when it changed nothing.
			return false;
		}

		int gameAction = host.getGameAction(keyCode);
		if (keyCode == '#') {
			// 切换输入字符的类型
			if (style != 0) {
				commitPending();
				mode = (mode + 1) % MODE_COUNT;
				updateDisplay();
			}
		} else if (keyCode == '*') {
			// 显示输入辅助窗口
			if (style != 0 && text.length() < maxLength) {
				commitPending();
				updateDisplay();
				
				inputHelper.open(this);
			}
		} else if (keyCode == PlatformInfo.getLeftSoftKeyCode()) {
			setFocused(false);
		} else if (keyCode >= '0' && keyCode <= '9') {
			commitCounter = 0;
			// 数字输入
			if (mode == 0) {
				if (text.length() < maxLength) {
					// In numeric mode each digit commits the previous pending one first, so digits
					// never cycle.
					commitPending();
					hasPending = true;
					pendingChar = (char) keyCode;
					text.insert(cursor, pendingChar);
					updateDisplay();
				}
			}
			// 字符输入
			else if (mode == MODE_LOWER || mode == MODE_UPPER) {
				if (text.length() < maxLength) {
					if (hasPending && lastKey == keyCode) {
						// Same key again: step through its keyTable row and overwrite the pending
						// slot; key 2 pressed five times gives a, b, c, 2, a.
						keyIndex = (keyIndex + 1) % keyTable[keyCode - '0'].length;
						pendingChar = keyTable[keyCode - '0'][keyIndex];
						if (mode == MODE_UPPER) {
							pendingChar = Character.toUpperCase(pendingChar);
						}
						text.setCharAt(cursor, pendingChar);
						updateDisplay();
					} else if (!hasPending) {
						hasPending = true;
						lastKey = keyCode;
						pendingChar = keyTable[keyCode - '0'][keyIndex];
						if (mode == MODE_UPPER) {
							pendingChar = Character.toUpperCase(pendingChar);
						}
						text.insert(cursor, pendingChar);
						updateDisplay();
					} else {
						// A different key commits the old letter, which also resets keyIndex to 0
						// for the new key.
						commitPending();
						// 先确认上一个待定字符，再开始新按键的输入
						hasPending = true;
						lastKey = keyCode;
						pendingChar = keyTable[keyCode - '0'][keyIndex];
						if (mode == MODE_UPPER) {
							pendingChar =  Character.toUpperCase(pendingChar);
						}
						text.insert(cursor, pendingChar);
						updateDisplay();
					}
				} else {
					// At maxLength only cycling the existing pending slot is allowed, since it
					// already counts in text; any other digit just commits.
					if (hasPending &&
						lastKey == keyCode) {
						keyIndex = (keyIndex + 1) % keyTable[keyCode - '0'].length;
						pendingChar = keyTable[keyCode - '0'][keyIndex];
						if (mode == MODE_UPPER) {
							pendingChar = Character.toUpperCase(pendingChar);
						}
						text.setCharAt(cursor, pendingChar);
						updateDisplay();
					} else {
						commitPending();
						updateDisplay();
					}
				}
			}
		} else if (keyCode == PlatformInfo.getClearKeyCode() ||
			keyCode == PlatformInfo.getRightSoftKeyCode()) {
			// 删除字符
			commitPending();
			// commitPending ran first, so a pending character is now the one before the cursor and
			// is what gets deleted: "ab" with pending 'c' becomes "ab".
			if (cursor > 0) {
				text.deleteCharAt(cursor - 1);
				--cursor;
				updateDisplay();
			}
		} else if (gameAction == Canvas.LEFT) {
			if (hasPending) {
				commitPending();
				// The commit advanced the cursor past the pending character and this undoes that
				// step, so the move starts from the pending index: with "abc" and 'c' pending at
				// 2, LEFT ends at 1 and RIGHT at 3.
				--cursor;
			}
			// 左移
			if (cursor > 0) {
				--cursor;
				updateDisplay();
			}
		} else if (gameAction == Canvas.RIGHT) {
			if (hasPending) {
				commitPending();
				--cursor;
			}
			// 右移
			if (cursor < text.length()) {
				++cursor;
				updateDisplay();
			}
		} else if (gameAction == Canvas.FIRE) {
			// 失去焦点
			setFocused(false);
		} else if (gameAction == Canvas.UP ||
			gameAction == Canvas.DOWN) {
			return false;
		}
		return true;
	}

	public final void setMode(int md) {
		// Out-of-range values are ignored and the current mode is kept.
		if (md < MODE_COUNT && md >= 0) {
			mode = md;
		}
	}
}
