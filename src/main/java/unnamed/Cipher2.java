package unnamed;

/**
 * Makes Cipher's 16-byte key from the shared key of the key exchange.
 */
public final class Cipher2 {

    /** The first 16 bytes of the SHA-256 digest (Codec) of the shared key's bytes. */
    public static byte[] deriveKey(byte[] sharedKey) {
        byte[] key = new byte[16];
        System.arraycopy(new Codec().encode(sharedKey), 0, key, 0, 16);
        return key;
    }
}
