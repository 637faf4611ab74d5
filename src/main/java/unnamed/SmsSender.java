/*
 * Sends one text message to a numeric short code on a background thread and reports the outcome to
 * a Flow. startSending checks the number, stores it with the text and a caller code, then starts a
 * thread that calls run. run opens an sms connection and sends the message. It then calls
 * onSendResult with 2 on success or 1 on failure, together with that caller code, and closes the
 * connection.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String shortCode = "5550";
    private String messageText = "";
    private String destinationUri = "sms://5550";
    private Flow listener = null;
    private int resultCode;

    public SmsSender(Flow flow) {
        this.listener = flow;
    }

    public final void run() {
        Message message;
        // The caller's code is read once when the thread starts and is passed back unchanged in
        // both outcomes.
        int code = this.resultCode;
        MessageConnection msgConn = null;
        try {
            try {
                this.destinationUri = new StringBuffer("sms://").append(this.shortCode).toString();
                msgConn = (MessageConnection) Connector.open(this.destinationUri);
                TextMessage textMessage = (TextMessage) msgConn.newMessage("text");
                message = textMessage;
                textMessage.setPayloadText(this.messageText);
                if (this.destinationUri != null) {
                    message.setAddress(this.destinationUri);
                }
                msgConn.send(message);
                if (this.listener != null) {
                    this.listener.onSendResult(2, code);
                }
                if (msgConn != null) {
                    try {
                        msgConn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception exception) {
                if (this.listener != null) {
                    this.listener.onSendResult(1, code);
                }
                if (msgConn != null) {
                    try {
                        msgConn.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable error) {
            if (msgConn != null) {
                try {
                    msgConn.close();
                } catch (Exception ignored) {
                }
            }
            throw error;
        }
    }

    public final boolean startSending(String number, String text, int code) {
        // Only a number of at most 20 characters, all digits, starts a send; an empty string also
        // passes the digit loop. Any other input returns false without starting a thread.
        if (number.length() <= 20) {
            final String input = number;
            char[] digits = number.toCharArray();
            int idx = 0;
            boolean allDigits;
            while (true) {
                if (idx >= digits.length) {
                    allDigits = true;
                    break;
                }
                if (!Character.isDigit(digits[idx])) {
                    allDigits = false;
                    break;
                }
                idx++;
            }
            if (allDigits) {
                // The fields are set before the thread starts, so run on the new thread sees this
                // call's number, text and code.
                this.shortCode = number;
                this.messageText = text;
                this.resultCode = code;
                Thread thread;
                (thread = new Thread(this)).start();
                return true;
            }
        }
        return false;
    }
}
