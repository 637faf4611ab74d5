package com.tencent.token;

import java.util.TimerTask;

/**
 * Runs once from the startup timer; ends the MIDlet and cancels the owning exit task so it cannot
 * fire again.
 */
final class DestroyTask extends TimerTask {
	private MainMidlet midlet;

	DestroyTask(MainMidlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		midlet.notifyDestroyed();
		MainMidlet.getExitTask(midlet).cancel();
	}
}
