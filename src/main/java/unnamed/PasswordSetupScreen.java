/*
 * Runs a two-stage screen for entering a numeric start-up password twice and saving it: stage 0
 * edits two fields, and stage 1 shows a result message. Key, soft-key and touch handlers all share
 * focusIndex and stage. They move focus between the two fields, forward keys to the focused field
 * or open a native numeric TextBox for it. On submit they check both entries and pass the first to
 * TokenManager.savePassword. onLayout must run before painting, because drawFields uses the widths
 * and heights it caches.
 */
package unnamed;

import com.tencent.token.PlatformInfo;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PasswordSetupScreen extends BaseScreen
        implements CommandListener, TaskListener {

    /**
     * Vertical gap between rows: the small font's height plus two pixels. The stage 1 message is
     * also drawn this far below the top.
     */
    private static final int itemSpacing = 2 + TextRenderer.fontSmall.getHeight();
    /**
     * Indexed by field: entry i is the alert shown when field i is still empty on submit.
     */
    private static final String[] passwordAlerts = new String[] {"\u542F\u52A8\u5BC6\u7801\u4E3A\u7A7A", "\u8BF7\u518D\u6B21\u8F93\u5165\u542F\u52A8\u5BC6\u7801"};
    /**
     * One label per field. Only the width of entry 0 is measured, and it is used as the label
     * column for both rows.
     */
    private static final String[] passwordLabels = new String[]{"\u8BF7\u8F93\u5165\u5BC6\u7801\uFF1A", "\u8BF7\u91CD\u590D\u8F93\u5165\uFF1A"};

    private TextLabel tipView = null;

    /**
     * Set by start; 0 and 1 pick the title and the success message, and any other value leaves
     * both unchanged.
     */
    private int mode;

    private TextInputBox[] passwordFields = null;
    /**
     * Stays -1 until start calls setStage(0). paintContent draws the fields for every value except
     * 1.
     */
    private int stage = -1;
    /**
     * Always 0 or 1, because up and down navigation wrap around instead of stepping past either
     * end.
     */
    private int focusIndex = 0;
    /**
     * This and the next two fields stay zero until onLayout measures them.
     */
    private int fieldWidth = 0;
    private int labelWidth = 0;
    private int fieldHeight = 0;

    private Command okCommand = null;
    private Command cancelCommand = null;

    /**
     * One slot per field; a new TextBox is created on each qualifying touch release.
     */
    private TextBox[] textBoxes = null;

    public PasswordSetupScreen(MainScreen host) {
        super(host);

        passwordFields = new TextInputBox[2];
        textBoxes = new TextBox[2];
        for (int i = 0; i < 2; i++) {
            this.passwordFields[i] = new TextInputBox(this.host, "", 8,
                    TextInputBox.STYLE_PASSWORD);
            this.passwordFields[i].setMode(0);
        }
        this.tipView = new TextLabel("");

        // commandAction tells the TextBox replies apart by comparing against these two instances.
        this.okCommand = new Command(StringTable
                .getString((short) 0), Command.CANCEL, 0);
        this.cancelCommand = new Command(StringTable
                .getString((short) 2), Command.OK, 1);
    }

    /**
     * Resets the stage, the focus and both texts, then shows the screen, so a second call starts
     * from a blank form.
     */
    public final void start(int mode) {
        this.mode = mode;

        if (this.mode == 0) {
            this.setTitle("\u8BBE\u7F6E\u542F\u52A8\u5BC6\u7801");
        } else if (this.mode == 1) {
            this.setTitle("\u4FEE\u6539\u542F\u52A8\u5BC6\u7801");
        }

        setStage(0);
        // The previously focused field is unfocused before focusIndex is reset; otherwise field 1
        // could stay focused next to field 0.
        this.passwordFields[this.focusIndex].setFocused(false);
        focusIndex = 0;
        this.passwordFields[this.focusIndex].setFocused(true);
        for (int i = 0; i < 2; i++) {
            this.passwordFields[i].setText("");
        }

        host.show(this, true);
    }

    public final void onSuccess() {
        // Only this screen's notice dialog is closed here.
        int state = main.dialog.getDialogId();
        if (MainScreen.DIALOG_NOTICE == state) {
            this.main.dialog.dismiss();
        }
    }

    public final void onFailure() {

    }

    /**
     * Any result is handled the same as a success.
     */
    public final void onResult(Object data) {
        this.onSuccess();
    }

    public final void onLayout(Graphics g, int x, int width, int height) {
        // Field width is the width of fourteen zero characters in the current font.
        fieldWidth = g.getFont().stringWidth("00000000000000");
        labelWidth = g.getFont().stringWidth(passwordLabels[0]);
        // Only field 0's height is measured, and it is also used for the second row and its focus
        // frame.
        fieldHeight = this.passwordFields[0].getBounds().height;
    }

    public final void paintContent(Graphics g, int x, int y, int width,
            int height) {
        // Applies a 3-pixel margin on every side, so width and height shrink by 6.
        x += 3;
        y += 3;
        width -= 6;
        height -= 6;
        switch (this.stage) {
            case 0:
                drawFields(g, x, y, width, height);
                break;
            case 1:
                if (this.mode == 0) {
                    this.tipView.setText("\u4EE4\u724C\u542F\u52A8\u5BC6\u7801\u5DF2\u7ECF\u8BBE\u7F6E\u6210\u529F\u3002");
                } else if (this.mode == 1) {
                    this.tipView.setText("\u542F\u52A8\u5BC6\u7801\u4FEE\u6539\u6210\u529F\u3002");
                }
                // Wrapping to the current width must happen before paint, or long messages would
                // not fit the content area.
                this.tipView.wrap(width);
                this.tipView.paint(g, x, y + itemSpacing);
                break;
            default:
                drawFields(g, x, y, width, height);
                break;
        }
    }

    /**
     * If the focused field reports focus, the soft key goes to that field. Otherwise the entries
     * are validated: empty fields are checked in order, so with both empty only the first alert
     * appears. Next comes equality, then saving. Example: "1234" and "1243" give the mismatch
     * notice; "1234" twice is saved.
     */
    public final void onSoftKeyLeft() {
        if (this.stage == 0) {
            if (this.passwordFields[this.focusIndex].isFocused()) {
                this.passwordFields[this.focusIndex].handleKey(PlatformInfo
                        .getLeftSoftKeyCode());
                this.setSoftKeys(StringTable.getString((short) 0),
                        StringTable.getString((short) 1));
                return;
            } else {
                for (int i = 0; i < 2; i++) {
                    if (this.passwordFields[i].getText().equals("")) {
                        this.main.dialog.showDialog(passwordAlerts[i],
                                StringTable.getString((short) 0),
                                "", 2, MainScreen.DIALOG_NOTICE, this, true);
                        return;
                    }
                }
                if (!this.passwordFields[0].getText()
                        .equals(passwordFields[1].getText())) {
                    this.main.dialog.showDialog(
                            "\u4E24\u6B21\u8F93\u5165\u5BC6\u7801\u4E0D\u4E00\u81F4\u3002",
                            StringTable.getString((short) 0),
                            "",
                            2,
                            MainScreen.DIALOG_NOTICE,
                            this,
                            true);
                    return;
                } else {
                    TokenManager tManager = TokenManager.getInstance();

                    // When the save fails, a notice is shown and the stage stays 0 with both texts
                    // kept, so the user can retry.
                    if (tManager.savePassword(this.passwordFields[0].getText()) == true) {
                        setStage(1);
                    } else {
                        this.main.dialog.showDialog("\u7CFB\u7EDF\u9519\u8BEF\uFF0C\u8BF7\u91CD\u8BD5\u3002",
                                StringTable.getString((short) 0),
                                "", 2,
                                MainScreen.DIALOG_NOTICE, this, true);
                    }
                }
            }
        }
    }

    /**
     * The right soft key goes to the field only in stage 0 when the focused field has text. Every
     * other case, stage 1 or an empty field included, leaves the screen.
     */
    public final void onSoftKeyRight() {
        if (this.stage == 0) {
            if (this.passwordFields[this.focusIndex].isFocused() == true
                    && this.passwordFields[this.focusIndex].getText().length() > 0) {
                this.passwordFields[this.focusIndex].handleKey(PlatformInfo
                        .getRightSoftKeyCode());
                updateHint();
                return;
            }
        }
        this.host.goBack();
    }

    public final void onKeyPressed(int keyCode) {
        int action = this.host.getGameAction(keyCode);
        // Outside stage 0 no key does anything.
        if (this.stage != 0) {
            return;
        }
        // Keys 2 and 8 are excluded because devices may map them to UP/DOWN; this way they are
        // typed as digits rather than moving focus.
        if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            this.passwordFields[this.focusIndex].setFocused(false);
            if (this.focusIndex > 0) {
                this.focusIndex--;
            } else {
                // Wraps: UP from field 0 moves focus to field 1, and DOWN from field 1 moves it to
                // field 0.
                this.focusIndex = 1;
            }
            this.passwordFields[this.focusIndex].setFocused(true);
            updateHint();
        } else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            this.passwordFields[this.focusIndex].setFocused(false);
            if (this.focusIndex < 1) {
                this.focusIndex++;
            } else {
                this.focusIndex = 0;
            }
            this.passwordFields[this.focusIndex].setFocused(true);
            updateHint();
        } else if (action == Canvas.FIRE
                || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
            if (this.passwordFields[this.focusIndex].isFocused()) {
                this.passwordFields[this.focusIndex].handleKey(keyCode);
                // Digit keys and a FIRE that arrives as key 5 refresh the hint. A FIRE from any
                // other key resets the soft keys to labels 0 and 1.
                if (action != Canvas.FIRE
                        || (action == Canvas.FIRE && keyCode == Canvas.KEY_NUM5)) {
                    updateHint();
                } else {
                    this.setSoftKeys(StringTable
                            .getString((short) 0),
                            StringTable
                                    .getString((short) 1));
                }
            } else {
                // If the field was not focused, this press only focuses it and does not type
                // anything.
                this.passwordFields[this.focusIndex].setFocused(true);
                updateHint();
            }
        }
    }

    /**
     * Stage 1 blanks the left soft key so only the right one remains. Stages other than 0 and 1
     * keep the current soft keys.
     */
    private void setStage(int num) {
        this.stage = num;

        switch (this.stage) {
            case 0:
                this.setSoftKeys(StringTable.getString((short) 0),
                        StringTable.getString((short) 1));
                break;
            case 1:
                this.setSoftKeys("", StringTable
                        .getString((short) 1));
                break;
        }
    }

    /**
     * Each row draws its label at x and its field at x + labelWidth. dy starts at 2 and grows by
     * fieldHeight + itemSpacing. Example: fieldHeight 20 and font height 14 give itemSpacing 16,
     * rows at dy 2 and 38, and the hint at 74.
     */
    private void drawFields(Graphics g, int x, int y, int width, int height) {
        int dy = 2;

        int w = fieldWidth;

        for (int i = 0; i < 2; i++) {
            this.tipView.setText(passwordLabels[i]);
            // The color is set on the shared label, so it carries over to the stage 1 message.
            this.tipView.setColor(MainScreen.theme.textColor);
            this.tipView.wrap(width);
            this.tipView.paint(g, x, y + dy);
            // Bounds are set here during painting, and the touch handlers hit-test against them.
            this.passwordFields[i].setBounds(x + labelWidth, y + dy, w);
            this.passwordFields[i].paint(true, g);
            if (this.focusIndex == i) {
                DrawUtil.drawFrame(g, x + labelWidth, y + dy, w, fieldHeight);
            }
            dy += fieldHeight + itemSpacing;
        }

        this.tipView.setText("\u63D0\u793A\uFF1A\u4EE4\u724C\u542F\u52A8\u5BC6\u7801\u7531\u6570\u5B57\u7EC4\u6210\uFF0C\u6700\u957F\u4E0D\u8D85\u8FC78\u4F4D\uFF0C\u8BBE\u7F6E\u540E\uFF0C\u542F\u52A8\u4EE4\u724C\u8F6F\u4EF6\u9700\u8F93\u5165\u5BC6\u7801\u3002");
        this.tipView.wrap(width);
        this.tipView.paint(g, x, y + dy);
    }

    /**
     * Works in any stage. A press outside both fields leaves the focus unchanged.
     */
    public final void onPointerPressed(int x, int y) {
        int i;
        for (i = 0; i < 2; i++) {
            if (this.passwordFields[i].getBounds().contains(x, y)) {
                this.focusIndex = i;
                return;
            }
        }
    }

    public final void onPointerReleased(int x, int y) {
        // The TextBox opens only when the release falls inside the focused field, usually the one
        // picked by the press.
        if (this.stage == 0 && this.passwordFields[this.focusIndex].getBounds().contains(x, y)) {
            // The TextBox starts with the field's current text, a maximum size of 8, and numeric
            // input only.
            this.textBoxes[this.focusIndex] = new TextBox(
                    passwordLabels[this.focusIndex],
                    this.passwordFields[this.focusIndex].getText(), 8,
                    TextField.NUMERIC);
            this.textBoxes[this.focusIndex].addCommand(this.okCommand);
            this.textBoxes[this.focusIndex].addCommand(this.cancelCommand);
            this.textBoxes[this.focusIndex].setCommandListener(this);

            this.passwordFields[(this.focusIndex + 1) % 2].setFocused(false);

            this.host.show(this.textBoxes[this.focusIndex], false);
        }
    }

    public final void onKeyReleased(int keyCode) {

    }

    /**
     * Writes into whichever field focusIndex names, so focusIndex must not change while the
     * TextBox is shown.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            this.passwordFields[this.focusIndex]
                    .setText(this.textBoxes[this.focusIndex].getString());
            this.host.goBack();
            this.passwordFields[this.focusIndex].setFocused(false);
            this.setSoftKeys(StringTable.getString((short) 0),
                    StringTable.getString((short) 1));
        } else if (c == cancelCommand) {
            // Cancel returns to the screen and leaves the field's text as it was.
            this.host.goBack();
        }
    }

    /**
     * The left soft key label never changes. The right one shows label 7 when the focused field
     * has text and label 1 when it is empty, which matches the text check in onSoftKeyRight.
     */
    private void updateHint() {
        if (this.passwordFields[this.focusIndex].getText().length() > 0) {
            this.setSoftKeys(StringTable.getString((short) 0),
                    StringTable.getString((short) 7));
        } else {
            this.setSoftKeys(StringTable.getString((short) 0),
                    StringTable.getString((short) 1));
        }
    }
}
