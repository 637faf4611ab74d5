package unnamed;

import java.util.TimerTask;

/*
 * 定时刷新任务
 */
final class PollTask extends TimerTask {
	private AppCanvas owner;

	/*
	 * 构造时保存所有者对象
	 * 
	 * @param holder 持有该任务的画布
	 */
	PollTask(AppCanvas holder) {
		owner = holder;
	}

	/*
	 * 刷新画布
	 */
	public final void run() {
		// 发送长按事件
		if (AppCanvas.isActive(owner)) {
			if (AppCanvas.isPressed(owner) &&
			    !AppCanvas.isDragging(owner)) {
				// Holds count timer ticks; once the count reaches frameMsOf, a long-press event
				// (POINTER_HELD) is sent and press state clears.
				if (AppCanvas.holdTimeOf(owner) <
				    AppCanvas.frameMsOf(owner)) {
					AppCanvas.setHoldTime(owner, AppCanvas.holdTimeOf(owner) + 1);
				} else {
					// 触发长按
					AppCanvas.setHoldTime(owner, 0);
					AppCanvas.setPressed(owner, false);
					AppCanvas.dispatchEvent(owner,
					                         AppCanvas.pointerXOf(
																			 owner),
					                         AppCanvas.pointerYOf(
																			 owner),
					                         AppCanvas.POINTER_HELD);
				}
			} else {
				AppCanvas.setHoldTime(owner, 0);
				AppCanvas.setPressed(owner, false);
			}
		}
		// The counter always advances, even when inactive; the cursor blink and panel repaint use
		// it.
		AppCanvas.setCounter(owner, AppCanvas.counterOf(owner) + 1);
		// 刷新过程中的异常一律忽略
		try {
			// 层为空则退出
			if (AppCanvas.panelOf(owner) == null) {
				owner.goBack();
				return;
			}

			if (AppCanvas.isDirty(owner)) {
				owner.refresh();
				AppCanvas.setDirty(owner, false);
			} else {
				// 在当前的层绘制
				if (AppCanvas.panelOf(owner).isRepaintByTimer() &&
				    AppCanvas.counterOf(owner) %
				    AppCanvas.panelOf(owner).getRepaintInterval() == 0) {
					// Such a panel repaints only every getRepaintInterval() ticks; an interval of zero
					// throws and is ignored below.
					owner.repaintRegion(AppCanvas.panelOf(owner).getBounds());
				}
			}
		} catch (Throwable ex) {
		}
	}
}
