/*
 * Runs the MIDlet lifecycle: the first startApp builds MainScreen, opens the settings store while
 * a ten-minute exit timer is armed, then cancels the timer and initialises the screens. destroyApp
 * saves the settings.
 */
package com.tencent.token;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

import unnamed.MainScreen;
import unnamed.ConfigStore;

public class MainMidlet extends MIDlet {
	private Timer timer = new Timer();
	private boolean firstStart = true;
	private MainScreen mainScreen = null;
	private TimerTask exitTask;

	public MainMidlet() {
		exitTask = new DestroyTask(this);
	}

	protected void destroyApp(boolean unconditional) {
		ConfigStore.save();
	}

	protected void pauseApp() {

	}

	protected void startApp() {
		if (firstStart) {
			mainScreen = new MainScreen(this);

			// quit the MIDlet if opening the settings store takes longer than ten minutes
			timer.schedule(exitTask, 600000L);
			final int recordPrefix = 200;
			ConfigStore.open("token_config", recordPrefix);
			exitTask.cancel();
			timer.cancel();
			mainScreen.initScreens();
			// Cleared last, so a startApp that follows a pause skips the whole setup.
			firstStart = false;
		}
	}

	static TimerTask getExitTask(MainMidlet midlet) {
		return midlet.exitTask;
	}
}
