/*
 * Sends one text message on its own thread so the command handler returns at once. The thread
 * stores the opened connection on the owning SmsShareForm through that form's static accessors. It
 * decides a status text, returns to the browser and shows the status, then clears the form's
 * pending number and closes the connection.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendThread extends Thread {

    private String number;
    private String content;
    /**
     * When true, the message's segment count is read with numberOfSegments before sending and
     * appears in the status.
     */
    private boolean countSegments;
    private final SmsShareForm owner;

    SmsSendThread(SmsShareForm owner, String number, String content,
            boolean countSegments) {
        this.owner = owner;
        this.number = number;
        this.content = content;
        this.countSegments = countSegments;
    }

    public final void run() {
        String status = "";
        try {
            String address = "sms://" + this.number;
            SmsShareForm.setConnection(this.owner,
                    (MessageConnection) Connector.open(address));
            TextMessage message;
            (message = (TextMessage) SmsShareForm.getConnection(this.owner)
                    .newMessage("text")).setAddress(address);
            message.setPayloadText(this.content);
            int segments = 0;
            if (this.countSegments) {
                try {
                    segments = SmsShareForm.getConnection(this.owner).
                            numberOfSegments(message);
                } catch (Exception e) {
                    segments = -1;
                }

                // A count of 0 skips sending and reports failure; if counting throws, the count
                // becomes -1 and sending still goes ahead.
                if (segments == 0) {
                    status = "Send failed";
                } else {
                    status = "Successfully sent" + segments + "Article";
                    SmsShareForm.getConnection(this.owner).send(message);
                }
            } else {
                SmsShareForm.getConnection(this.owner).send(message);
                status = "Send a Success";
            }
        } catch (Exception e) {
            status = "Send failed";
        } finally {
            // This runs after success or failure alike, so the browser comes back each time with a
            // status message shown for 1000.
            SSC.midlet.returnHtmlBrowser();
            BrowserCanvas.showMessage(1000, status);

            try {
                SmsShareForm.clearPendingNumber(this.owner, (String) null);
                SmsShareForm.getConnection(this.owner).close();
            } catch (Exception e) {
            }

        }

    }
}
