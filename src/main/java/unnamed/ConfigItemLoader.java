package unnamed;

final class ConfigItemLoader extends Thread {
	private SecurityListScreen slot;

	private ConfigItemLoader(SecurityListScreen slot, byte flag) {
		this.slot = slot;
	}

	public final void run() {
		MessageInfo errorObj = new MessageInfo();
		AccountManager acctMgr = AccountManager.getInstance();
		// The item is looked up by the screen's current position before setServiceStatusById runs.
		ItemNode item = acctMgr.getService(slot.getSelected());

		// A missing item is not switched; its message is shown instead.
		if (item == null) {
			errorObj = new MessageInfo(1, new StringBuffer("conf item not find with pos:")
					.append(slot.getSelected()).toString(), null);
		}

		// Busy is set around the blocking fetch and cleared afterwards; an exception from
		// setServiceStatusById leaves the screen busy.
		SecurityListScreen.setBusy(slot, true);
		if (item != null) {
			errorObj = acctMgr.setServiceStatusById(slot.getSelected(), !item.value);
		}
		SecurityListScreen.setBusy(slot, false);

		if (!errorObj.isSuccess()) {
			MessageInfo.fillText(errorObj);
			SecurityListScreen.showError(slot, errorObj.text);
		}
	}

	ConfigItemLoader(SecurityListScreen slot) {
		this(slot, (byte) 0);
	}
}
