/*
 * Stand-in for the phone's SMS: the text message the SMS stand-in (org.microemu.cldc.sms.Connection)
 * hands out and sends; microemu-jsr-120 2.0.3 has none.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

final class SmsTextMessage implements TextMessage {
    private String address;
    private String text;
    /** Set when the message has been sent. */
    Date timestamp;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
