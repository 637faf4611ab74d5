package unnamed;

/**
 * Unbinds an account from the token (MainScreen.unbindScreen): lists the bound accounts like the
 * account list, and asks the token server to unbind the chosen one.
 */
public final class UnbindScreen extends AccountListScreen {

	public UnbindScreen(MainScreen main) {
		super(main);
		setTitle(MenuText.getLabel(3));
	}

	/**
	 * Sends the unbind request for the selected account, signed with the current token code.
	 */
	public final void onSelect() {
		// Acts only while the list is shown (state 1) with an entry selected.
		if (state != 1 || selected < 0) {
			return;
		}
		AccountInfo user = Account.getInstance().getUserAt(selected);
		waitText = "正在解除绑定";
		setState(0);
		// The time is refreshed first, so the code sent with the request is the current one.
		main.tokenScreen.refreshTime();
		main.client.sendUnBindTokenReq(user.uin, main.serial, (byte) 6, main.tokenScreen.getDigitString());
	}

	public final void onUnbindSuccess() {
		// The server's list changed: the next login fetches it again.
		Account.getInstance().clearSession();
		showMessage("解除绑定成功。");
	}

	public final void onUnbindFailed(String message) {
		showMessage(message);
	}
}
