package unnamed;

/**
 * SHA-256 on BlockDigest: BlockDigest hands over one 4-byte word at a time (processBlock), the
 * bit length at the end (processLength), and asks for the last compression (compress).
 */
public final class Codec extends BlockDigest {
    private static final int[] K = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
    };

    private final int[] h = new int[8];
    /** The message schedule; the first 16 words are the block being filled. */
    private final int[] w = new int[64];
    private int wordCount;

    public Codec() {
        reset();
    }

    /** The 32-byte digest of data. */
    public final byte[] encode(byte[] data) {
        update(data, 0, data.length);
        byte[] out = new byte[32];
        doFinal(out, 0);
        return out;
    }

    /** The 32-byte digest of the text's bytes (ASCII text: one byte a character). */
    public final byte[] hashText(String text) {
        return encode(text.getBytes());
    }

    public final int doFinal(byte[] out, int outOff) {
        finish();
        for (int i = 0; i < 8; i++) {
            ByteUtil.putUInt32(out, outOff + 4 * i, h[i]);
        }
        reset();
        return 32;
    }

    public final void reset() {
        super.reset();
        h[0] = 0x6a09e667;
        h[1] = 0xbb67ae85;
        h[2] = 0x3c6ef372;
        h[3] = 0xa54ff53a;
        h[4] = 0x510e527f;
        h[5] = 0x9b05688c;
        h[6] = 0x1f83d9ab;
        h[7] = 0x5be0cd19;
        wordCount = 0;
        for (int i = 0; i < 16; i++) {
            w[i] = 0;
        }
    }

    protected final void processBlock(byte[] buf, int off) {
        w[wordCount++] = (int) ByteUtil.readUInt32(buf, off);
        if (wordCount == 16) {
            compress();
        }
    }

    protected final void processLength(long bitCount) {
        if (wordCount > 14) {
            compress();
        }
        w[14] = (int) (bitCount >>> 32);
        w[15] = (int) bitCount;
    }

    protected final void compress() {
        for (int t = 16; t < 64; t++) {
            int x = w[t - 2];
            int y = w[t - 15];
            int s1 = ((x >>> 17) | (x << 15)) ^ ((x >>> 19) | (x << 13)) ^ (x >>> 10);
            int s0 = ((y >>> 7) | (y << 25)) ^ ((y >>> 18) | (y << 14)) ^ (y >>> 3);
            w[t] = s1 + w[t - 7] + s0 + w[t - 16];
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], k = h[7];
        for (int t = 0; t < 64; t++) {
            int t1 = k + (((e >>> 6) | (e << 26)) ^ ((e >>> 11) | (e << 21)) ^ ((e >>> 25) | (e << 7)))
                    + ((e & f) ^ (~e & g)) + K[t] + w[t];
            int t2 = (((a >>> 2) | (a << 30)) ^ ((a >>> 13) | (a << 19)) ^ ((a >>> 22) | (a << 10)))
                    + ((a & b) ^ (a & c) ^ (b & c));
            k = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        h[5] += f;
        h[6] += g;
        h[7] += k;
        wordCount = 0;
        for (int i = 0; i < 16; i++) {
            w[i] = 0;
        }
    }
}
