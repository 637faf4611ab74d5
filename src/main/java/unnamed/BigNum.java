package unnamed;

/**
 * Big integers for the key exchange (CLDC has no java.math): a sign and a magnitude of 32-bit
 * words, least significant first, with no leading zero words (zero has none).
 */
public final class BigNum {
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private final boolean negative;
    private final int[] mag;

    /** A decimal number, optionally led by '-'. */
    public BigNum(String text) {
        this(text, 10);
    }

    /** A number in the radix (2 to 36, digits of either case), optionally led by '-'. */
    public BigNum(String text, int radix) {
        boolean minus = text.startsWith("-");
        int[] m = new int[0];
        for (int i = minus ? 1 : 0; i < text.length(); i++) {
            int digit = Character.digit(text.charAt(i), radix);
            if (digit < 0) {
                throw new NumberFormatException(text);
            }
            m = mulAdd(m, radix, digit);
        }
        this.mag = m;
        this.negative = minus && m.length > 0;
    }

    /** The non-negative number whose big-endian bytes these are. */
    public BigNum(byte[] bytes) {
        int[] m = new int[(bytes.length + 3) / 4];
        for (int i = 0; i < bytes.length; i++) {
            int pos = bytes.length - 1 - i;
            m[i / 4] |= (bytes[pos] & 0xff) << (8 * (i % 4));
        }
        this.mag = trim(m);
        this.negative = false;
    }

    /** The number value (NumberValue's base carries nothing into it). */
    BigNum(BaseValue base, int value) {
        this(String.valueOf(value), 10);
    }

    private BigNum(int[] mag) {
        this.mag = trim(mag);
        this.negative = false;
    }

    /** -1, 0 or 1 as this is less than, equal to or greater than other. */
    public final int compareTo(BigNum other) {
        if (negative != other.negative) {
            return negative ? -1 : 1;
        }
        int c = compare(mag, other.mag);
        return negative ? -c : c;
    }

    /** this ^ exponent mod modulus, in 0 .. modulus - 1; the exponent must not be negative. */
    public final BigNum modPow(BigNum exponent, BigNum modulus) {
        if (exponent.negative) {
            throw new ArithmeticException("negative exponent");
        }
        int[] m = modulus.mag;
        int[] base = mod(mag, m);
        if (negative && base.length > 0) {
            base = subtract(m, base);
        }
        int[] result = mod(new int[] {1}, m);
        for (int bit = bitLength(exponent.mag) - 1; bit >= 0; bit--) {
            result = mod(multiply(result, result), m);
            if ((exponent.mag[bit >>> 5] & (1 << (bit & 31))) != 0) {
                result = mod(multiply(result, base), m);
            }
        }
        return new BigNum(result);
    }

    /** The digits in the radix (2 to 36), lower case, led by '-' when negative. */
    public final String toString(int radix) {
        if (mag.length == 0) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        int[] m = mag;
        while (m.length > 0) {
            long rem = 0;
            int[] q = new int[m.length];
            for (int i = m.length - 1; i >= 0; i--) {
                long cur = (rem << 32) | (m[i] & 0xffffffffL);
                q[i] = (int) (cur / radix);
                rem = cur % radix;
            }
            sb.append(DIGITS.charAt((int) rem));
            m = trim(q);
        }
        if (negative) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }

    public final String toString() {
        return toString(10);
    }

    private static int[] trim(int[] m) {
        int len = m.length;
        while (len > 0 && m[len - 1] == 0) {
            len--;
        }
        if (len == m.length) {
            return m;
        }
        int[] t = new int[len];
        System.arraycopy(m, 0, t, 0, len);
        return t;
    }

    private static int[] mulAdd(int[] m, int mul, int add) {
        int[] out = new int[m.length + 1];
        long carry = add;
        for (int i = 0; i < m.length; i++) {
            long cur = (m[i] & 0xffffffffL) * mul + carry;
            out[i] = (int) cur;
            carry = cur >>> 32;
        }
        out[m.length] = (int) carry;
        return trim(out);
    }

    private static int compare(int[] a, int[] b) {
        if (a.length != b.length) {
            return a.length < b.length ? -1 : 1;
        }
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return (a[i] & 0xffffffffL) < (b[i] & 0xffffffffL) ? -1 : 1;
            }
        }
        return 0;
    }

    /** a - b for a >= b. */
    private static int[] subtract(int[] a, int[] b) {
        int[] out = new int[a.length];
        long borrow = 0;
        for (int i = 0; i < a.length; i++) {
            long cur = (a[i] & 0xffffffffL) - (i < b.length ? b[i] & 0xffffffffL : 0) - borrow;
            out[i] = (int) cur;
            borrow = cur < 0 ? 1 : 0;
        }
        return trim(out);
    }

    private static int[] multiply(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            long carry = 0;
            long ai = a[i] & 0xffffffffL;
            for (int j = 0; j < b.length; j++) {
                long cur = ai * (b[j] & 0xffffffffL) + (out[i + j] & 0xffffffffL) + carry;
                out[i + j] = (int) cur;
                carry = cur >>> 32;
            }
            out[i + b.length] = (int) carry;
        }
        return trim(out);
    }

    private static int bitLength(int[] m) {
        if (m.length == 0) {
            return 0;
        }
        int top = m[m.length - 1];
        int bits = 0;
        while (top != 0) {
            bits++;
            top >>>= 1;
        }
        return (m.length - 1) * 32 + bits;
    }

    /** a mod m, one bit of a at a time: shift the remainder in, subtract m when it fits. */
    private static int[] mod(int[] a, int[] m) {
        int[] r = new int[m.length + 1];
        for (int bit = bitLength(a) - 1; bit >= 0; bit--) {
            for (int i = r.length - 1; i > 0; i--) {
                r[i] = (r[i] << 1) | (r[i - 1] >>> 31);
            }
            r[0] = (r[0] << 1) | ((a[bit >>> 5] >>> (bit & 31)) & 1);
            if (compareWords(r, m) >= 0) {
                long borrow = 0;
                for (int i = 0; i < r.length; i++) {
                    long cur = (r[i] & 0xffffffffL) - (i < m.length ? m[i] & 0xffffffffL : 0) - borrow;
                    r[i] = (int) cur;
                    borrow = cur < 0 ? 1 : 0;
                }
            }
        }
        return trim(r);
    }

    /** Compares r (possibly with leading zero words) with the trimmed m. */
    private static int compareWords(int[] r, int[] m) {
        for (int i = r.length - 1; i >= m.length; i--) {
            if (r[i] != 0) {
                return 1;
            }
        }
        for (int i = m.length - 1; i >= 0; i--) {
            if (r[i] != m[i]) {
                return (r[i] & 0xffffffffL) < (m[i] & 0xffffffffL) ? -1 : 1;
            }
        }
        return 0;
    }
}
