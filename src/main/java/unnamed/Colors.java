package unnamed;

/**
 * The palette. Every colour is static; MainScreen.theme is the one instance screens read it through.
 */
public final class Colors {
	public static int backgroundColor = 0xFFFFFF;
	public static int textColor = 0x202020;
	public static int bodyColor = 0x202020;
	public static int labelColor = 0x202020;
	public static int valueColor = 0xC8DCF5;
	public static int accentColor = 0xD03000;
	public static int highlightColor = 0xFF6600;
	public static int defaultColor = 0x000000;
	public static int helpTextColor = 0x202020;
	public static int titleColor = 0x1F4E8C;
	public static int titleTextColor = 0xFFFFFF;
	public static int headerColor = 0x2571C3;
	public static int gradientTop = 0x4A90E2;
	public static int gradientBottom = 0x1F5FA8;
	public static int lineColor = 0x0F3D73;
	public static int borderColor = 0x5A7FA8;
	public static int fillColor = 0xF0F5FB;
	public static int shadowColor = 0xC0CCDA;
	public static int cursorColor = 0x2571C3;
	public static int focusColor = 0x2571C3;
	public static int dividerTop = 0xC8D2DE;
	public static int dividerBottom = 0xFFFFFF;
	public static int selectedBg = 0xDDE8F5;
	public static int selectedText = 0xFFFFFF;
	public static int panelLight = 0x6AA6EA;
	public static int panelMid = 0x2571C3;
	public static int panelDark = 0x1F5FA8;
	public static int panelBorder = 0x0F3D73;
	public static int frameColor = 0x8FA8C4;
	public static int waitStep = 0x2571C3;
}
