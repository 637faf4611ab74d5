package unnamed;

/**
 * One entry of an OptionMenu; choosing it calls listener.onCommand(id). hasSubMenu marks an entry
 * that opens a sub-menu (drawn with an arrow).
 */
public final class MenuItem {
	final String label;
	final int id;
	final TimeListener listener;
	final int hasSubMenu;

	/**
	 * The fields are final, so an item does not change once built.
	 */
	public MenuItem(String label, int id, TimeListener listener, int hasSubMenu) {
		this.label = label;
		this.id = id;
		this.listener = listener;
		this.hasSubMenu = hasSubMenu;
	}
}
