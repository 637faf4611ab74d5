package unnamed;

/**
 * The first-run choice (MainScreen.activationChoiceScreen): activate the token by SMS, or through the web
 * site's check code.
 */
public final class ActivationChoiceScreen extends Menu {

	public ActivationChoiceScreen(MainScreen main) {
		super(main);
		setTitle("激活令牌");
		setSoftKeys(StringTable.getString((short) 0), StringTable.getString((short) 6));
		setItems(new String[] { "短信激活", "电脑登录网站激活" });
	}

	public final void onSelect() {
		if (getSelected() == 0) {
			main.smsBindScreen.restart();
		} else {
			main.timeSyncScreen.showPcActivation();
			host.show(main.timeSyncScreen, true);
		}
	}

	public final void onClose() {
		host.getMidlet().notifyDestroyed();
	}
}
