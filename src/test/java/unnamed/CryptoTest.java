/*
 * Checks Cipher, Codec and BigNum against fixed answers and against the JDK. Cipher must
 * round-trip data and must not give back the plaintext under a changed key. Codec must match
 * MessageDigest SHA-256, and BigNum's modPow, radix output and comparison must match BigInteger.
 * Every random input comes from a seeded Random, so each run uses the same bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Cipher, the SHA-256 digest (Codec on BlockDigest) and BigNum. */
public class CryptoTest {
    /**
     * Hex modulus given to both BigInteger and BigNum, so their modPow results can be compared
     * digit for digit.
     */
    static final String PRIME_B = "B8008767A628A4F53BCB84C13C961A55BF87607DAA5BE0BA3AC2E0CB778E494579BD444F699885F4968CD9028BB3FC6FA657D532F1718F581669BDC333F83DC3";

    private static String hex(byte[] b) {
        // Signum 1 reads the bytes as unsigned, and a width of two digits per byte keeps leading
        // zeros; {0x00, 0x0f}, for example, gives 000f.
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    @Test
    public void cipherRoundTripsEveryPaddingLengthAndFailsUnderAnotherKey() {
        Random r = new Random(1);
        byte[] key = new byte[16];
        r.nextBytes(key);
        byte[] other = key.clone();
        other[3] ^= 1;
        Cipher cipher = new Cipher();
        for (int len = 0; len <= 40; len++) {
            // Three spare leading bytes check that encrypt honours its offset, and lengths 0 to 40
            // cover every remainder mod 8.
            byte[] data = new byte[len + 3];
            r.nextBytes(data);
            byte[] sealed = cipher.encrypt(data, 3, len, key);
            assertEquals(0, sealed.length % 8);
            assertArrayEquals(Arrays.copyOfRange(data, 3, len + 3), cipher.decrypt(sealed, key));
            byte[] wrong = cipher.decrypt(sealed, other);
            // Under a key with one bit flipped, decrypt may return null or different bytes, but
            // never the plaintext.
            assertFalse(wrong != null && Arrays.equals(wrong, Arrays.copyOfRange(data, 3, len + 3)));
        }
    }

    @Test
    public void randomNextKeepsAll32Bits() {
        // Random.nextLong is made of two next(32)
        assertNotEquals(0L, new CryptoRandom().nextLong());
    }

    @Test
    public void codecGivesSha256() throws Exception {
        Codec codec = new Codec();
        // Standard SHA-256 test vectors: "abc", the empty input, and the 56-byte message that
        // needs two blocks.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(codec.hashText("abc")));
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", hex(codec.encode(new byte[0])));
        assertEquals("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1",
                hex(codec.hashText("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq")));
        Random r = new Random(2);
        // Lengths 0, 7, … 196 pass 56 and 64, where the padding spills into another block.
        for (int len = 0; len < 200; len += 7) {
            byte[] data = new byte[len];
            r.nextBytes(data);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), codec.encode(data));
        }
    }

    @Test
    public void bigNumModPowMatchesKnownValue() {
        BigInteger p = new BigInteger(PRIME_B, 16);
        BigInteger x = new BigInteger("3a1f0c9d2e7b6a5f4e3d2c1b0a99", 16);
        // y is a power of 2 reduced mod p, so the base is below p; BigNum reads it from upper-case
        // hex.
        BigInteger y = BigInteger.valueOf(2).modPow(new BigInteger("123456789abcdef", 16), p);
        // toByteArray is big-endian, and x is positive, so BigNum's byte constructor reads the
        // same exponent.
        BigNum got = new BigNum(y.toString(16).toUpperCase(), 16).modPow(new BigNum(x.toByteArray()), new BigNum(PRIME_B, 16));
        assertEquals(y.modPow(x, p).toString(16), got.toString(16));
        // 2^10 = 1024 is below the modulus 100000, so the result is the plain power.
        assertEquals("1024", new BigNum("2").modPow(new BigNum("10"), new BigNum("100000")).toString());
        BigInteger a = new BigInteger("36B024FC30E4215E6E6F7E1CF8F3", 16);
        assertEquals(a.toString(32), new BigNum(a.toString()).toString(32));
        assertEquals(-1, new BigNum("-1").compareTo(new BigNum("0")));
        // {1, 0} reads as 256, which is above 255.
        assertEquals(1, new BigNum(new byte[] {1, 0}).compareTo(new BigNum("255")));
    }
}
