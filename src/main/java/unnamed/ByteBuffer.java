package unnamed;

public final class ByteBuffer extends ItemBase {

    public byte[] buffer;
    public int length;

    public ByteBuffer() {
        buffer = new byte[256];
    }
}
