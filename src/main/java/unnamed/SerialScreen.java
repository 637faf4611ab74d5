/*
 * Shows a wrapped label with the serial set through setSerial centred in bold below it; the right
 * soft key goes back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the token's serial number (MainScreen.serialScreen).
 */
public final class SerialScreen extends BaseScreen {
	private TextLabel label = new TextLabel(StringTable.getString((short) 23));
	private String serial = "";

	public SerialScreen(MainScreen main) {
		super(main);
		setTitle(StringTable.getString((short) 19));
		setSoftKeys("", StringTable.getString((short) 1));
	}

	public final void setSerial(String serial) {
		this.serial = serial;
	}

	public final void onLayout(Graphics g, int x, int width, int height) {
		// Wrapping here lets paintContent place the serial 8 pixels below the label's wrapped
		// height.
		label.wrap(width);
	}

	public final void paintContent(Graphics g, int x, int y, int width, int height) {
		label.paint(g, x, y);
		g.setColor(MainScreen.theme.accentColor);
		g.setFont(TextRenderer.fontBold);
		g.drawString(serial, x + width / 2, y + label.getTotalHeight() + 8, Graphics.TOP | Graphics.HCENTER);
	}

	public final void onSoftKeyRight() {
		host.goBack();
	}
}
