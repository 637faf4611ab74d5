/*
 * Screen with two scrollable text pages, help (view 0) and about (view 1), each prewrapped into
 * char[] lines. The soft keys switch between the pages, go back or open a link. Keys and pointer
 * drags move scrollOffset, the first line shown. paintContent picks the page, updates lineCount
 * and draws the visible slice, so key and drag limits use the count from the last paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends BaseScreen {
    private int view = 0;
    private String aboutText = StringTable.getString((short) 12);
    private String helpText = StringTable.getString((short) 22);
    /**
     * Static and shared by all instances. The constructor sets them to empty vectors, so a paint
     * before onLayout draws nothing.
     */
    private static Vector aboutLines = null;
    private static Vector helpLines = null;
    private static Vector currentLines = null;
    private Font font = TextRenderer.fontSmall;
    private int lineHeight = font.getHeight() + 2;
    /**
     * Number of whole lines that fit in the layout height.
     */
    private int visibleLines = 0;
    /**
     * Set in paintContent and 0 until the first paint, so scrolling does nothing before that.
     */
    private int lineCount = 0;
    private int scrollOffset = 0;
    private int lineY = 0;
    private int touchY;
    private int dragDelta;
    /**
     * scrollOffset at the moment of a press; drags are measured from it.
     */
    private int scrollBase;

    public HelpScreen(final MainScreen screen) {
        super(screen);
        setTitle("帮助");
        view = 0;
        setSoftKeys("关于", StringTable.getString((short) 1));
        aboutLines = new Vector();
        helpLines = new Vector();
    }

    public final void onLayout(final Graphics g, final int x, final int width, final int height) {
        view = 0;
        scrollOffset = 0;
        // Wraps to the width left after the scroll bar and a 6-pixel margin; relayouting also
        // returns to the top of view 0.
        aboutLines = ClipUtil.wrapText(aboutText, font, bounds.width - MainScreen.scrollBarWidth - 6);
        helpLines = ClipUtil.wrapText(helpText, font, bounds.width - MainScreen.scrollBarWidth - 6);
        visibleLines = height / lineHeight;
    }

    @Override
    public final void onSoftKeyLeft() {
        // On the help page the left key switches to the about page; on the about page it opens a
        // link through main.
        if (view == 0) {
            view = 1;
            scrollOffset = 0;
            setTitle("关于");
            setSoftKeys("详情", StringTable.getString((short) 1));
        } else {
            main.openUrl("http://terms.example/manage/token/wtoken_terms");
        }
    }

    @Override
    public final void onSoftKeyRight() {
        // The right key returns from the about page to the help page, or leaves the screen from
        // the help page.
        if (view == 1) {
            view = 0;
            scrollOffset = 0;
            setTitle("帮助");
            setSoftKeys("关于", StringTable.getString((short) 1));
        } else if (view == 0) {
            scrollOffset = 0;
            main.canvas.goBack();
        }
    }

    public final void onKeyPressed(final int code) {
        final int action = host.getGameAction(code);
        // Game actions 1, 6 and 8 are Canvas.UP, DOWN and FIRE; keypad codes 50, 56 and 53 are
        // kept out of them. Scrolling happens only when the text is longer than the view, and it
        // stays within 0 to lineCount - visibleLines.
        if (action == 1 && code != 50) {
            if (lineCount > visibleLines && scrollOffset > 0) {
                --scrollOffset;
            }
        } else if (action == 6 && code != 56) {
            if (lineCount > visibleLines && scrollOffset < lineCount - visibleLines) {
                ++scrollOffset;
            }
        } else if (action == 8 && code != 53) {
            // FIRE acts like the left soft key.
            onSoftKeyLeft();
        }
    }

    public final void paintContent(final Graphics g, final int x, final int y, final int width, final int height) {
        if (view == 0) {
            // View 0 shows the help text and view 1 shows the about text.
            currentLines = helpLines;
        } else if (view == 1) {
            currentLines = aboutLines;
        }
        lineCount = currentLines.size();
        final int startIndex = scrollOffset;
        final int endIndex = startIndex + ((visibleLines > lineCount) ? lineCount : visibleLines);
        lineY = 0;
        g.setColor(MainScreen.theme.helpTextColor);
        g.setFont(font);
        for (int index = startIndex; index < endIndex; ++index) {
            final char[] text = (char[]) currentLines.elementAt(index);
            // Lines start 24 pixels down and 3 in, and anchor 20 is TOP | LEFT.
            g.drawChars(text, 0, text.length, 3, 24 + lineY, 20);
            lineY += lineHeight;
        }
        if (lineCount > visibleLines) {
            // The scroll bar gets one position per possible offset.
            main.drawScrollBar(scrollOffset, lineCount - visibleLines + 1, bounds.width - MainScreen.scrollBarWidth, 25, height + 10, g);
        }
    }

    public final void onPointerPressed(final int x, final int y) {
        onPress(x, y);
        touchY = y;
        dragDelta = 0;
    }

    public final void onPointerDragged(final int x, final int y) {
        // Dragging upward gives a positive delta and scrolls down. E.g. with lineHeight 14, a
        // 30-pixel drag up adds 30 / 14 = 2 lines to scrollBase.
        dragDelta = touchY - y;
        scrollOffset = dragDelta / lineHeight + scrollBase;
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        } else if (scrollOffset >= lineCount - visibleLines) {
            // When the text fits, the maximum would be negative, so the offset is pinned to 0.
            if (lineCount < visibleLines) {
                scrollOffset = 0;
            } else {
                scrollOffset = lineCount - visibleLines;
            }
        }
    }

    public final void onPress(final int x, final int y) {
        scrollBase = scrollOffset;
    }
}
