/*
 * Stand-in for the phone's SMS: replaces microemu-jsr-120 2.0.3's org.microemu.cldc.sms.Connection,
 * which does nothing, and must come ahead of that jar on the class path. MicroEmulator's
 * Connector.open("sms://NUMBER[:PORT]") makes one of these; send() hands the text message to the
 * token server stand-in (stubs.TokenServer) as an HTTP POST to http://sms.example/sms?to=ADDRESS
 * through java.net, so the same -Dhttp.proxyHost/-Dhttp.proxyPort setting that carries the
 * program's HTTP takes it to the stand-in on 127.0.0.1. A message that cannot be delivered makes
 * send() throw an IOException, as a failed send on a phone does.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** Where a sent message goes (reached through the HTTP proxy setting). */
    static final String DELIVERY_URL = "http://sms.example/sms?to=";

    private String address;
    private boolean closed;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name == null || !name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, isClient() ? address : null);
    }

    /**
     * Any type other than TEXT_MESSAGE throws here, BINARY_MESSAGE included, unlike JSR 120, which
     * also accepts binary messages.
     */
    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        SmsTextMessage m = new SmsTextMessage();
        m.setAddress(address);
        return m;
    }

    public int numberOfSegments(Message msg) {
        if (!(msg instanceof TextMessage)) {
            return 0;
        }
        String text = ((TextMessage) msg).getPayloadText();
        int len = text == null ? 0 : text.length();
        return len <= 160 ? 1 : (len + 152) / 153;
    }

    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("a client connection (" + address + ") cannot receive");
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (msg == null) {
            throw new NullPointerException("message");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are supported");
        }
        String to = msg.getAddress() != null ? msg.getAddress() : address;
        if (to == null || to.length() <= "sms://".length()) {
            throw new IllegalArgumentException("no destination address");
        }
        String text = ((TextMessage) msg).getPayloadText();
        byte[] body = (text == null ? "" : text).getBytes("UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL(DELIVERY_URL + URLEncoder.encode(to, "UTF-8")).openConnection();
        try {
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = http.getOutputStream();
            out.write(body);
            out.close();
            int status = http.getResponseCode();
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            if (in != null) {
                byte[] b = new byte[512];
                while (in.read(b) > 0) {
                }
                in.close();
            }
            if (status != 200) {
                throw new IOException("SMS not delivered: HTTP " + status);
            }
        } finally {
            http.disconnect();
        }
        if (msg instanceof SmsTextMessage) {
            ((SmsTextMessage) msg).timestamp = new Date();
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if (isClient()) {
            throw new IOException("a client connection (" + address + ") cannot receive");
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    /** A client connection names a number (sms://NUMBER); a server one only a port (sms://:PORT). */
    private boolean isClient() {
        return address != null && address.length() > 6 && address.charAt(6) != ':';
    }
}
