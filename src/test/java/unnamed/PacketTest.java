/*
 * Checks TokenClient's binary packets: Packet.toBytes lays out a request, and answers built by
 * answer pass through handleResponse to a Listener. The Listener is a dynamic proxy that records
 * each call as its method name followed by its arguments. Each test compares that list of calls
 * with what its answers should produce.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The token server's binary packets: the request TokenClient sends and the answers it reads. */
public class PacketTest {

    /** An answer laid out as PacketDecoder's comment says, written without ByteUtil. */
    static byte[] answer(int command, int result, long time, String message, byte[] extra) {
        byte[] m = message.getBytes(StandardCharsets.UTF_8);
        // The fixed part is 37 bytes: start byte 2, a 4-byte int and the total length, command
        // plus 100 at 20, then at 28 the result, a 4-byte time, the message length, the UTF-8
        // message, the extra bytes and end byte 3.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(37 + m.length + extra.length);
        b.put((byte) 2).putInt(1).putShort((short) b.capacity());
        b.position(20);
        // Answers carry the command plus 100; command 3, for example, is sent as 103.
        b.putShort((short) (command + 100));
        b.position(28);
        b.putShort((short) result).putInt((int) time).putShort((short) m.length).put(m).put(extra).put((byte) 3);
        return b.array();
    }

    private final List<String> calls = new ArrayList<String>();
    private final TokenClient client = new TokenClient((Listener) Proxy.newProxyInstance(
            Listener.class.getClassLoader(), new Class[] {Listener.class}, (proxy, method, args) -> {
                // Arguments are rendered with deepToString, so byte arrays show their contents
                // rather than an identity.
                calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                return null;
            }));

    private void receive(byte[] data) {
        // handleResponse reads the answer from this request's responseData, as if it had come back
        // from the URL.
        ByteUtil request = new ByteUtil("http://token.example/x", new byte[0], client, true);
        request.responseData = data;
        client.handleResponse(request);
    }

    private static byte[] padded(String text, int size) {
        // ASCII text padded with zero bytes to a fixed field size; "10690" fills 5 of 32 bytes and
        // leaves 27 zeros.
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), size);
    }

    @Test
    public void requestCarriesHeaderAndExtraDataBetweenMarkers() {
        Packet p = new Packet();
        p.setHeader(3000000001L, 7, 1700000000, (short) 3);
        p.extraData = new byte[] {9, 8, 7};
        byte[] data = p.toBytes();

        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data);
        // 160 bytes: uin at 1, length at 5, values at 12 and 16, command 3 at 20, 2 at 22, extra
        // data from 124, and end byte 3 last.
        assertEquals(160, data.length);
        assertEquals(2, data[0]);
        // Masking reads 3000000001, which is above int range, back as unsigned.
        assertEquals(3000000001L, b.getInt(1) & 0xffffffffL);
        assertEquals(160, b.getShort(5));
        assertEquals(7, b.getInt(12));
        assertEquals(1700000000, b.getInt(16));
        assertEquals(3, b.getShort(20));
        assertEquals(2, b.getShort(22));
        assertArrayEquals(new byte[] {9, 8, 7}, Arrays.copyOfRange(data, 124, 127));
        assertEquals(3, data[159]);
    }

    @Test
    public void answersReachTheListenerWithTheirFields() {
        receive(answer(1, 0, 1700000123L, "", new byte[0]));
        receive(answer(2, 0, 0, "", padded("10690", 32)));
        receive(answer(3, 0, 1700000200L, "", padded("ABC123", 260)));
        receive(answer(4, 0, 0, "绑定成功", new byte[0]));
        // For command 4, result 0 reports success with the message and result 10 reports pending.
        // Command 5 with result 9 fails with the client's own text for code 9.
        receive(answer(4, 10, 0, "", new byte[0]));
        receive(answer(5, 9, 0, "", new byte[0]));
        assertEquals(Arrays.asList("onServerTime[1700000123]", "onSmsPort[10690]", "onServerTime[1700000200]",
                "onPublicKey[ABC123]", "onBindSuccess[绑定成功]", "onBindPending",
                "onBindUinFailed[9, 已经到令牌的最大绑定个数]"), calls);
    }

    @Test
    public void keyExchangeFailureCarriesResultAndServerMessage() {
        receive(answer(3, 1, 0, "短信没有到达", new byte[0]));
        assertEquals(Arrays.asList("onExchangePublicKeyFailed[1, 短信没有到达]"), calls);
    }

    @Test
    public void seedAnswerGivesItsLengthOfTheBlock() {
        // 256 block bytes followed by a length byte. Length 5 passes the first 5 bytes, while
        // result 8 reports a failure text instead.
        byte[] extra = new byte[257];
        for (int i = 0; i < 256; i++) {
            extra[i] = (byte) (i + 1);
        }
        extra[256] = 5;
        receive(answer(7, 0, 0, "ok", extra));
        extra[256] = 0;
        receive(answer(7, 8, 0, "", extra));
        assertEquals(Arrays.asList("onSeed[[1, 2, 3, 4, 5], ok]", "onSeedFailed[令牌序列号不存在]"), calls);
    }

    @Test
    public void dataWithoutEndMarkerIsIgnored() {
        byte[] data = answer(1, 0, 5, "", new byte[0]);
        // Without the end byte 3 the answer is dropped, and null data is dropped too, so no call
        // reaches the listener.
        data[data.length - 1] = 0;
        receive(data);
        receive(null);
        assertEquals(0, calls.size());
    }
}
