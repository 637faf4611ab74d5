package unnamed;

/**
 * Shared fields for list items; TextNode adds only its text.
 */
public class ItemBase extends Packet {
	public int priority;
	public String label;
	public int limit;
}
