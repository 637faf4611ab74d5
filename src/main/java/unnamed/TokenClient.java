/*
 * Builds binary request packets for seven numbered commands, sends them as HTTP POST requests
 * through a Transport, and turns the server's framed binary replies into Listener callbacks. Each
 * send method fills a Packet header with the account number, the running sequence counter and the
 * current time in seconds. It then packs command-specific fields into extraData and hands the
 * transport a ByteUtil request that carries a reference to this client. handleResponse reads the
 * reply type, which is the request's command code plus 100, decodes the body and picks a success
 * or failure callback. setTransport must run before any send, because the constructor leaves the
 * transport null.
 */
package unnamed;

public class TokenClient
{

    /**
     * Reads the reply type from the framed response bytes and dispatches on it; a missing, short
     * or badly framed reply keeps the type at -1 and is dropped without any callback.
     */
    public void handleResponse(ByteUtil request)
    {
        byte data[] = request.getResponseData();
        // -1 means no valid type; the 22-byte minimum guarantees that offset 20 is inside the
        // array before the type is read.
        short nPacketType = -1;
        // a valid packet starts with 0x02 and ends with 0x03
        if(data != null && data.length >= 22 && data[0] == 2 && data[data.length - 1] == 3)
            nPacketType = ByteUtil.readShort(data, 20);
        if(nPacketType == -1)
            return;
        // Shared by the reply types whose body needs nothing beyond the common result and message
        // fields; the other types decode into their own ItemBase subtypes.
        ItemBase response = new ItemBase();
        switch(nPacketType)
        {
        // Reply to command 1 (sendGetSvrTimeReq), since reply types are the command code plus 100.
        case 101: // 'e'
            PacketDecoder.decode(response, request.getResponseData());
            if(response.result == 0)
            {
                callback.onServerTime(response.serverTime);
                return;
            }
            // the error is only logged here
            errorMessage(response);
            return;

        case 102: // 'f'
            TokenResponse smsResponse = new TokenResponse();
            PacketDecoder.decode(smsResponse, request.getResponseData());
            // The port text is taken from the first 32 bytes of extraData before the result is
            // checked, so it is filled in even on failure.
            smsResponse.smsPort = ByteUtil.readString(smsResponse.extraData, 0, 32);
            if(smsResponse.result == 0)
            {
                callback.onSmsPort(smsResponse.smsPort);
                return;
            }
            callback.onSmsPortFailed(smsResponse.result, errorMessage(smsResponse));
            return;

        case 103: // 'g'
            TextNode keyResponse = new TextNode();
            PacketDecoder.decode(keyResponse, request.getResponseData());
            // 260 bytes, the same width that sendExchangePublicKeyReq uses for the outgoing key.
            keyResponse.publicKey = ByteUtil.readString(keyResponse.extraData, 0, 260);
            if(keyResponse.result == 0)
            {
                // On success the server time is reported before the public key, so a listener can
                // rely on that order.
                callback.onServerTime(keyResponse.serverTime);
                callback.onPublicKey(keyResponse.publicKey);
                return;
            }
            callback.onExchangePublicKeyFailed(keyResponse.result, errorMessage(keyResponse));
            return;

        case 104: // 'h'
            PacketDecoder.decode(response, request.getResponseData());
            if(response.result == 0)
            {
                callback.onBindSuccess(response.message);
                return;
            }
            // Result 10 is treated as a pending bind rather than a failure; every other non-zero
            // result ends in onBindFailed.
            if(response.result == 10)
                callback.onBindPending();
            else
                callback.onBindFailed(errorMessage(response));
            return;

        case 105: // 'i'
            PacketDecoder.decode(response, request.getResponseData());
            if(response.result == 0)
            {
                callback.onBindUinSuccess(response.message);
                return;
            }
            callback.onBindUinFailed(response.result, errorMessage(response));
            return;

        case 106: // 'j'
            PacketDecoder.decode(response, request.getResponseData());
            if(response.result == 0)
            {
                callback.onUnbindSuccess();
                return;
            }
            callback.onUnbindFailed(errorMessage(response));
            return;

        case 107: // 'k'
            ByteBuffer seedResponse = new ByteBuffer();
            PacketDecoder.decode(seedResponse, request.getResponseData());
            // The first 256 bytes of extraData are the seed buffer.
            ByteUtil.copyInto(seedResponse.seed, 0, seedResponse.extraData, 0, 256);
            // the last byte holds the seed length
            seedResponse.seedLength = 0xff & seedResponse.extraData[seedResponse.extraData.length - 1];
            // A length larger than the seed buffer is sent to the failure callback instead of
            // being copied.
            if(seedResponse.result == 0 && seedResponse.seedLength <= seedResponse.seed.length)
            {
                // Only the declared number of bytes is passed on, trimmed from the fixed-size
                // buffer.
                byte seed[] = new byte[seedResponse.seedLength];
                System.arraycopy(seedResponse.seed, 0, seed, 0, seedResponse.seedLength);
                callback.onSeed(seed, seedResponse.message);
                return;
            }
            callback.onSeedFailed(errorMessage(seedResponse));
            return;

        // Unknown reply types are ignored without any callback.
        default:
            return;
        }
    }

    public void reset()
    {
        callback.onReset();
    }

    /**
     * The decoder is created here, but the transport stays null until setTransport is called; any
     * send before that would throw a NullPointerException.
     */
    public TokenClient(Listener callback)
    {
        transport = null;
        decoder = null;
        sequence = 0;
        this.callback = null;
        this.callback = callback;
        decoder = new PacketDecoder();
    }

    public void setTransport(Transport transport)
    {
        this.transport = transport;
    }

    /**
     * Command 1 sends only the header, with no extraData; its reply arrives as type 101. The
     * sequence number is read into the header before it is incremented, so the first request
     * carries 0 and each later request carries the next value.
     */
    public void sendGetSvrTimeReq(long qq)
    {
        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)1);
        byte data[] = base.toBytes();
        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_get_svr_time_req", data, this, true);
        util.setMethod("POST");
        // Each request is sent as a POST with a retry count of 5, the same setup that every send
        // method uses.
        util.setRetryCount(5);
        
        transport.send(util);
        sequence++;
    }

    public void sendGetSmsPortReq(long qq)
    {
        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)2);
        byte data[] = base.toBytes();
        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_get_sms_port_req", data, this, true);
        util.setMethod("POST");
        util.setRetryCount(5);
        
        transport.send(util);
        sequence++;
        StringBuffer stringbuffer = new StringBuffer("sendGetSmsPortReq: ");
        stringbuffer.append("uin = ").append(qq);
    }

    /**
     * extraData is 270 bytes: the key type at offset 0, the 260-byte key at offset 2 and the
     * 8-byte serial at offset 262.
     */
    public void sendExchangePublicKeyReq(long qq, short keyType, byte publicKey[], long serial)
    {
        int extra_data = 2+260+8;

        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)3);
        base.extraData = new byte[extra_data];
        // the key type is always sent as 2
        ByteUtil.putShort(base.extraData, 0, (short)2);
        ByteUtil.writeBytes(base.extraData, 2, publicKey, 260);
        ByteUtil.writeLong(base.extraData, 2 + 260, serial);

        byte data[] = base.toBytes();
        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_exchange_public_key_req", data, this, true);
        util.setMethod("POST");
        util.setRetryCount(5);
        
        transport.send(util);
        sequence++;
        StringBuffer stringbuffer = new StringBuffer("sendExchangePublicKeyReq: ");
        stringbuffer.append("uin = ").append(qq);
    }

    /**
     * extraData is 25 bytes: the serial at offsets 0–7, the bind type byte at 8 and 16 bytes of
     * identity from offset 9.
     */
    public void sendDoBindReq(long qq, long serial, byte bindType, String identity)
    {
        int extra_data = 17+8;

        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)4);
        
        base.extraData = new byte[extra_data];
        ByteUtil.writeLong(base.extraData, 0, serial);
        // the bind type is always sent as 6
        base.extraData[8] = (byte)6;
        // getBytes with no argument encodes with the platform default charset, so the identity
        // bytes can differ between platforms.
        byte bytesIdentity[] = identity.getBytes();
        ByteUtil.writeBytes(base.extraData, 9, bytesIdentity, 16);
        
        byte data[] = base.toBytes();

        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_do_bind_req", data, this, true);
        util.setMethod("POST");
        util.setRetryCount(5);

        transport.send(util);
        sequence++;
        StringBuffer stringbuffer = new StringBuffer("sendDoBindReq: ");
        stringbuffer.append("uin = ").append(qq);
    }

    /**
     * extraData is 33 bytes: the serial at 0–7, modeldynamicpassword at 8–15, the bind type at 16
     * and 16 identity bytes from 17.
     */
    public void sendBindUinToSeqReq(long qq, long serial, long modeldynamicpassword, byte bindType, String identity)
    {
        int extra_data = 8+8+1+16;

        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)5);
        
        base.extraData = new byte[extra_data];
        ByteUtil.writeLong(base.extraData, 0, serial);
        ByteUtil.writeLong(base.extraData, 8, modeldynamicpassword);
        // the bind type is always sent as 6
        base.extraData[16] = (byte)6;
        byte bytesIdentity[] = identity.getBytes();
        ByteUtil.writeBytes(base.extraData, 17, bytesIdentity, 16);
        
        byte data[] = base.toBytes();
        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_bind_uin_to_seq_req", data, this, true);
        util.setMethod("POST");
        util.setRetryCount(5);
        transport.send(util);
        sequence++;
        StringBuffer stringbuffer = new StringBuffer("sendBindUinToSeqReq: ");
        stringbuffer.append("uin = ").append(qq);
    }

    /**
     * Uses the same 25-byte layout as sendDoBindReq but command code 6, so its reply is type 106.
     */
    public void sendUnBindTokenReq(long qq, long serial, byte bindType, String identity)
    {
        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)6);
        base.extraData = new byte[8+1+16];
        
        ByteUtil.writeLong(base.extraData, 0, serial);
        // the bind type is always sent as 6
        base.extraData[8] = (byte)6;
        byte bytesIdentity[] = identity.getBytes();
        ByteUtil.writeBytes(base.extraData, 9, bytesIdentity, 16);
        
        byte data[] = base.toBytes();
        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_unbind_uin_req", data, this, true);
        util.setMethod("POST");
        util.setRetryCount(5);
        transport.send(util);
        sequence++;
        StringBuffer stringbuffer = new StringBuffer("sendUnBindTokenReq: ");
        stringbuffer.append("uin = ").append(qq);
    }

    /**
     * Command 7 carries only the 8-byte serial; the seed comes back in a type 107 reply.
     */
    public void sendGetTokenSeedReq(long qq, long serial)
    {
        Packet base = new Packet();
        base.setHeader(qq, sequence, (int)(System.currentTimeMillis() / 1000L), (short)7);
        base.extraData = new byte[8];
        ByteUtil.writeLong(base.extraData, 0, serial);
        byte data[] = base.toBytes();
        ByteUtil util = new ByteUtil("http://token.example/cn/manage/token/gprs_down_load_seed", data, this, true);
        util.setMethod("POST");
        util.setRetryCount(5);
        transport.send(util);
        sequence++;
        StringBuffer stringbuffer = new StringBuffer("sendGetTokenSeedReq: ");
        stringbuffer.append("uin = ").append(qq);
    }

    /**
     * A non-empty server message is returned unchanged and nothing is printed. Otherwise the
     * result code picks a fixed text, which is printed to standard output and returned.
     */
    private static String errorMessage(ItemBase response)
    {
        if(response.message != null && response.message.length() != 0)
        {
            return response.message;
        }
        // A prefix followed by the numeric code, returned for result 0, result 10 and any code not
        // listed.
        String s = "\u5176\u5B83\u9519\u8BEF\uFF1A";
        s = (new StringBuffer(s)).append(response.result).toString();
        switch(response.result)
        {
        // Result 0 returns the prefix-and-number text without printing it.
        case 0: // '\0'
            return s;

        case 1: // '\001'
            System.out.println("\u77ED\u4FE1\u6CA1\u6709\u5230\u8FBE");
            return "\u77ED\u4FE1\u6CA1\u6709\u5230\u8FBE";

        case 2: // '\002'
            System.out.println("\u516D\u4F4D\u9A8C\u8BC1\u7801\u9A8C\u8BC1\u9519\u8BEF");
            return "\u516D\u4F4D\u9A8C\u8BC1\u7801\u9A8C\u8BC1\u9519\u8BEF";

        case 3: // '\003'
            System.out.println("\u8BE5\u53F7\u7801\u5DF2\u7ECF\u7ED1\u5B9A\u4EE4\u724C");
            return "\u8BE5\u53F7\u7801\u5DF2\u7ECF\u7ED1\u5B9A\u4EE4\u724C";

        case 4: // '\004'
            System.out.println("\u89E3\u9664\u7ED1\u5B9A\u65F6\u8BE5\u53F7\u7801\u8FD8\u6CA1\u6709\u7ED1\u5B9Aqq");
            return "\u89E3\u9664\u7ED1\u5B9A\u65F6\u8BE5\u53F7\u7801\u8FD8\u6CA1\u6709\u7ED1\u5B9Aqq";

        case 5: // '\005'
            System.out.println("\u5BC6\u4FDD\u624B\u673A\u4E0D\u6B63\u786E");
            return "\u5BC6\u4FDD\u624B\u673A\u4E0D\u6B63\u786E";

        case 6: // '\006'
            System.out.println("\u8FD8\u6CA1\u6709\u5BC6\u4FDD\u624B\u673A");
            return "\u8FD8\u6CA1\u6709\u5BC6\u4FDD\u624B\u673A";

        case 7: // '\007'
            System.out.println("\u5BA2\u6237\u7AEF\u8F93\u5165\u9519\u8BEF");
            return "\u5BA2\u6237\u7AEF\u8F93\u5165\u9519\u8BEF";

        case 8: // '\b'
            System.out.println("\u4EE4\u724C\u5E8F\u5217\u53F7\u4E0D\u5B58\u5728");
            return "\u4EE4\u724C\u5E8F\u5217\u53F7\u4E0D\u5B58\u5728";

        case 9: // '\t'
            System.out.println("\u5DF2\u7ECF\u5230\u4EE4\u724C\u7684\u6700\u5927\u7ED1\u5B9A\u4E2A\u6570");
            return "\u5DF2\u7ECF\u5230\u4EE4\u724C\u7684\u6700\u5927\u7ED1\u5B9A\u4E2A\u6570";

        // Result 10 falls in with the default, so it prints and returns the prefix-and-number
        // text.
        case 10: // '\n'
        default:
            StringBuffer stringbuffer = new StringBuffer("\u5176\u5B83\u9519\u8BEF\uFF1A");
            stringbuffer.append(response.result);
            System.out.println(stringbuffer.toString());
            return s;

        case 100: // 'd'
            System.out.println("\u9884\u7559\u7684\u9519\u8BEF\u7801\uFF0C\u5982\u679C\u5BA2\u6237\u7AEF\u6536\u5230\u8BE5\u9519\u8BEF\u7801\u5219\u65E0\u6761\u4EF6\u7EC8\u6B62\uFF0C\u5E76\u63D0\u793A\u9519\u8BEF");
            return "\u9884\u7559\u7684\u9519\u8BEF\u7801\uFF0C\u5982\u679C\u5BA2\u6237\u7AEF\u6536\u5230\u8BE5\u9519\u8BEF\u7801\u5219\u65E0\u6761\u4EF6\u7EC8\u6B62\uFF0C\u5E76\u63D0\u793A\u9519\u8BEF";

        case 101: // 'e'
            System.out.println("\u5982\u679C\u5BA2\u6237\u7AEF\u6536\u5230\u6B64\u9519\u8BEF\uFF0C\u6D4B\u7B49\u5F85\u4E00\u6BB5\u65F6\u95F4\u91CD\u65B0\u5C1D\u8BD5\u8BF7\u6C42\u3002");
            return "\u5982\u679C\u5BA2\u6237\u7AEF\u6536\u5230\u6B64\u9519\u8BEF\uFF0C\u6D4B\u7B49\u5F85\u4E00\u6BB5\u65F6\u95F4\u91CD\u65B0\u5C1D\u8BD5\u8BF7\u6C42\u3002";
        }
    }

    /**
     * Set only through setTransport and used by every send method.
     */
    private Transport transport;
    /**
     * Created in the constructor; handleResponse calls the static decode method instead.
     */
    private PacketDecoder decoder;
    /**
     * Counts requests sent; bumped after each transport.send call.
     */
    private int sequence;
    /**
     * Receives every outcome of handleResponse, as well as reset.
     */
    private Listener callback;
}
