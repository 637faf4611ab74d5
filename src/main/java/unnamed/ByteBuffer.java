/*
 * An ItemBase subclass holding a 256-byte seed array and a separate seedLength count.
 */
package unnamed;

public final class ByteBuffer extends ItemBase {

    public byte[] seed;
    public int seedLength;

    public ByteBuffer() {
        seed = new byte[256];
    }
}
