/*
 * Checks the outbox. After Disconnect, two messages sent from composers are held in the outbox;
 * the outbox window deletes one and edits the other. Connect then delivers only the edited one,
 * and IMAP searches on INBOX confirm this.
 */
import java.awt.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J17 the outbox: mail sent while disconnected waits there, can be edited or deleted, and goes out on Connect. */
class OutboxTest extends NetMailHarness {


    @AfterEach
    void stop() {
        stop(frame);
        // Every subject here starts with T13, so this purge removes the test's mail from INBOX.
        purge("SUBJECT T13");
    }

    MessageComposer queue(String subject) throws Exception {
        MessageComposer c = compose(frame);
        ComposeTest.address(c, 0, USER + "@localhost");
        c.subjectField.setText(subject);
        c.logCheckbox.setState(false);
        click(c, "Send");
        // The composer itself appearing in the outbox list shows that Send queued the message.
        waitFor(() -> frame.outbox.messages.contains(c));
        return c;
    }

    @Test
    void queuesWhileDisconnectedAndSendsOnConnect() throws Exception {
        frame = login();
        // The nano time keeps the subjects of different runs apart.
        String subject = "T13 J17 " + System.nanoTime();
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        MessageComposer kept = queue(subject + " kept");
        queue(subject + " dropped");
        menu(frame, "View OUTBOX");
        OutboxFrame outbox = (OutboxFrame) waitForWindow("OUTBOX");
        assertEquals(2, outbox.messageList.countItems());
        assertTrue(outbox.messageList.getItem(1).contains("Subject: " + subject + " dropped"));
        outbox.messageList.select(1);
        click(outbox, "Delete");
        flush();
        assertEquals(1, outbox.messageList.countItems());
        outbox.messageList.select(0);
        click(outbox, "Edit");
        flush();
        // Edit takes the message out of the list and reopens its composer; Close below puts it
        // back with the new subject.
        assertTrue(kept.isShowing() && outbox.messageList.countItems() == 0);
        kept.subjectField.setText(subject + " edited");
        click(kept, "Close");
        flush();
        assertEquals(1, outbox.messageList.countItems());
        click(outbox, "Close");
        waitFor(() -> !outbox.isShowing());
        menu(frame, "Connect");
        waitFor(() -> !search("INBOX", "SUBJECT \"" + subject + " edited\"").isEmpty());
        waitFor(() -> frame.outbox.messages.isEmpty());
        // Neither the dropped message nor the kept one under its first subject reached INBOX.
        assertEquals("", search("INBOX", "SUBJECT \"" + subject + "\" NOT SUBJECT edited"));
    }
}
