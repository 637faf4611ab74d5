package unnamed;

import java.util.Vector;

/**
 * Switches the selected child service of ItemListScreen to its other state, off the UI thread.
 */
final class OperationThread extends Thread {
	private ItemListScreen screen;

	OperationThread(ItemListScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		Vector items = ItemListScreen.getItems(screen);
		ItemNode item = (ItemNode) items.elementAt(screen.getSelected());
		ItemListScreen.setBusy(screen, true);
		// Asks for the opposite of the item's present value; the screen stays busy for the whole
		// network call.
		MessageInfo info = AccountManager.getInstance().setServiceStatus(item, !item.value);
		ItemListScreen.setBusy(screen, false);
		// Only a failure shows a message; on success the screen is left as it is.
		if (!info.isSuccess()) {
			MessageInfo.fillText(info);
			ItemListScreen.showMessage(screen, info.text);
		}
	}
}
