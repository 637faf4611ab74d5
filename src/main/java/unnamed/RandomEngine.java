package unnamed;

/**
 * The generator behind CryptoRandom: seed material goes in, random bytes come out.
 */
public interface RandomEngine {
    void addSeed(long seed);

    void addSeed(byte[] seed);

    /**
     * Fills out with random bytes; its length sets how many are made.
     */
    void nextBytes(byte[] out);
}
