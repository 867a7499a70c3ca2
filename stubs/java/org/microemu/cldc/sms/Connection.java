/*
 * Stand-in for a phone's SMS sender, which MicroEmulator lacks: Connector.open("sms://NUMBER")
 * loads this class. It counts the 70-character parts a text needs and "sends" by appending
 * "NUMBER: TEXT" as a line to the outbox file (system property sms.outbox, sms-outbox.txt by
 * default).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public int numberOfSegments(Message message) {
        return (((TextMessage) message).getPayloadText().length() + 69) / 70;
    }

    public synchronized void send(Message message) throws IOException {
        String address = message.getAddress();
        String number = address.startsWith("sms://") ? address.substring(6) : address;
        OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
        out.write((number + ": " + ((TextMessage) message).getPayloadText() + "\n").getBytes("UTF-8"));
        out.close();
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text = "";

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
