/*
 * Picks one of four device families once, in a static initialiser, from the lowercased
 * microedition.platform property. It then returns per-family soft, clear and menu key codes.
 * Unrecognised platforms fall back to the Sony family.
 */
package com.tencent.token;

public abstract class PlatformInfo {
	private static int platform;
	private final static int NOKIA = 1;
	private final static int SONY = 2;
	private final static int MOT = 3;
	private final static int BLACKBERRY = 4;

	static {
		/* 根据运行期间得到的值设置平台 */
		String pf = System.getProperty("microedition.platform");
		// The Sony family is also used when the property is absent.
		if (pf == null) {
			platform = SONY;
		} else {
			pf = pf.toLowerCase();

			// This test comes before the general nokia test, so a string containing nokia5700 is
			// treated as the Sony family, not Nokia.
			if (pf.indexOf("sonyericsson") != -1 || pf.indexOf("nokia5700") != -1) {
				platform = SONY;
			} else if (pf.indexOf("nokia") != -1) {
				platform = NOKIA;
				if (pf.indexOf(6233) != -1) {

				}
			} else if (pf.indexOf("j2me") != -1 || pf.indexOf("mot") != -1
					|| pf.indexOf("motorola") != -1) {
				platform = MOT;
			} else if (pf.indexOf("blackberry") != -1) {
				platform = BLACKBERRY;
			} else {
				// 默认使用SONY系列平台
				platform = SONY;
			}
		}
	}

	public final static int getLeftSoftKeyCode() {
		switch (platform) {
		case NOKIA:
			return -6;
		case SONY:
			return -6;
		case MOT:
			return -21;
		case BLACKBERRY:
			return 113;
		default:
			return -1;
		}
	}

	public final static int getRightSoftKeyCode() {
		switch (platform) {
		case NOKIA:
			return -7;
		case SONY:
			return -7;
		case MOT:
			return -22;
		case BLACKBERRY:
			return 112;
		default:
			return -1;
		}
	}

	/**
	 * BlackBerry has no clear key code here; it falls to the default and gets -1, like any
	 * unmatched value.
	 */
	public final static int getClearKeyCode() {
		switch (platform) {
		case NOKIA:
		case SONY:
		case MOT:
			return -8;
		default:
			return -1;
		}
	}

	public final static int getMenuKeyCode() {
		switch (platform) {
		case NOKIA:
		case SONY:
		case MOT:
			return -11;
		default:
			return -1;
		}
	}

	public final static String getServerUrl() {
		return "http://service.example";
	}
}
