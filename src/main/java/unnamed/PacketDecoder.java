package unnamed;

/**
 * Reads an answer of the token server into a response object (ItemBase or one of its kinds).
 *
 * Request (Packet.toBytes, all numbers big-endian, total 157 + n bytes):
 *   0       0x02
 *   1..4    account number (uint32; setHeader's first argument)
 *   5..6    total length
 *   7       version 1
 *   8..11   two shorts, 0
 *   12..15  sequence number of the request (uint32)
 *   16..19  client time, seconds since 1970 UTC (uint32)
 *   20..21  command: 1 server time, 2 SMS port, 3 exchange public keys, 4 bind, 5 bind another
 *           account, 6 unbind, 7 download the seed
 *   22..27  shorts 2, 2, 3 (major, minor version, business type)
 *   28..91  IMEI, ASCII, zero padded (64 bytes)
 *   92..123 session key, 32 zero bytes
 *   124..   extra data, n bytes:
 *           1, 2: none
 *           3: key type (short, 2), the public key 2^x mod SecretScreen's primeB as upper-case
 *              hex ASCII zero padded to 260 bytes, serial (8 bytes)
 *           4: serial (8), bind type (1 byte, 6), token code as ASCII digits zero padded to 16
 *           5: serial (8), the token's numeric serial (8), bind type (1, 6), token code (16)
 *           6: serial (8), bind type (1, 6), token code (16)
 *           7: serial (8)
 *   then    random key, 32 zero bytes
 *   last    0x03
 *
 * Answer (read here; all numbers big-endian):
 *   0       0x02
 *   1..19   as in the request (not read)
 *   20..21  command + 100 (TokenClient dispatches on it)
 *   22..27  as in the request (not read)
 *   28..29  result (signed short, 0 = success; 1 on command 3 = the SMS has not arrived yet,
 *           10 on command 4 = bound, download the seed)
 *   30..33  server time, seconds since 1970 UTC (uint32)
 *   34..35  message length m
 *   36..    message, m bytes UTF-8 (may be empty; shown to the user)
 *   36+m..  extra data, up to the last byte:
 *           101, 104, 105, 106: none
 *           102: SMS port as ASCII digits, zero padded to 32 bytes
 *           103: the server's public key 2^y mod primeB as hex ASCII, zero padded to 260 bytes
 *           107: always 257 bytes, also on failure: bytes 0..255 the seed block zero padded,
 *                byte 256 its length. The seed block is Cipher.encrypt under
 *                Cipher.deriveKey(the shared key's bytes) of: 32-byte seed, time in seconds
 *                (4 bytes at 32), serial (8 bytes at 36), 128-byte signature (at 44)
 *   last    0x03
 */
public final class PacketDecoder {

    /** Offset of the result, the first byte after the 28 header bytes. */
    static final int BODY = 28;

    /**
     * Fills result, serverTime, message and extraData of the response from the answer's bytes.
     */
    public static void decode(ItemBase response, byte[] data) {
        // The result is a signed short at 28, and the server time the uint32 at 30, cast to int.
        response.result = ByteUtil.readShort(data, BODY);
        response.serverTime = (int) ByteUtil.readUInt32(data, BODY + 2);
        // The message length is unsigned: masking turns a raw short such as -1 into 65535 rather
        // than a negative length.
        int messageLength = ByteUtil.readShort(data, BODY + 6) & 0xffff;
        int messageStart = BODY + 8;
        response.message = ByteUtil.readString(data, messageStart, messageLength);
        int extraStart = messageStart + messageLength;
        // Extra data runs up to the final 0x03 byte but not including it. Example: a 300-byte
        // answer with a 4-byte message has extraStart 40, so 259 bytes (40..298) are taken. The
        // length goes negative if the answer is shorter than its header and message.
        response.extraData = new byte[data.length - 1 - extraStart];
        ByteUtil.copyInto(response.extraData, 0, data, extraStart, response.extraData.length);
    }
}
