/*
 * Tests the reply commands against a live server. select mails one message, logs in and selects
 * it. One test sends a Reply w/o Quote to the user's own mailbox and checks that the original gets
 * \Answered and that the reply arrives; it then opens Reply All from the read window. The other
 * test sets the quoting preferences and checks the body Reply builds. After each test the frame is
 * stopped and every subject containing T13 is purged.
 */
import java.awt.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J15 replies: Reply w/o Quote from the main window, Reply and Reply All from the read window. */
class ReplyTest extends NetMailHarness {


    @AfterEach
    void stop() {
        stop(frame);
        purge("SUBJECT T13");
    }

    /** Puts a message in the INBOX, logs in and selects it (the newest) in the list. */
    void select(String subject) throws Exception {
        // The second body line starts with "From", which the quoting test expects to come out as
        // "]From".
        sendMail(subject, "first line\nFrom here on");
        frame = login();
        // The newest message is the last one in the folder, so the test's own message is the one
        // selected.
        MailMessage m = frame.messageList.folder.getLastMessage();
        assertEquals(subject, m.subject);
        frame.messageList.selectMessages(new MailMessage[] {m});
    }

    /** Opens the selected message and presses a reply button of its read window. */
    MessageComposer replyFromReadWindow(String button) throws Exception {
        click(frame, "Read");
        // The count is taken before the click, so the wait detects the new composer.
        int before = frame.composeWindows.size();
        click((Container) waitForWindow("Read Message"), button);
        waitFor(() -> frame.composeWindows.size() > before);
        return (MessageComposer) frame.composeWindows.lastElement();
    }

    @Test
    void repliesQuoteAndMarkTheMessageAnswered() throws Exception {
        String subject = "T13 J15 " + System.nanoTime();
        select(subject);
        // Send delivers through the SMTP server on localhost.
        frame.prefs.setValue("smtpmailserver", "localhost");
        click(frame, "Reply w/o Quote");
        MessageComposer plain = (MessageComposer) waitForWindow("Reply w/o Quote");
        assertEquals("Re: " + subject, plain.subjectField.getText());
        assertEquals("\"Sender\" <sender@localhost>", plain.toList.formatAddresses());
        // Without a quote, the reply body is a single newline.
        assertEquals("\n", plain.bodyArea.getText());
        plain.toList.addresses.removeAllElements();          // sender@localhost has no mailbox here
        ComposeTest.address(plain, 0, USER + "@localhost");
        plain.logCheckbox.setState(false);
        click(plain, "Send");
        // Sending the reply marks the original \Answered on the server.
        waitFor(() -> !search("INBOX", "ANSWERED SUBJECT \"" + subject + "\"").isEmpty());
        waitFor(() -> !search("INBOX", "SUBJECT \"Re: " + subject + "\"").isEmpty());

        MessageComposer all = replyFromReadWindow("Reply All");
        assertEquals("Reply All", all.getTitle());
        // Reply All keeps the sender and adds the original To, the user's own address.
        assertEquals("\"Sender\" <sender@localhost>, <" + USER + "@localhost>", all.toList.formatAddresses());
        // The quote starts with a line naming the sender, and each body line gets the "> " prefix.
        assertEquals("\n\"Sender\" <sender@localhost> wrote:\n> first line\n> From here on\n\n", all.bodyArea.getText());
    }

    @Test
    void quotingFollowsReplyfieldsAndIndentprefix() throws Exception {
        select("T13 J15q " + System.nanoTime());
        // "datebody" puts a Date line in place of the sender line. The empty indentprefix leaves
        // the lines unprefixed except the one starting with From. The signature follows after a
        // blank line.
        frame.prefs.setValue("replyfields", "datebody");
        frame.prefs.setValue("indentprefix", "");
        frame.prefs.setValue("addsig", true);
        frame.prefs.setValue("signature", "S");
        MessageComposer reply = replyFromReadWindow("Reply");
        String date = frame.messageList.selectedMessage().dateText;
        assertEquals("\nDate: " + date + "\nfirst line\n]From here on\n\nS", reply.bodyArea.getText());
        assertEquals("\"Sender\" <sender@localhost>", reply.toList.formatAddresses());
    }
}
