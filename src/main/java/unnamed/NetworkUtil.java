package unnamed;

/**
 * Dialog ids, and whether the dialog is showing: while it is, the soft keys answer the dialog.
 */
public final class NetworkUtil {
	private static int lastId = 0;
	static MessageDialog dialog;

	/**
	 * Synchronized so two threads never get the same id; ids start at 1, so 0 never names a
	 * dialog.
	 */
	public static synchronized int nextId() {
		return ++lastId;
	}

	public static boolean isDialogShown() {
		return dialog != null && dialog.isShown();
	}
}
