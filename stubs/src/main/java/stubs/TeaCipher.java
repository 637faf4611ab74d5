/*
 * Stand-in part: the token server's side of the program's block cipher (unnamed.Cipher), written
 * here on its own so that the server does not share a fault with the program's class. It is the
 * 16-round TEA with a 16-byte key in the chained mode Cipher uses: a header byte holding the pad
 * count, pad and two random bytes before the data, seven zero bytes after it; each block is
 * x = plain ^ previous cipher block, cipher = TEA(x) ^ previous x.
 */
package stubs;

import java.security.SecureRandom;
import java.util.Random;

final class TeaCipher {
    private static final int DELTA = 0x9E3779B9;
    private static final Random RANDOM = new SecureRandom();

    private TeaCipher() {
    }

    static byte[] encrypt(byte[] data, byte[] key) {
        int pad = (data.length + 10) % 8;
        if (pad != 0) {
            pad = 8 - pad;
        }
        byte[] plain = new byte[data.length + pad + 10];
        byte[] noise = new byte[pad + 3];
        RANDOM.nextBytes(noise);
        System.arraycopy(noise, 0, plain, 0, noise.length);
        plain[0] = (byte) ((noise[0] & 0xf8) | pad);
        System.arraycopy(data, 0, plain, pad + 3, data.length);
        int[] k = words(key);
        byte[] out = new byte[plain.length];
        byte[] prevX = new byte[8];
        byte[] prevC = new byte[8];
        for (int off = 0; off < plain.length; off += 8) {
            byte[] x = new byte[8];
            for (int i = 0; i < 8; i++) {
                x[i] = (byte) (plain[off + i] ^ prevC[i]);
            }
            byte[] c = block(x, k, true);
            for (int i = 0; i < 8; i++) {
                c[i] ^= prevX[i];
            }
            System.arraycopy(c, 0, out, off, 8);
            prevX = x;
            prevC = c;
        }
        return out;
    }

    /** The data, or null when the length, the padding or the trailing zeros are wrong. */
    static byte[] decrypt(byte[] in, byte[] key) {
        if (in == null || in.length % 8 != 0 || in.length < 16) {
            return null;
        }
        int[] k = words(key);
        byte[] plain = new byte[in.length];
        byte[] prevX = new byte[8];
        byte[] prevC = new byte[8];
        for (int off = 0; off < in.length; off += 8) {
            byte[] c = new byte[8];
            byte[] t = new byte[8];
            for (int i = 0; i < 8; i++) {
                c[i] = in[off + i];
                t[i] = (byte) (c[i] ^ prevX[i]);
            }
            byte[] x = block(t, k, false);
            for (int i = 0; i < 8; i++) {
                plain[off + i] = (byte) (x[i] ^ prevC[i]);
            }
            prevX = x;
            prevC = c;
        }
        int pad = plain[0] & 7;
        int len = in.length - pad - 10;
        if (len < 0) {
            return null;
        }
        for (int i = in.length - 7; i < in.length; i++) {
            if (plain[i] != 0) {
                return null;
            }
        }
        byte[] data = new byte[len];
        System.arraycopy(plain, pad + 3, data, 0, len);
        return data;
    }

    private static int[] words(byte[] key) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(key, 4 * i);
        }
        return k;
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static byte[] block(byte[] in, int[] k, boolean forward) {
        int y = readInt(in, 0);
        int z = readInt(in, 4);
        if (forward) {
            int sum = 0;
            for (int r = 0; r < 16; r++) {
                sum += DELTA;
                y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
                z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
            }
        } else {
            int sum = DELTA * 16;
            for (int r = 0; r < 16; r++) {
                z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
                y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
                sum -= DELTA;
            }
        }
        byte[] out = new byte[8];
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (y >>> (24 - 8 * i));
            out[4 + i] = (byte) (z >>> (24 - 8 * i));
        }
        return out;
    }
}
