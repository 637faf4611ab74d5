/*
 * Drives a server time calibration through the step values 0 (intro), 1 (waiting), 2 (success) and
 * 3 (failure); setStep sets the soft key labels for each step and resets the timeout state on
 * entering step 1. In step 0 or 3 the left key enters step 1 and sends the time request through
 * main.client. applyServerTime takes the reply, while paintContent counts frames in step 1 and
 * gives up after maxFrames. A confirm dialog tagged with dialogId lets the user stop the wait; its
 * answers are handled in onSuccess and onFailure.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TimeCalibrateScreen extends BaseScreen implements TaskListener {

	private int step = 0;
	private String calibrateNote = "通过手机无线网络调整您的令牌时间与服务器一致。";
	private TextLabel messageLabel = null;
	private String updatedTimeText = "";
	private static final int dialogId = NetworkUtil.nextId();
	private int maxFrames = 0;
	private int elapsedFrames = 0;
	private boolean timedOut = false;

	public TimeCalibrateScreen(MainScreen main) {
		super(main);
		setTitle("\u81ea\u52a8\u6821\u51c6\u65f6\u95f4");
		setStep(0);
		messageLabel = new TextLabel(calibrateNote);
	}

	public final void onLayout(Graphics graphics, int x, int contentWidth, int contentHeight) {
		messageLabel.wrap(contentWidth);
		// Timeout of 30000 divided by the frame interval: an interval of 100 gives 300 paints in
		// step 1 before failure.
		maxFrames = 30000 / host.getFrameInterval();
	}

	public final void onSoftKeyLeft() {
		if (step == 0) {
			setStep(1);
			main.client.sendGetSvrTimeReq(86630087L);
		} else if (step != 1) {
			if (step == 2) {
				setSoftKeys("", "\u8fd4\u56de");
			} else if (step == 3) {
				setStep(1);
				main.client.sendGetSvrTimeReq(86630087L);
			}
		}
	}

	public final void onSoftKeyRight() {
		if (step == 0) {
			host.goBack();
		} else if (step == 1) {
			main.dialog.showDialog(
					"\u64cd\u4f5c\u8fc7\u7a0b\u4e2d\uff0c\u60a8\u786e\u8ba4\u7ec8\u6b62\u5417\uff1f",
					"\u786e\u5b9a", "\u53d6\u6d88", 2, dialogId, this, true);
		} else if (step == 2) {
			host.show(main.tokenScreen, true);
		} else if (step == 3) {
			host.goBack();
		}
	}

	public final void onKeyPressed(int keyCode) {
	}

	public final void paintContent(Graphics graphics, int x, int y, int width, int height) {
		if (step == 0) {
			messageLabel.paint(graphics, x, y);
		} else if (step == 1) {
			messageLabel.paint(graphics, x, y);
			graphics.setColor(MainScreen.theme.textColor);
			graphics.drawString("校准时间中", x + width / 2, y
					+ height / 2 - graphics.getFont().getHeight() - 11,
					17);
			// The wait bar is two thirds wide and centred: a width of 240 gives k 160 and l x+40.
			int k = 2 * width / 3;
			int l = x + (width - k) / 2;
			main.drawWaitIndicator(graphics, l, y + height / 2, k, 10);
			if (elapsedFrames < maxFrames) {
				elapsedFrames += 1;
			} else {
				elapsedFrames = 0;
				// timedOut makes a late reply skip the success step.
				timedOut = true;
				setStep(3);
			}
		} else if (step == 2) {
			graphics.setColor(MainScreen.theme.textColor);
			graphics.drawString("校准时间成功！", x + width / 2, y + height
					/ 2 - graphics.getFont().getHeight() - 2, 17);
			graphics.drawString(
					"您的令牌时间更新为：",
					x + width / 2, y + height / 2,
					17);
			graphics.setColor(MainScreen.theme.accentColor);
			graphics.drawString(updatedTimeText, x + width
					/ 2, y + height / 2 + graphics.getFont().getHeight()
					+ 2, 17);
		} else if (step == 3) {
			graphics.setColor(MainScreen.theme.textColor);
			graphics.drawString("校准时间失败！", x + width / 2, y + height
					/ 2 - graphics.getFont().getHeight() - 2, 17);
			graphics.drawString("请检查您的无线网络后重试。", x + width
					/ 2, y + height / 2, 17);
		}
	}

	public final void setStep(int step) {
		this.step = step;
		if (this.step == 0) {
			setSoftKeys("\u6821\u51c6", "\u8fd4\u56de");
		} else if (this.step == 1) {
			setSoftKeys("", "\u53d6\u6d88");
			elapsedFrames = 0;
			timedOut = false;
		} else if (this.step == 2) {
			setSoftKeys("", "\u8fd4\u56de");
		} else if (this.step == 3) {
			setSoftKeys("\u91cd\u8bd5", "\u8fd4\u56de");
		}
	}

	public final void applyServerTime(int serverTimeSeconds) {
		long currentCalibratedTime = System.currentTimeMillis();
		// Widening to long before multiplying keeps large second counts from overflowing int.
		long serverTimeMillis = serverTimeSeconds * 1000L;
		// Offset is server time minus local time: a reply of 1000 s against a local clock of
		// 999500 ms gives +500 ms. It is applied and saved even when the reply comes late.
		long timeDiff = serverTimeMillis - currentCalibratedTime;
		main.dateTimeScreen.setTimeOffset(timeDiff);
		main.tokenScreen.setTimeOffset(timeDiff);
		main.secretScreen.save();
		this.updatedTimeText = MainScreen.formatTime(serverTimeMillis);
		this.elapsedFrames = 0;

		if (this.timedOut) {
			return;
		}
		// Step 2 is shown only if this screen is still current and still waiting.
		if (!(host.getCurrent() instanceof TimeCalibrateScreen) || this.step != 1) {
			return;
		}
		setStep(2);
	}

	public final void onResult(Object result) {
		onSuccess();
	}

	public final void onSuccess() {
		int i = main.dialog.getDialogId();
		if (i == dialogId) {
			// Confirming the stop returns to step 0; onFailure only closes the dialog, so the wait
			// goes on.
			setStep(0);
			main.dialog.dismiss();
		}
	}

	public final void onFailure() {
		int i = main.dialog.getDialogId();
		if (i == dialogId) {
			main.dialog.dismiss();
		}
	}

	public final void onPointerReleased(int x, int y) {
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerPressed(int x, int y) {
		if (leftSoftKeyArea.contains(x, y)) {
			if (NetworkUtil.isDialogShown()) {
				onSuccess();
				return;
			}
			onSoftKeyLeft();
			return;
		}
		if (rightSoftKeyArea.contains(x, y)) {
			if (NetworkUtil.isDialogShown()) {
				onFailure();
				return;
			}
			onSoftKeyRight();
			return;
		}
	}
}
