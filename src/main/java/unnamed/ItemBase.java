package unnamed;

/**
 * Shared fields of a token server answer (PacketDecoder fills them); TextNode adds the public key.
 */
public class ItemBase extends Packet {
	public int result;
	public String message;
	public int serverTime;
}
