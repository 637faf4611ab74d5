package com.tencent.token;

import java.util.TimerTask;

/**
 * MainMidlet's exit task: runs once from the startup timer, ends the MIDlet and cancels itself so
 * it cannot fire again.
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
