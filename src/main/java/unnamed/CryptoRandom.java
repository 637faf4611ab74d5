/*
 * A java.util.Random subclass whose outputs all come from a RandomEngine's nextBytes rather than
 * the inherited generator state; seeds given to either setSeed are passed to the engine as extra
 * material.
 */
package unnamed;

import java.util.Random;

public final class CryptoRandom extends Random {
    private RandomEngine engine;

    static {
        new CryptoRandom(new DefaultRandomEngine(new SeedSource()));
    }
    
    public CryptoRandom() {
        super(0);
        engine = new DefaultRandomEngine(new SeedSource());
        this.setSeed(System.currentTimeMillis());
    }
    
    private CryptoRandom(RandomEngine engineImpl) {
        super(0);
        engine = engineImpl;
    }
    
    public final byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        fill(bytes);
        return bytes;
    }
    
    /**
     * The buffer is added to the engine as seed material.
     */
    public final void setSeed(byte[] buffer) {
        engine.addSeed(buffer);
    }
    
    private void fill(byte[] buffer) {
        engine.nextBytes(buffer);
    }
    
    /**
     * Zero is ignored, so if the Random constructor routes super(0) to this override, it does not
     * touch engine, which is still null at that point.
     */
    public final void setSeed(long seedValue) {
        if (seedValue != 0) {
            engine.addSeed(seedValue);
        }
    }
    
    public final int nextInt() {
        byte[] buf = new byte[4];
        fill(buf);
        int result = 0;
        for (int idx = 0; idx < 4; ++idx) {
            result = (result << 8) + (buf[idx] & 0xFF);
        }
        return result;
    }
    
    protected final int next(int bits) {
        // Rounds bits up to whole bytes: bits 31 gives 4 bytes, and the mask then keeps only the
        // low 31 bits of the assembled value.
        int byteCount = (bits + 7) / 8;
        byte[] buf = new byte[byteCount];
        fill(buf);
        int result = 0;
        for (int idx = 0; idx < byteCount; ++idx) {
            result = (result << 8) + (buf[idx] & 0xFF);
        }
        return (int) (result & ((1L << bits) - 1));
    }
}
