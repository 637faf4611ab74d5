package unnamed;

/**
 * Gathers what the device offers as seed material: the clock, the free memory and the hash
 * codes of fresh objects, which differ from run to run.
 */
public final class SeedSource {
    private int calls;

    /** A value mixed from the current clock, free memory, a fresh object's hash and a counter. */
    public final long nextSeed() {
        calls++;
        long seed = System.currentTimeMillis();
        seed = seed * 31 + Runtime.getRuntime().freeMemory();
        seed = (seed << 21) ^ (seed >>> 43) ^ new Object().hashCode();
        // The counter makes two calls that see the same clock, memory and hash still return
        // different values.
        return seed * 1000003L + calls;
    }
}
