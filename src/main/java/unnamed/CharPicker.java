/*
 * Shows a grid of punctuation and symbol characters over the lower part of the screen and inserts
 * the chosen one into a TextInputBox. open() stores the target box and shows the picker through
 * the host. onKey moves a cursor index over the symbols array and, on confirm, goes back and hands
 * the symbol to the target. onResize derives the column count, row count and static padding that
 * paintContent then uses to place each cell.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.tencent.token.PlatformInfo;

final class CharPicker extends Panel {
    /**
     * Cells are laid out row by row in this order, so index i sits at column i % cols and row i /
     * cols.
     */
    private char[] symbols = {
        ' ', '.', ',', '-', '_', '?', '!', '\'', '@', ':', ';', '/',
        '(', ')', '+', '=', '*', '#', '%', '"', '^', '\\', '&', '~',
        '[', ']', '{', '}', '<', '>', '|', '`', '$'
    };
    /**
     * Static, so every picker shares the value last set by onResize.
     */
    private static int padding = 4;
    private static final int cellSize = TextRenderer.fontSmall.getHeight() + 4;
    private TextInputBox target;
    private int rows = 0;
    private int cols = 0;
    /**
     * Index into symbols of the highlighted cell.
     */
    private int cursor = 1;
    static int gradientTop;
    static int gradientBottom;
    static int textColor;
    static int cursorColor;
    static int selectedColor;

    public CharPicker(final AppCanvas canvas) {
        super(canvas);
        onResize();
        setRepaintByTimer(true);
    }

    public final void onResize() {
        // Reserves 8 pixels before dividing. E.g. width 176 and cellSize 16 give 10 columns; the
        // 33 symbols then need 4 rows, the last holding 3. Padding becomes (176 - 160) / 2 = 8 and
        // the height 4 * 16 + 16 + 24 = 104.
        this.cols = (this.bounds.width - 8) / cellSize;
        this.rows = this.symbols.length / this.cols;
        if (this.symbols.length % this.cols > 0) {
            ++this.rows;
        }
        padding = (this.bounds.width - this.cellSize * this.cols) / 2;
        final int height = this.rows * this.cellSize + 2 * padding + 24;
        // y is computed from the old height before height is replaced, so the panel's bottom edge
        // lands at the old height value.
        this.bounds.y = this.bounds.height - height;
        this.bounds.height = height;
    }

    public final void open(final TextInputBox target) {
        this.target = target;
        host.show(this, true);
    }

    public final boolean isActive() {
        return host.getCurrent().equals(this);
    }

    public final void onKey(final int keyCode) {
        final int gameAction = host.getGameAction(keyCode);
        // The left soft key and FIRE both confirm; the right soft key closes without inserting.
        if (keyCode == PlatformInfo.getLeftSoftKeyCode()) {
            host.goBack();
            target.insertChar(symbols[cursor]);
        } else if (keyCode == PlatformInfo.getRightSoftKeyCode()) {
            host.goBack();
        } else if (gameAction == Canvas.UP) {
            // Vertical moves keep the column and are ignored when the target would fall outside
            // the array, including positions past the end of the short last row.
            if (this.cursor >= this.cols) {
                this.cursor -= this.cols;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.cursor + this.cols < this.symbols.length) {
                this.cursor += this.cols;
            }
        } else if (gameAction == Canvas.LEFT) {
            // Horizontal moves wrap over the whole array, so LEFT from 0 goes to 32 and RIGHT from
            // 32 returns to 0.
            this.cursor = (this.cursor + this.symbols.length - 1) % this.symbols.length;
        } else if (gameAction == Canvas.RIGHT) {
            this.cursor = (this.cursor + 1) % this.symbols.length;
        } else if (gameAction == Canvas.FIRE) {
            host.goBack();
            target.insertChar(this.symbols[this.cursor]);
        }
    }

    protected final void paintContent(final Graphics g) {
        g.setFont(TextRenderer.fontSmall);
        DrawUtil.drawEdgedRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height + 2, gradientTop, gradientBottom, g);
        g.setColor(textColor);
        for (int i = 0; i < this.symbols.length; ++i) {
            // Anchor 17 is HCENTER | TOP, so each character is centred on its cell's middle.
            TextRenderer.drawChar(this.symbols[i], this.bounds.x + padding + i % this.cols * this.cellSize + this.cellSize / 2, this.bounds.y + padding + i / this.cols * this.cellSize, 17, g);
        }
        // The cursor cell is filled over the grid, then its character is drawn again in
        // selectedColor so it stays visible on top.
        DrawUtil.drawEdgedRect(this.bounds.x + padding + this.cursor % this.cols * this.cellSize, this.bounds.y + padding + this.cursor / this.cols * this.cellSize, this.cellSize, this.cellSize, cursorColor, cursorColor, g);
        g.setColor(selectedColor);
        TextRenderer.drawChar(this.symbols[this.cursor], this.bounds.x + padding + this.cursor % this.cols * this.cellSize + this.cellSize / 2, this.bounds.y + padding + this.cursor / this.cols * this.cellSize, 17, g);
        MainScreen.drawSoftKeyBar(this.bounds, "\u9009\u62e9", "\u53d6\u6d88", g);
    }
}
