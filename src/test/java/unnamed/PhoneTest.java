/*
 * Drives the emulated browser through its SMS and call features and checks what lands in the
 * outbox file that the stub SMS connection appends to, one "NUMBER: TEXT" line per send. The first
 * test points sms.outbox at a fresh temp file, then sends from the compose form, from sms: links
 * and from forms built directly, reading the file after each send. Each expected string repeats
 * every earlier line, since the file is only ever appended to. The second test covers paste, part
 * counting and clearing on a form of its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PhoneTest {

    /**
     * Blocks until the file holds at least as many bytes as expected has characters, then returns
     * the whole file decoded as UTF-8. Only the length is waited on, so callers still compare the
     * content. For the ASCII lines used here bytes and characters count the same: "13800138000:
     * Meet at six\n" is 25 of each.
     */
    private static String outbox(final File file, final String expected) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return file.length() >= expected.length();
            }
        });
        // The array is sized from the length at this moment, so anything appended after the wait
        // is not read.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(bytes);
        in.close();
        return new String(bytes, "UTF-8");
    }

    @Test
    public void smsGoesToTheTypedNumberAndPageLinksAskFirst() throws Exception {
        File file = File.createTempFile("outbox", ".txt");
        file.deleteOnExit();
        // The stub connection reads this property on every send, so each message from this test
        // goes to the temp file rather than the default sms-outbox.txt.
        System.setProperty("sms.outbox", file.getPath());
        BrowserCanvas canvas = Emulator.boot();
        Emulator.press('1');
        Emulator.press('4');
        Emulator.showing(SmsShareForm.class);
        SmsShareForm form = (SmsShareForm) SSC.display.getCurrent();
        ((TextField) form.get(0)).setString("Meet at six");
        Emulator.command(form, "sendCommand");
        // With the number field still empty, the send is expected to raise an alert over the form.
        // Only then is the number typed and the send repeated.
        Emulator.alert(form);
        ((TextField) form.get(1)).setString("13800138000");
        Emulator.command(form, "sendCommand");
        assertEquals("13800138000: Meet at six\n", outbox(file, "13800138000: Meet at six\n"));
        Emulator.showing(canvas);
        // The number is kept: a later message with no number typed goes to the saved one.
        form = new SmsShareForm("Late", null, (byte) 0);
        Emulator.command(form, "sendCommand");
        // No assertion here: the call only waits until the file has grown to the two-line length.
        outbox(file, "13800138000: Meet at six\n13800138000: Late\n");
        Emulator.showing(canvas);

        // Key 8 is pressed until getLinkUrl returns an sms: address. On a page without such a
        // link, the loop below would never end.
        BrowserPage tab = Emulator.open("http://wap.example/index.wml");
        while (!tab.getLinkUrl().startsWith("sms:")) Emulator.press('8');
        Emulator.press('5');
        Emulator.showing(SmsShareForm.class);
        // Nothing is typed before sending, so the expected "10086: Meet at six" line shows that
        // both the number and the text came from the link.
        Emulator.command(SSC.display.getCurrent(), "sendCommand");
        assertTrue(outbox(file, "13800138000: Meet at six\n13800138000: Late\n10086: Meet at six\n").endsWith("Late\n10086: Meet at six\n"));
        Emulator.showing(canvas);
        // A link without a body opens the compose form with its number filled in.
        Emulator.press('8');
        Emulator.press('5');
        Emulator.showing(SmsShareForm.class);
        assertEquals("10010", ((TextField) ((SmsShareForm) SSC.display.getCurrent()).get(1)).getString());
        SSC.midlet.returnHtmlBrowser();
        Emulator.showing(canvas);
        // This key sequence is expected to open the call form, whose first item names tel:10086.
        Emulator.press('2');
        Emulator.press('2');
        Emulator.press('5');
        Emulator.showing(CallLinkForm.class);
        assertTrue(((javax.microedition.lcdui.StringItem) ((CallLinkForm) SSC.display.getCurrent()).get(0))
                .getText().indexOf("tel:10086") >= 0);
        // A saved number of two digits is listed too.
        form = new SmsShareForm("Short", null, (byte) 0);
        ((TextField) form.get(1)).setString("10");
        Emulator.command(form, "sendCommand");
        outbox(file, "13800138000: Meet at six\n13800138000: Late\n10086: Meet at six\n10: Short\n");
        // A form built afresh lists the saved numbers in its recordGroup choice, and the two-digit
        // number must be entry 0.
        SmsShareForm saved = new SmsShareForm(null, null, (byte) 0);
        assertEquals("10", ((javax.microedition.lcdui.ChoiceGroup) Emulator.field(saved, "recordGroup")).getString(0));
    }

    @Test
    public void smsFormCountsPartsAndPastesTheCopiedText() throws Exception {
        Emulator.boot();
        // Uses its own form and the static BrowserCanvas.clipboard, so it needs no page and no
        // outbox file.
        SmsShareForm form = new SmsShareForm(null, null, (byte) 0);
        BrowserCanvas.clipboard = "http://wap.example/";
        Emulator.command(form, "pasteCommand");
        assertEquals("http://wap.example/", ((TextField) form.get(0)).getString());
        // 71 characters is one past a single 70-character part, so the alert must report 2. The
        // stub connection's count agrees: (71 + 69) / 70 = 2.
        StringBuffer text = new StringBuffer();
        while (text.length() < 71) text.append('x');
        ((TextField) form.get(0)).setString(text.toString());
        Emulator.command(form, "calculateCommand");
        assertTrue(Emulator.alert(form).indexOf("71; roughly divided into2") >= 0);
        Emulator.command(form, "emptyCommand");
        assertEquals("", ((TextField) form.get(0)).getString());
    }
}
