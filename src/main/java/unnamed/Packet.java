/*
 * Builds one outbound binary frame. The constructor fills the IMEI from the first system property
 * that gives a non-empty value, and setHeader stores the per-request header values. toBytes lays
 * every field into a new array sized from the key and extra-data lengths, and writes that size
 * back into length. Callers may set public fields such as extraData, sessionKey or randomKey
 * before calling toBytes; both default keys are 32 bytes.
 */
package unnamed;

public class Packet {
    public byte[] extraData = null;
    public long uin;
    public short length;
    public byte version = 1;
    public short flags1 = 0;
    public short flags2 = 0;
    public int sequence;
    public int clientTime;
    public short command;
    public short majorVersion = 2;
    public short minorVersion = 2;
    public short bizType = 3;
    public String imei = "";
    public byte[] randomKey = new byte[32];
    public byte[] sessionKey = new byte[32];

    public Packet() {
        // Vendor-specific system properties are tried in turn until one yields a non-empty IMEI
        String iMEI = System.getProperty("com.nokia.mid.imei");
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("com.nokia.IMEI");
        }
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("com.sonyericsson.imei");
        }
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("com.sonyericsson.IMEI");
        }
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("com.samsung.imei");
        }
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("IMEI");
        }
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("phone.IMEI");
        }
        if (iMEI == null || iMEI.length() == 0) {
            iMEI = System.getProperty("com.siemens.IMEI");
        }
        // If every property lookup returns null, the IMEI becomes the empty string, so toBytes can
        // call getBytes without a null check.
        this.imei = iMEI == null ? "" : iMEI;
    }

    public final void setHeader(long uin, int sequence, int clientTime, short command) {
        this.uin = uin;
        this.sequence = sequence;
        this.clientTime = clientTime;
        this.command = command;
    }

    // Layout: 0x02, 27 header bytes, 64-byte IMEI, session key, extra data, random key, 0x03
    public final byte[] toBytes() {
        byte[] imeiBytes = this.imei.getBytes();
        int imeiLen = imeiBytes.length;
        int extLen = this.extraData != null ? this.extraData.length : 0;
        // 92 covers the start byte, 27 header bytes and the 64-byte IMEI block, and the trailing 1
        // is the end byte. With the default 32-byte keys and no extra data, the frame is 92 + 32 +
        // 0 + 32 + 1 = 157 bytes.
        int totalLen = 92 + this.sessionKey.length + extLen + 32 + 1;
        // length is computed here so that the header field at offset 5 carries the size of the
        // whole frame.
        this.length = (short) totalLen;
        byte[] data = new byte[totalLen];
        data[0] = 2;
        ByteUtil.putUInt32(data, 1, this.uin);
        ByteUtil.putShort(data, 5, this.length);
        data[7] = this.version;
        ByteUtil.putShort(data, 8, this.flags1);
        ByteUtil.putShort(data, 10, this.flags2);
        ByteUtil.putUInt32(data, 12, this.sequence);
        ByteUtil.putUInt32(data, 16, this.clientTime);
        ByteUtil.putShort(data, 20, this.command);
        ByteUtil.putShort(data, 22, this.majorVersion);
        ByteUtil.putShort(data, 24, this.minorVersion);
        ByteUtil.putShort(data, 26, this.bizType);
        // The IMEI is cut to 64 bytes or zero-padded to 64, so the session key starts at offset 92
        // whatever the IMEI length.
        byte[] imeiBuf = new byte[64];
        if (imeiLen > 0) {
            int copy = imeiLen > 64 ? 64 : imeiLen;
            ByteUtil.copyInto(imeiBuf, 0, imeiBytes, 0, copy);
        }
        ByteUtil.copyInto(data, 28, imeiBuf, 0, 64);
        ByteUtil.copyInto(data, 92, this.sessionKey, 0, this.sessionKey.length);
        // writePos tracks the next free byte after the variable-length session key and the
        // optional extra data.
        int writePos = this.sessionKey.length + 92;
        if (extLen > 0) {
            ByteUtil.copyInto(data, writePos, this.extraData, 0, extLen);
            writePos += extLen;
        }
        ByteUtil.copyInto(data, writePos, this.randomKey, 0, this.randomKey.length);
        data[writePos + this.randomKey.length] = 3;
        return data;
    }
}
