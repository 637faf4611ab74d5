/*
 * Shows the logo and product name for a short count of paints, then the intro text. Phase 0 is the
 * logo with the soft keys disabled, and phase 1 is the intro; setPhase turns any other value into
 * 1. Entering phase 1 leaves at once when secretScreen already holds a code: it goes to the
 * startup password screen if TokenManager reports a password, otherwise to the token screen. On a
 * first run the left key later goes to the activation choice screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {
	private int frameDelay = 0;
	private int frameCounter = 0;
	private TextLabel introText = null;
	private Image logoImage = null;
	private int phase = 0;

	public SplashScreen(MainScreen mainScreen) {
		super(mainScreen);
		this.introText = new TextLabel("手机令牌是示例公司推出的QQ帐号保护软件。版本特性：\n1 新增帐号锁，一键锁定QQ相关登录；\n2 新增游戏锁，下线锁号，把装备放进保险箱；\n3 支持一键修改QQ密码；"
				+ "\n4 支持Q币Q点保护设置，随时把控支付环节。\n");
		// Number of paints to wait before the intro: with a frame interval of 50 this is 20, so
		// the switch comes on the 21st paint.
		this.frameDelay = 1000 / this.host.getFrameInterval();
		try {
			this.logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void onShow() {
		this.host.show(this, false);
		setPhase(0);
	}

	public final void onLayout(Graphics graphics, int x,
			int contentWidth, int contentHeight) {
	}

	public final void paintContent(Graphics graphics, int x,
			int y, int width, int height) {
		switch (this.phase) {
		case 0:
			graphics.drawImage(this.logoImage, this.bounds.width / 2,
					this.bounds.height / 2, 3);
			graphics.setColor(MainScreen.theme.textColor);
			graphics.drawString("QQ手机令牌 for Java", this.bounds.width / 2,
					(this.bounds.height + this.logoImage.getHeight()) / 2, 17);
			// The wait counts paints, not clock time, so it stretches if repaints slow down.
			if (this.frameCounter < this.frameDelay) {
				this.frameCounter += 1;
			} else {
				this.frameCounter = 0;
				setPhase(1);
			}
			break;
		case 1:
			this.introText.wrap(width - 6);
			this.introText.paint(graphics, x + 3, y + 3);
			break;
		default:
			this.phase = 1;
		}
	}

	public final void onSoftKeyLeft() {
		if (1 == this.phase) {
			if (this.main.secretScreen.isCodeEmpty()) {
				this.host.show(this.main.activationChoiceScreen, true);
			} else {
				this.main.secretScreen.activate();
				if (TokenManager.getInstance().hasPassword()) {
					this.main.startupPasswordScreen.open(2);
				} else {
					this.host.show(this.main.tokenScreen, true);
				}
			}
		}
	}

	public final void onSoftKeyRight() {
	}

	public final void onKeyPressed(int keyCode) {
		int gameAction = this.host.getGameAction(keyCode);
		// FIRE (game action 8) acts as the left soft key, unless it comes from the 5 key.
		if ((8 == gameAction) && (keyCode != 53)) {
			onSoftKeyLeft();
		}
	}

	public final void onPointerReleased(int x, int y) {
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	private void setPhase(int newPhase) {
		this.phase = newPhase;
		switch (this.phase) {
		case 0:
			setSoftKeysEnabled(false);
			break;
		default:
			setSoftKeysEnabled(true);
			this.phase = 1;
			// Only a first run stops on the intro with a next key; otherwise the screen leaves at
			// once to the pending request or the token screen.
			if (this.main.secretScreen.isCodeEmpty()) {
				setSoftKeys("下一步", "");
			} else {
				this.main.secretScreen.activate();
				if (TokenManager.getInstance().hasPassword()) {
					this.main.startupPasswordScreen.open(2);
				} else {
					this.host.show(this.main.tokenScreen, true);
				}
			}
			break;
		}
	}
}
