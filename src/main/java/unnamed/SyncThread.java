package unnamed;

/**
 * Loads the service list of the current account for SecurityListScreen, off the UI thread: with a
 * live session only the list is asked for, otherwise a fast login brings session, accounts and
 * list at once. After a fast login the update notice, if the key exchange brought one, is offered.
 */
final class SyncThread extends Thread {
	private SecurityListScreen screen;

	SyncThread(SecurityListScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		AccountManager mgr = AccountManager.getInstance();
		MessageInfo info;
		// Kept for the end of the method, because only a fast login offers the update notice.
		boolean live = Account.getInstance().isSessionValid();
		if (live) {
			info = mgr.refreshServices();
		} else {
			info = mgr.fastLogin();
		}
		// Loading ends before any of the returns below, on success and failure alike.
		SecurityListScreen.clearLoading(screen, false);
		// a list already shown is not built again
		if (SecurityListScreen.isReady(screen)) {
			return;
		}
		if (!info.isSuccess()) {
			MessageInfo.fillText(info);
			SecurityListScreen.showTip(screen, info.text);
			return;
		}
		SecurityListScreen.reloadList(screen);
		UpdateInfo update = UpdateInfo.getInstance();
		// Only after a fast login, since only that path runs the key exchange that brings the
		// notice.
		if (!live && update.type != 0) {
			// type 3 must be taken: its dialog has no cancel key
			screen.main.dialog.showDialog(update.feature, StringTable.getString((short) 0),
					3 == update.type ? "" : StringTable.getString((short) 2), 2, MainScreen.DIALOG_UPDATE, screen, true);
			// The version is saved once the dialog has been shown.
			update.save(update.version);
		}
	}
}
