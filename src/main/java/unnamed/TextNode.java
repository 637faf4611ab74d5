package unnamed;

/**
 * The public key defaults to the empty string, so readers never see null unless it is assigned.
 */
public final class TextNode extends ItemBase {
	public String publicKey = "";
}
