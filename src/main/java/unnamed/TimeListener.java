package unnamed;

/**
 * Receives the id of the option-menu item the user chose.
 */
public interface TimeListener {
	/**
	 * id is the chosen MenuItem's id. Entries with a sub-menu call it too, while the menus stay
	 * open.
	 */
	void onCommand(int id);
}
