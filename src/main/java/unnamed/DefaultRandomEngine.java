package unnamed;

/**
 * A generator on SHA-256 (Codec): the seed is the digest of each new seed material with the
 * seed before it; each 32 output bytes are the digest of the seed, the previous output and a
 * counter. The SeedSource seeds it at the start and again every 256 outputs.
 */
public final class DefaultRandomEngine implements RandomEngine {
    private final SeedSource source;
    private final Codec digest = new Codec();
    private byte[] seed = new byte[32];
    private byte[] state = new byte[32];
    /**
     * The first block uses counter 1. Every block digests the counter, so no two blocks share
     * input.
     */
    private long counter = 1;

    public DefaultRandomEngine(SeedSource source) {
        this.source = source;
        addSeed(source.nextSeed());
    }

    public final synchronized void addSeed(byte[] material) {
        digest.update(material, 0, material.length);
        digest.update(seed, 0, seed.length);
        digest.doFinal(seed, 0);
    }

    public final synchronized void addSeed(long material) {
        byte[] bytes = new byte[8];
        ByteUtil.writeLong(bytes, 0, material);
        addSeed(bytes);
    }

    public final synchronized void nextBytes(byte[] out) {
        // Each call starts a fresh 32-byte block and drops unused bytes. A 40-byte request uses
        // two blocks and drops 24 bytes.
        int pos = state.length;
        for (int i = 0; i < out.length; i++) {
            if (pos == state.length) {
                nextState();
                pos = 0;
            }
            out[i] = state[pos++];
        }
    }

    private void nextState() {
        // The low byte is zero at counter 256, 512 and so on, so a reseed comes before every 256th
        // block.
        if ((counter & 0xff) == 0) {
            addSeed(source.nextSeed());
        }
        byte[] count = new byte[8];
        ByteUtil.writeLong(count, 0, counter++);
        digest.update(seed, 0, seed.length);
        digest.update(state, 0, state.length);
        digest.update(count, 0, count.length);
        digest.doFinal(state, 0);
    }
}
