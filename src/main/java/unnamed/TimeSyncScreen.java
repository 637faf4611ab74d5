/*
 * Shows the re-initialisation step: a hint label, the current token timestamp and an accuracy
 * note, with a left key that continues and a right key that opens time calibration. The left key
 * either creates new keys when activation is still needed or copies the calibrated time offset
 * into the token screen. It then enters the bind-code screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TimeSyncScreen extends BaseScreen {
    private TextLabel pcLoginHint = null;
    private TextLabel accuracyNote = null;

    public TimeSyncScreen(MainScreen owner) {
        super(owner);
        setTitle("重新初始化");
        setSoftKeys("下一步", "校准时间");
        this.pcLoginHint = new TextLabel("请用电脑登录security.vendor.example/lp\n\n当前令牌时间：");
        this.accuracyNote = new TextLabel("\n请确认：\n令牌时间与网页上显示的服务器时间误差不超过1分钟，否则会造成令牌无法正常使用。");
    }

    public final void showPcActivation() {
        setTitle("电脑登录网站激活");
        this.pcLoginHint.setText("请用电脑登录security.vendor.example/lpxz，\n点击“下载后绑定”\n当前令牌时间：");
        // The new text is wrapped to TokenInfo.contentWidth straight away, rather than waiting for
        // onLayout.
        this.pcLoginHint.wrap(TokenInfo.contentWidth);
    }

    @Override // BaseScreen
    public final void onLayout(Graphics g, int x, int width, int height) {
        this.pcLoginHint.wrap(width);
        this.accuracyNote.wrap(width);
    }

    @Override // BaseScreen
    public final void onSoftKeyLeft() {
        if (this.main.secretScreen.needsActivation()) {
            this.main.secretScreen.initKeys();
        } else {
            this.main.tokenScreen.setTimeOffset(this.main.dateTimeScreen.getTimeOffset());
        }
        this.main.bindCodeScreen.onEnter();
    }

    @Override // BaseScreen
    public final void onSoftKeyRight() {
        this.main.dateTimeScreen.openScreen();
    }

    @Override // BaseScreen
    public final void onKeyPressed(int code) {
    }

    @Override // BaseScreen
    public final void paintContent(Graphics g, int x, int y, int width, int height) {
        this.pcLoginHint.paint(g, x, y);
        // Each element is placed below the one before. The timestamp goes under the hint's total
        // height, and the note goes one font line plus 2 pixels lower.
        int lineH = 0 + this.pcLoginHint.getTotalHeight();
        g.setColor(MainScreen.theme.bodyColor);
        g.drawString(this.main.getTimestamp(), x, y + lineH, 4 | 16);
        int y2 = lineH + (g.getFont().getHeight() + 2);
        this.accuracyNote.paint(g, x, y + y2);
    }

    @Override // BaseScreen
    public final void onPointerPressed(int x, int y) {
    }

    @Override // BaseScreen
    public final void onPointerReleased(int x, int y) {
    }

    @Override // BaseScreen
    public final void onKeyReleased(int keyCode) {
    }
}
