/*
 * Holds the token's key material, turns it into codes and serials, and offers static drawing
 * helpers for titled screens. Construction sizes the font from the screen width, wires up a
 * TimeSettings and a DateTimeScreen, and restores the session code, interval and time offset from
 * ConfigStore. initKeys seeds a random private key and derives the serial. activate then derives a
 * session code from that key if none is held, persists it with save and hands it to the
 * TimeSettings. computeDigits feeds the 16-digit display and numeric codes, and the key-exchange
 * methods raise a server public value to the private key modulo primeB.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SecretScreen extends Canvas {
    private static int storeKey;
    private static long lastTick;
    public static int margin;
    private static Font font;
    private static int fontHeight;
    static int screenWidth;
    private static int screenHeight;
    private static final BigNum primeA;
    private static final BigNum primeB;
    /**
     * The value -1 keeps needsActivation true, as long as no session code is held, until initKeys
     * builds a random key.
     */
    private BigNum privateKey = new BigNum("-1");
    private final BigNum secretBase = new BigNum("3528FD22349FCA75C903B482135A", 16);
    /**
     * Set from hex by setServerPublicKey; deriveSessionKey and getShareKeyBytes raise it to the
     * private key modulo primeB.
     */
    private BigNum serverPublicKey = new BigNum("-1");
    /**
     * Persisted by save, restored by the constructor, passed to TimeSettings by activate, and the
     * input to computeDigits.
     */
    public byte[] sessionCode;
    private String serialCode;
    private CryptoRandom random;
    private TimeSettings timeSource;
    private DateTimeScreen view;
    private Calendar calendar;
    private Date now;

    static {
        storeKey = ConfigStore.allocateKey();
        lastTick = 0L;
        margin = 4;
        primeA = new BigNum("36B024FC30E4215E6E6F7E1CF8F3", 16);
        primeB = new BigNum("B8008767A628A4F53BCB84C13C961A55BF87607DAA5BE0BA3AC2E0CB778E494579BD444F699885F4968CD9028BB3FC6FA657D532F1718F581669BDC333F83DC3", 16);
    }

    public SecretScreen(MIDlet app, MainScreen mainScreen) {
        byte[] blob;
        // The screen size is kept in statics so that the static drawTitle helper can use it.
        screenWidth = mainScreen.canvas.getWidth();
        screenHeight = mainScreen.canvas.getHeight();
        Display.getDisplay(app);
        this.timeSource = new TimeSettings(mainScreen);
        // The MainScreen's tokenScreen becomes this TimeSettings, so any screen that goes through
        // mainScreen.tokenScreen shares its offset and interval with this object.
        mainScreen.tokenScreen = this.timeSource;
        this.view = new DateTimeScreen(mainScreen, this);
        // Widths under 176 get the small font and a 3-pixel margin, widths under 240 get the small
        // font with the default margin of 4, and wider screens get the medium font; in MIDP, size
        // 8 is SMALL and 0 is MEDIUM.
        if (getWidth() < 176) {
            margin = 3;
            font = Font.getFont(0, 0, 8);
            fontHeight = font.getHeight();
        } else if (getWidth() < 240) {
            font = Font.getFont(0, 0, 8);
            fontHeight = font.getHeight();
        } else {
            font = Font.getFont(0, 0, 0);
            fontHeight = font.getHeight();
        }
        this.timeSource.setFont(font);
        this.timeSource.layoutSize(screenWidth, screenHeight);
        this.view.setLayout(font, screenWidth, screenHeight);
        SecretScreen secretScreen4 = this;
        // The stored layout matches save: int code length, code bytes, int stamp length, stamp
        // bytes, int interval seconds, long time offset. With no stored record, every field keeps
        // its default.
        byte[] data = ConfigStore.read(storeKey);
        if (data != null) {
            try {
                DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
                int length = reader.readInt();
                if (length > 0) {
                    byte[] raw = new byte[length];
                    reader.read(raw);
                    blob = new byte[length];
                    System.arraycopy(raw, 0, blob, 0, length);
                    secretScreen4.sessionCode = blob;
                }
                int stampLen = reader.readInt();
                if (stampLen > 0) {
                    byte[] raw = new byte[stampLen];
                    reader.read(raw);
                    // A stamp slot that is not 8 bytes, or whose first byte is not zero, discards
                    // the stored code, resets the offset to 0 and the interval to 30, and rewrites
                    // the record before returning.
                    if (raw.length != 8) {
                        reader.close();
                        secretScreen4.sessionCode = null;
                        secretScreen4.timeSource.setTimeOffset(0L);
                        secretScreen4.timeSource.setIntervalSeconds(30);
                        secretScreen4.save();
                        return;
                    }
                    if (raw[0] != 0) {
                        secretScreen4.sessionCode = null;
                        secretScreen4.timeSource.setTimeOffset(0L);
                        secretScreen4.timeSource.setIntervalSeconds(30);
                        secretScreen4.save();
                        return;
                    }
                }
                // The int read here is applied as the interval in seconds and the following long
                // as the time offset, in the same order that save writes them.
                int offset = reader.readInt();
                secretScreen4.timeSource.setIntervalSeconds(offset);
                long base = reader.readLong();
                secretScreen4.timeSource.setTimeOffset(base);
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
                secretScreen4.sessionCode = null;
                secretScreen4.timeSource.setIntervalSeconds(30);
                secretScreen4.timeSource.setTimeOffset(0L);
            }
            new StringBuffer("initCode: ").append(secretScreen4.sessionCode).toString();
            return;
        }
    }

    public final boolean isCodeEmpty() {
        return this.sessionCode == null || this.sessionCode.length == 0;
    }

    /**
     * True while privateKey.compareTo(0) is not 1 (the key starts at -1) and no session code is
     * held; TimeSyncScreen calls initKeys in that case.
     */
    public final boolean needsActivation() {
        return this.privateKey.compareTo(new BigNum("0")) != 1 && (this.sessionCode == null || this.sessionCode.length == 0);
    }

    // Folds the nibbles of the double-hashed session code into 16 decimal digits
    private int[] computeDigits() {
        Codec codec = new Codec();
        byte[] hashed = codec.encode(new Codec().encode(this.sessionCode));
        // The loop below reads nibble indexes up to 15 + 3*16 = 63, so the double hash must yield
        // at least 32 bytes. Each nibble is 0..15, so each sum is 0..60.
        byte[] nibbles = new byte[hashed.length << 1];
        for (int i = 0; i < hashed.length; i++) {
            nibbles[i << 1] = (byte) ((hashed[i] & 0xFF) >>> 4);
            nibbles[(i << 1) + 1] = (byte) (hashed[i] & 15);
        }
        int[] digits = new int[16];
        for (int i = 0; i < 16; i++) {
            int sum = 0;
            for (int j = 0; j < 4; j++) {
                sum += nibbles[i + j * 16];
            }
            // Digit i is (n[i] + n[i+16] + n[i+32] + n[i+48]) mod 10; for example, nibbles 15, 9,
            // 0 and 4 sum to 28, giving digit 8.
            digits[i] = sum % 10;
        }
        // A zero lead digit becomes 1, so the 16-digit string never starts with 0.
        if (digits[0] == 0) {
            digits[0] = 1;
        }
        return digits;
    }

    /**
     * Accepts exactly four characters. Digit i is the sum of the 16 nibbles i, i+4, ..., i+60 of
     * the serial's hash, mod 10, so that hash needs at least 32 bytes. Character.digit returns -1
     * for a non-digit character, which never equals a digit from 0 to 9, so such input returns
     * false.
     */
    public final boolean verifyCode(char[] userInput) {
        if (!(userInput == null || userInput.length != 4)) {
            int[] digits = new int[4];
            Codec codec = new Codec();
            byte[] hashed = codec.hashText(this.serialCode);
            byte[] nibbles = new byte[hashed.length << 1];
            for (int i = 0; i < hashed.length; i++) {
                nibbles[i << 1] = (byte) ((hashed[i] & 0xFF) >>> 4);
                nibbles[(i << 1) + 1] = (byte) (hashed[i] & 15);
            }
            for (int i = 0; i < 4; i++) {
                int sum = 0;
                for (int j = 0; j < 16; j++) {
                    sum += nibbles[i + j * 4];
                }
                digits[i] = sum % 10;
            }
            return digits[0] == Character.digit(userInput[0], 10) && digits[1] == Character.digit(userInput[1], 10) && digits[2] == Character.digit(userInput[2], 10) && digits[3] == Character.digit(userInput[3], 10);
        }
        return false;
    }

    public final String getFormattedSerial() {
        String result = "";
        // Only a 24-character serial is grouped, which is the length generateSerial gives when the
        // power fits in 22 base-32 digits; any other serial yields the empty string.
        if (this.serialCode != null && this.serialCode.length() == 24) {
            StringBuffer sb = new StringBuffer(this.serialCode);
            // Dashes go in from right to left so that each earlier index still points into the
            // unchanged prefix; 24 characters become four groups of six joined by dashes.
            sb.insert(18, '-');
            sb.insert(12, '-');
            sb.insert(6, '-');
            result = sb.toString();
        }
        return result;
    }

    // "22" followed by 2^privateKey mod primeA in base 32, zero-padded to 22 chars, with I/O swapped for Y/X
    private String generateSerial() {
        String hex = new BigNum("2").modPow(this.privateKey, primeA).toString(32).toUpperCase();
        int len = hex.length();
        // Padding prepends 22 - len zeros, where len is taken once from the unpadded string; a
        // result longer than 22 digits is not truncated.
        if (len < 22) {
            for (int i = 0; i < 22 - len; i++) {
                hex = new StringBuffer("0").append(hex).toString();
            }
        }
        String prefixed = new StringBuffer("22").append(hex).toString();
        char[] chars = prefixed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 'I') {
                chars[i] = 'Y';
            } else if (chars[i] == 'O') {
                chars[i] = 'X';
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Returns 2 raised to the private key modulo primeB, in upper-case hex. deriveSessionKey and
     * getShareKeyBytes use the same modulus, but with the server's value as the base.
     */
    public final String generateKeyString() {
        return new BigNum("2").modPow(this.privateKey, primeB).toString(16).toUpperCase();
    }

    public final void deriveSessionKey() {
        // Uses the value set by setServerPublicKey. The hex digits of the shared value are
        // converted to bytes and encoded with Codec to form the session code.
        BigNum derived = this.serverPublicKey.modPow(this.privateKey, primeB);
        this.sessionCode = new Codec().encode(ByteUtil.hexToBytes(derived.toString(16)));
    }

    public final void initKeys() {
        byte[] keyBytes = new byte[14];
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }
        int hash = Runtime.getRuntime().hashCode();
        this.random = new CryptoRandom();
        CryptoRandom r2 = new CryptoRandom();
        StringBuffer sb = new StringBuffer();
        sb.append(platform).append(r2.nextInt()).append(System.currentTimeMillis()).append(hash).append(new Object().hashCode());
        this.random.setSeed(sb.toString().getBytes());
        // Bytes 1 to 13 are drawn one at a time. After each byte, the main generator is reseeded
        // from a new string of the current time, r2 output and hash codes, with the platform name
        // inserted at a random position.
        for (int i = 1; i < keyBytes.length; i++) {
            // Math.abs of Integer.MIN_VALUE stays negative, but its remainder by 256 is 0, so
            // every value here is from 0 to 255 before the cast.
            keyBytes[i] = (byte) (Math.abs(this.random.nextInt()) % 256);
            r2.setSeed(r2.randomBytes(i));
            String tick = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();
            StringBuffer sb2 = new StringBuffer();
            sb2.append(tick).append(r2.nextInt()).append(hash).append(new Object().hashCode());
            int insertPos = Math.abs(r2.nextInt()) % sb2.length();
            sb2.insert(insertPos, platform);
            this.random.setSeed(sb2.toString().getBytes());
        }
        // The leading byte is drawn last and kept to 0..63 by the same remainder rule.
        keyBytes[0] = (byte) (Math.abs(this.random.nextInt()) % 64);
        this.privateKey = new BigNum(keyBytes);
        this.calendar = Calendar.getInstance();
        this.now = new Date(System.currentTimeMillis() + this.timeSource.getTimeOffset());
        this.calendar.setTime(this.now);
        this.serialCode = generateSerial();
    }

    public final void activate() {
        if (this.sessionCode == null || this.sessionCode.length == 0) {
            BigNum hashed = this.secretBase.modPow(this.privateKey, primeA);
            String hex = hashed.toString(32).toUpperCase();
            char[] chars = hex.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == 'I') {
                    chars[i] = 'Y';
                } else if (chars[i] == 'O') {
                    chars[i] = 'X';
                }
            }
            String prefix = String.valueOf(chars);
            this.serialCode = generateSerial();
            this.sessionCode = new Codec().hashText(new StringBuffer(String.valueOf(prefix)).append(this.serialCode).toString());
            save();
        }
        this.timeSource.setKey(this.sessionCode);
        this.timeSource.tick();
    }

    public final void clearCode() {
        this.sessionCode = null;
    }

    /**
     * Writes the layout that the constructor reads. A null or empty code is stored as length 0
     * with no bytes, which the constructor reads back by leaving sessionCode unset.
     */
    public final void save() {
        ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outBuf);
        try {
            int codeLen;
            byte[] code = this.sessionCode;
            if (code == null || code.length == 0) {
                codeLen = 0;
            } else {
                codeLen = code.length;
            }
            dataOut.writeInt(codeLen);
            if (codeLen > 0) {
                dataOut.write(code);
            }
            // The stamp written is eight zero bytes, which passes the constructor's check for an
            // 8-byte slot with a zero first byte.
            long epoch = 0L;
            // 8-byte big-endian timestamp slot
            byte[] stampBytes = new byte[8];
            stampBytes[0] = (byte) ((epoch & -72057594037927936L) >> 56);
            stampBytes[1] = (byte) ((epoch & 71776119061217280L) >> 48);
            stampBytes[2] = (byte) ((epoch & 280375465082880L) >> 40);
            stampBytes[3] = (byte) ((epoch & 1095216660480L) >> 32);
            stampBytes[4] = (byte) ((epoch & 4278190080L) >> 24);
            stampBytes[5] = (byte) ((epoch & 16711680) >> 16);
            stampBytes[6] = (byte) ((epoch & 65280) >> 8);
            stampBytes[7] = (byte) (epoch & 255);
            byte[] timeBytes = stampBytes;
            int i = stampBytes.length;
            dataOut.writeInt(i);
            if (i > 0) {
                dataOut.write(timeBytes);
            }
            dataOut.writeInt(this.timeSource.getIntervalSeconds());
            dataOut.writeLong(this.timeSource.getTimeOffset());
            // The record is written and the store saved before the stream is closed; any exception
            // is printed and not rethrown.
            ConfigStore.write(storeKey, outBuf.toByteArray());
            ConfigStore.save();
            dataOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getDisplayCode() {
        int[] digits = computeDigits();
        StringBuffer s = new StringBuffer();
        for (int digit : digits) {
            s.append(digit);
        }
        // Inserting from the right keeps earlier indexes valid, which gives four groups of four,
        // such as 1234-5678-9012-3456.
        s.insert(12, '-');
        s.insert(8, '-');
        s.insert(4, '-');
        return s.toString();
    }

    public final long getNumericCode() {
        try {
            int[] digits = computeDigits();
            StringBuffer sb = new StringBuffer();
            for (int digit : digits) {
                sb.append(digit);
            }
            // The first digit is never 0, so this is a 16-digit value of at most 9999999999999999,
            // which fits in a long; any exception returns 0.
            return Long.parseLong(sb.toString());
        } catch (Exception e) {
            return 0L;
        }
    }

    protected final void paint(Graphics g) {
    }

    /**
     * Fills a 3-pixel header strip, then draws a 23-pixel-high gradient, a divider at y 23 and the
     * text centred across the screen width. The text top is offset by (24 - fontHeight) / 2, and
     * anchor 4|16 is LEFT|TOP.
     */
    public static void drawTitle(String text, Graphics g, int y) {
        int frameHeight = 23;
        Graphics gfx = g;
        int top = y;
        gfx.setColor(MainScreen.theme.headerColor);
        gfx.fillRect(margin, top, (screenWidth - margin) - 2, 3);
        DrawUtil.drawGradient(0, top, screenWidth, frameHeight, Colors.gradientTop, Colors.gradientBottom, 1, false, gfx);
        gfx.setColor(Colors.lineColor);
        gfx.drawLine(0, frameHeight, screenWidth, frameHeight);
        gfx.setColor(Colors.titleTextColor);
        gfx.setFont(font);
        gfx.drawString(text, (screenWidth - font.stringWidth(text)) / 2, top + ((frameHeight + 1) - fontHeight) / 2, 4 | 16);
    }

    /**
     * Draws only when index lies in 0..count-1 and count is not 1; a count of 0 fails the index
     * check. The thumb is (height-2)/count tall, at least 8, and moves along the track in
     * proportion to index. For example, height 202, count 5 and index 2 give a 40-pixel thumb at y
     * 24 + 160*2/4 + 1 = 105.
     */
    public static void drawScrollbar(int index, int count, int x, int unused, int height, Graphics g) {
        Graphics gfx = g;
        int clipTop = 24;
        int clipLeft = x;
        int clipBottom = height;
        if (index >= 0 && index <= count - 1 && count != 1 && count > -1) {
            gfx.setColor(Colors.lineColor);
            int barHeight = (clipBottom - 2) / count;
            if (barHeight < 8) {
                barHeight = 8;
            }
            int barY = clipTop + ((clipBottom - 2) - barHeight) * index / (count - 1) + 1;
            gfx.drawLine(clipLeft + 1, clipTop, clipLeft + 1, (clipTop + clipBottom) - 1);
            gfx.fillRect(clipLeft, barY, 3, barHeight);
        }
    }

    public final void setServerPublicKey(String hex) {
        this.serverPublicKey = new BigNum(hex, 16);
    }

    /**
     * Computes the same shared value as deriveSessionKey but passes its bytes to Cipher.deriveKey
     * instead of Codec, and leaves sessionCode unchanged.
     */
    public final byte[] getShareKeyBytes() {
        String hexKey = this.serverPublicKey.modPow(this.privateKey, primeB).toString(16);
        byte[] shareKey = ByteUtil.hexToBytes(hexKey);
        new StringBuffer("shareKey = ").append(hexKey).toString();
        return Cipher.deriveKey(shareKey);
    }
}
