/*
 * Sends mail from the composer through a local SMTP server and checks the delivered copies on the
 * IMAP side, the copy logged into a record folder, and, with a fake SMTP peer written in the test,
 * the exact lines the client sends. Each test logs in, and the after-each hook stops the window
 * and purges messages whose subject contains T13, which every subject sent to the real server
 * carries. The fake-peer test runs two sessions on one listening socket, one per server style,
 * each served by its own thread.
 */
import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J13 compose and send, J14 the copy in the record folder, and the SMTP dialogue the composer holds. */
class ComposeTest extends NetMailHarness {


    @AfterEach
    void stop() {
        stop(frame);
        purge("SUBJECT T13");
    }

    /** Fills a composer the way the recipient field does (type chosen, field text added). */
    static void address(MessageComposer c, int type, String text) {
        // As the header checks in this class show, type 0 is To, 1 Cc, 2 Bcc and 3 Reply-To.
        c.recipientTypeChoice.select(type);
        c.recipientField.setText(text);
        c.addRecipientFromField();
    }

    @Test
    void sendsToSeveralRecipientsThroughPostfix() throws Exception {
        frame = login();
        frame.prefs.setValue("addsig", true);
        frame.prefs.setValue("signature", "-- \nSig13");
        MessageComposer c = compose(frame);
        c.logCheckbox.setState(false);
        click(c, "Send");
        // Sending with no recipient gives a warning and sends nothing.
        assertEquals("You must specify a recipient", warning());
        String subject = "T13 J13 " + System.nanoTime();
        // One call adds two To addresses, the second with a display name.
        address(c, 0, USER + "@localhost, Two <" + USER + "+to2@localhost>");
        address(c, 1, USER + "+cc@localhost");
        address(c, 3, "Back <" + USER + "+back@localhost>");
        c.recipientTypeChoice.select(2);
        c.recipientField.setText(USER + "+bcc@localhost");   // Send adds what is left in the field
        c.subjectField.setText(subject);
        c.bodyArea.insert("Gr\u00fc\u00dfe, caf\u00e9\n.dot\n", 0);
        click(c, "Send");
        // Four deliveries: two To, one Cc and one Bcc; the Reply-To address gets none.
        waitFor(() -> search("INBOX", "SUBJECT \"" + subject + "\"").split(",").length == 4);
        String mail = fetch("INBOX", "SUBJECT \"" + subject + "\"");
        // X-Original-To shows which envelope recipient each copy went to, the Bcc one included.
        for (String to : new String[] {"", "+to2", "+cc", "+bcc"})
            assertTrue(mail.contains("X-Original-To: " + USER + to + "@localhost"), to);
        // The non-ASCII body makes the client declare ISO-8859-1 with 8bit encoding, and the
        // headers come in this fixed order.
        assertTrue(mail.contains("From: <" + USER + "@localhost>\nTo: <" + USER + "@localhost>, \"Two\" <" + USER + "+to2@localhost>\nCc: <"
            + USER + "+cc@localhost>\nReply-To: \"Back\" <" + USER + "+back@localhost>\nSubject: " + subject + "\nX-Mailer: NetMail 2.2.3\n"
            + "MIME-Version: 1.0\nContent-Type: text/plain; charset=\"ISO-8859-1\"\nContent-Transfer-Encoding: 8bit\n"), mail);
        // The body keeps its lines, the signature follows a blank line, and the Bcc address
        // appears in no header.
        assertTrue(mail.contains("\n\nGr\u00fc\u00dfe, caf\u00e9\n.dot\n\n-- \nSig13") && !mail.contains("+bcc@localhost>"));
        assertTrue(frame.statusArea.getText().contains("Sent message successfully."));
        // After a successful send the composer closes.
        assertFalse(c.isShowing());
    }

    @Test
    void logsTheSentCopyAfterAskingToCreateTheRecordFolder() throws Exception {
        frame = login();
        // The modulo keeps the random folder name short.
        String record = "T13x" + System.nanoTime() % 100000;
        frame.prefs.setValue("record", record);
        try {
            for (int i = 1; i <= 2; i++) {
                MessageComposer c = compose(frame);
                // With record set, logging is on when a composer opens.
                assertTrue(c.logCheckbox.getState());
                address(c, 0, USER + "@localhost");
                c.subjectField.setText(record + " copy " + i);
                click(c, "Send");
                // Only the first send asks to create the missing record folder.
                if (i == 1) click(waitForWindow("Create Sent Messages"), "Create");
                int n = i;
                // n is a copy of i because the lambda needs an effectively final value.
                waitFor(() -> count(record) == n);
            }
            String copy = fetch(record, "SUBJECT \"copy 2\"");
            // The logged copy carries a Content-Length header after the subject.
            assertTrue(copy.contains("To: <" + USER + "@localhost>\nSubject: " + record + " copy 2\nContent-Length: "));
            assertTrue(frame.statusArea.getText().contains("Message logged in " + record));
        } finally {
            imap("DELETE " + record);
        }
    }

    /** A fake SMTP peer (root may listen on 127.0.0.2:25) answers as an old server or as one offering PIPELINING and DSN. */
    @Test
    void smtpDialogueFallsBackToHeloOrPipelinesWithDsn() throws Exception {
        frame = login();
        try (ServerSocket p = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.2"))) {   // postfix has 127.0.0.1
            // false plays an old server that refuses EHLO; true plays one offering PIPELINING and
            // DSN.
            for (boolean modern : new boolean[] {false, true}) {
                List<String> said = Collections.synchronizedList(new ArrayList<>());
                Thread server = new Thread(() -> serve(p, modern, said));
                server.start();
                MessageComposer c = compose(frame);
                frame.prefs.setValue("smtpmailserver", "127.0.0.2");
                c.logCheckbox.setState(false);
                c.returnReceiptBox.setState(true);
                address(c, 0, "a@x.org");
                address(c, 2, "c@x.org");
                c.subjectField.setText("Caf\u00e9 rules");
                c.bodyArea.setText("one\n.\ntwo");
                click(c, "Send");
                // The timeout keeps a hung session from blocking the test forever.
                server.join(15000);
                String from = "<" + USER + "@127.0.0.2>", dsn = " NOTIFY=SUCCESS,FAILURE ORCPT=RFC822;", all = String.join("|", said);
                // The old server makes the client retry with HELO and drop the DSN parameters; the
                // modern one gets RET=FULL and NOTIFY/ORCPT on each RCPT.
                assertTrue(all.startsWith(modern ? "EHLO 127.0.0.2|MAIL FROM: " + from + " RET=FULL|RCPT TO: <a@x.org>" + dsn
                    + "<a@x.org>|RCPT TO: <c@x.org>" + dsn + "<c@x.org>|DATA|Date: " : "EHLO 127.0.0.2|HELO 127.0.0.2|MAIL FROM: "
                    + from + "|RCPT TO: <a@x.org>|RCPT TO: <c@x.org>|DATA|Date: "), all);
                // The lone dot in the body is sent doubled, the Café subject is Q-encoded, and the
                // pure ASCII body is declared US-ASCII 7bit.
                assertTrue(all.contains("|From: " + from + "|To: <a@x.org>|Return-Receipt-To: " + from + "|Subject: =?ISO-8859-1?Q?Caf=E9_rules?="
                    + "|X-Mailer: NetMail 2.2.3|MIME-Version: 1.0|Content-Type: text/plain; charset=\"US-ASCII\"|Content-Transfer-Encoding:"
                    + " 7bit||one|..|two||.|QUIT"), all);
                waitFor(() -> !c.isShowing() && frame.outbox.messages.isEmpty());
            }
        }
    }

    /** Answers one SMTP session, keeping every line the client sent. */
    static void serve(ServerSocket peer, boolean modern, List<String> said) {
        try (Socket s = peer.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
            out.write("220 fake\r\n");
            // said.add always returns true, so the loop logs each line and ends after QUIT or at
            // end of stream; the update part flushes each reply.
            for (String line; (line = in.readLine()) != null && said.add(line) && !line.equals("QUIT"); out.flush()) {
                if (line.equals("DATA")) {
                    out.write("354 go\r\n");
                    out.flush();
                    // Logs the message lines up to the lone dot, which leaves line as '.', so the
                    // reply that follows is 250.
                    while (said.add(line = in.readLine()) && !line.equals(".")) { }
                }
                out.write(!line.startsWith("EHLO") ? "250 ok\r\n" : modern ? "250-fake\r\n250-PIPELINING\r\n250 DSN\r\n" : "500 what?\r\n");
            }
        } catch (IOException e) {
            // A failed session is logged so the assertion message shows the exception.
            said.add(e.toString());
        }
    }
}
