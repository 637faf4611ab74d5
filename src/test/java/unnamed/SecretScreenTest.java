/*
 * Checks SecretScreen's key material against values recomputed here with BigInteger and SHA-256.
 * Each test gets a screen built without running any of its constructors, with timeSource filled
 * and initKeys called. The tests then compare the screen's public key, session key, serial and
 * check code with the expected values. Helpers read private fields by reflection and strip
 * BigInteger's sign byte so the digests match.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * SecretScreen's rules: the key exchange, the serial (init code) and the check code. The screen is
 * made without its constructor (which needs the whole UI); its key fields are set as that would.
 */
public class SecretScreenTest {
    private static final BigInteger PRIME_A = new BigInteger("36B024FC30E4215E6E6F7E1CF8F3", 16);
    /**
     * PRIME_B is the modulus for the key exchange; PRIME_A is used only for the serial.
     */
    private static final BigInteger PRIME_B = new BigInteger(CryptoTest.PRIME_B, 16);
    private SecretScreen screen;

    /**
     * Uses the serialization constructor from ReflectionFactory, which runs only Object's
     * no-argument constructor, so no constructor of c or its superclasses runs and every field
     * keeps its default (null, 0, false); Class.forName throws ClassNotFoundException on a runtime
     * without that class.
     */
    static Object bare(Class<?> c) throws Exception {
        Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
        Object factory = rf.getMethod("getReflectionFactory").invoke(null);
        Constructor<?> k = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                .invoke(factory, c, Object.class.getDeclaredConstructor());
        return k.newInstance();
    }

    private Object field(String name) throws Exception {
        Field f = SecretScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * toByteArray gives two's complement, so a magnitude with its top bit set gets a leading zero
     * byte, e.g. 0x80 becomes {0x00, 0x80}; dropping that byte gives the plain big-endian bytes,
     * and the length check keeps zero as {0}.
     */
    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    @Before
    public void makeScreen() throws Exception {
        screen = (SecretScreen) bare(SecretScreen.class);
        // bare leaves timeSource null, so it is filled with another bare instance before initKeys
        // runs.
        Field f = SecretScreen.class.getDeclaredField("timeSource");
        f.setAccessible(true);
        f.set(screen, bare(TimeSettings.class));
        screen.initKeys();
    }

    private BigInteger privateKey() throws Exception {
        // The private key is a BigNum, so it is carried over to BigInteger through its hex text.
        return new BigInteger(((BigNum) field("privateKey")).toString(16), 16);
    }

    @Test
    public void keyExchangeGivesBothSidesTheSameKey() throws Exception {
        BigInteger x = privateKey();
        assertTrue(x.signum() > 0 && x.bitLength() <= 110);
        assertEquals(BigInteger.valueOf(2).modPow(x, PRIME_B), new BigInteger(screen.generateKeyString(), 16));

        // y plays the other side's secret: the screen gets 2^y mod p in upper-case hex, and
        // (2^x)^y mod p computed here must equal what the screen derives; the session key is the
        // SHA-256 of those magnitude bytes and the share key is its first 16 bytes.
        BigInteger y = new BigInteger("5f3a9c0d1e2b4a6978", 16);
        screen.setServerPublicKey(BigInteger.valueOf(2).modPow(y, PRIME_B).toString(16).toUpperCase());
        byte[] shared = unsigned(new BigInteger(screen.generateKeyString(), 16).modPow(y, PRIME_B));
        screen.deriveSessionKey();
        assertArrayEquals(sha256(shared), screen.sessionCode);
        assertArrayEquals(Arrays.copyOf(sha256(shared), 16), screen.getShareKeyBytes());
    }

    @Test
    public void initCodeIsTheSerialOfThePrivateKeyInGroupsOfSix() throws Exception {
        String code = screen.getFormattedSerial();
        // Four groups of six characters with dashes at 6, 13 and 20 make 24 + 3 = 27.
        assertEquals(27, code.length());
        assertEquals("---", "" + code.charAt(6) + code.charAt(13) + code.charAt(20));
        String serial = code.replace("-", "");
        assertTrue(serial.startsWith("22"));
        assertFalse(serial.contains("I") || serial.contains("O"));
        BigInteger n = new BigInteger(serial.substring(2).replace('Y', 'I').replace('X', 'O'), 32);
        assertEquals(BigInteger.valueOf(2).modPow(privateKey(), PRIME_A), n);
    }

    @Test
    public void checkCodeIsFoldedFromTheSerialsDigest() throws Exception {
        byte[] h = sha256(((String) field("serialCode")).getBytes("US-ASCII"));
        char[] expected = new char[4];
        // Folds the 64 nibbles of the 32-byte digest: digit i sums nibbles i, i+4, …, i+60 (high
        // half for even indexes, low half for odd) and keeps the sum mod 10; e.g. digit 1 adds the
        // low nibbles of bytes 0, 2, 4, …, 30.
        for (int i = 0; i < 4; i++) {
            int sum = 0;
            for (int j = 0; j < 16; j++) {
                int nibble = i + j * 4;
                sum += (nibble & 1) == 0 ? (h[nibble / 2] & 0xff) >> 4 : h[nibble / 2] & 15;
            }
            expected[i] = (char) ('0' + sum % 10);
        }
        assertTrue(screen.verifyCode(expected));
        char[] wrong = expected.clone();
        // Adds 1 to the last digit mod 10, so a 9 wraps to 0 and the code always differs.
        wrong[3] = (char) ('0' + (wrong[3] - '0' + 1) % 10);
        assertFalse(screen.verifyCode(wrong));
        // A code one digit short and a null code are both refused.
        assertFalse(screen.verifyCode(Arrays.copyOf(expected, 3)));
        assertFalse(screen.verifyCode(null));
    }
}
