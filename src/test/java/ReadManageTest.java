/*
 * Drives the mail client's main and read windows with posted AWT events against a live IMAP
 * server, then checks both the widgets and the flags the server holds. Each test first appends its
 * own messages with put, then logs in, then waits for their rows with waitFor rather than relying
 * on timing. Subjects end in this instance's tag, so row, find and flags see only this test's
 * messages. The X-Test header every put adds lets the after-each purge remove them all. Selection
 * changes go through quietly or invokeAndWait so they run on the event thread.
 */
import java.awt.*;
import java.awt.event.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

// J3-J10 and J22: reading and managing mail in the INBOX, as a user does it.
class ReadManageTest extends NetMailHarness {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own base-36 tag to
     * tell its messages apart from leftovers.
     */
    String tag = Long.toString(System.nanoTime(), 36);

    @AfterEach
    void stop() {
        // The purge matches the X-Test header rather than the tag, so it also removes messages of
        // earlier runs that were never purged.
        NetMailHarness.stop(frame);
        purge("HEADER X-Test netmail");
    }

    /** Puts a message into the INBOX (APPEND, non-synchronizing literal); headers may replace the default From and Date. */
    void put(String subject, String headers, String body) {
        // The default From and Date go in only when headers does not begin with "From". A caller
        // that gives its own From must therefore give its own Date too, as the sort test does.
        String m = (headers.startsWith("From") ? "" : "From: Sender <sender@localhost>\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\n")
            + headers + "Subject: " + subject + " " + tag + "\r\nX-Test: netmail\r\n\r\n" + body + "\r\n";
        // The literal length is m.length(), a count of chars, so message text must stay ASCII; the
        // Grüße subject is therefore put as an encoded word. The "+" literal lets the command and
        // the message go in one write, without waiting for a continuation.
        assertTrue(imap("APPEND INBOX {" + m.length() + "+}\r\n" + m).contains("OK [APPENDUID"));
    }

    /** The message's flags on the server, "" when it is not there. */
    String flags(String subject) {
        String said = fetch("INBOX", "SUBJECT \"" + subject + " " + tag + "\"");
        // The leading greedy .* makes the group match the last FETCH line of the answer; "* 3
        // FETCH (FLAGS (\Seen \Deleted))" yields "(\Seen \Deleted)".
        return said.isEmpty() ? "" : said.replaceAll("(?s).*\\* \\d+ FETCH \\(FLAGS (\\([^)]*\\)).*", "$1");
    }

    MailMessage row(String subject) throws InterruptedException {
        // The lambda's result is not kept, so the message is looked up once more after the wait.
        waitFor(() -> find(subject) != null);
        return find(subject);
    }

    MailMessage find(String subject) {
        return message(subject + " " + tag);
    }

    int rowOf(MailMessage m) {
        // Rows count from 1, and column 1 holds the MailMessage itself, compared by identity; 0
        // means the list does not show it, e.g. after a filter or a purge.
        for (int row = 1; row <= frame.messageList.getRowCount(); row++) if (frame.messageList.getCellValue(1, row) == m) return row;
        return 0;
    }

    /** Clicks (clicks = 2: double-clicks) a message's row, as the mouse does. */
    void clickRow(MailMessage m, int clicks) throws Exception {
        MessageListView list = frame.messageList;
        EventQueue.invokeAndWait(() -> list.scrollToRow(rowOf(m)));
        // This is the middle of the row: margin 20, row height 16, row 3 and offset 0 give 20 + 48
        // - 8 = 60. Row 1's height stands for every row.
        int y = list.getTopMargin() + list.getRowHeight(1) * rowOf(m) - list.getRowHeight(1) / 2 - list.getScrollOffset().y;
        // Only presses are posted, with click counts 1 up to clicks, so the second press carries
        // count 2, as a double-click does.
        for (int i = 1; i <= clicks; i++) post(new MouseEvent(list.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, y, i, false));
        waitFor(() -> list.selectedMessage() == m);
    }

    /** Presses a key in the list (a negative key: after clearing the selection). */
    void key(int key) throws Exception {
        quietly(() -> {
            if (key < 0) frame.messageList.clearSelection(true);
            // The key goes in as an old-style KEY_PRESS with the code abs(key); the tests use 127
            // for the Delete key.
            frame.messageList.canvas.postEvent(new Event(frame.messageList.canvas, 0L, Event.KEY_PRESS, 0, 0, Math.abs(key), 0));
        });
    }

    /** Runs on the event thread while the IMAP thread can't touch the list (when idle it selects the first unread message). */
    void quietly(Runnable r) throws Exception {
        // invokeAndWait blocks the test until r has run, so the lines after quietly see its
        // effect.
        EventQueue.invokeAndWait(() -> { synchronized (frame) { r.run(); } });
    }

    void check(Checkbox box, boolean state) throws Exception {
        // setState fires no ItemEvent, so one is posted by hand to reach the window's listener,
        // which then reads the state already set.
        EventQueue.invokeAndWait(() -> box.setState(state));
        post(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    /** The read window once it shows the message. */
    MessageWindow reader(MailMessage m) throws InterruptedException {
        // A read window must exist, its newest must show m, and its body must contain the subject,
        // i.e. the text has loaded.
        waitFor(() -> frame.readWindows.size() > 0 && reader().message == m && reader().bodyArea.getText().contains(m.subject));
        return reader();
    }

    MessageWindow reader() {
        // lastElement throws on an empty vector; reader(m) checks the size first.
        return (MessageWindow) frame.readWindows.lastElement();
    }

    @Test
    void readsByButtonAndDoubleClickAndMarksSeen() throws Exception {
        // Covers a plain message, an RFC 2047 encoded-word subject, and a quoted-printable
        // ISO-8859-1 body.
        put("Plain", "", "Hello plain.");
        put("=?ISO-8859-1?Q?Gr=FC=DFe?=", "", "Encoded.");
        put("QP", "Content-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n", "Caf=E9 cr=E8me =3D ok");
        frame = login();
        boolean[] readable = {true};
        // The selection is cleared and the frame repainted synchronously under the frame lock, so
        // the Read button's state reflects the empty selection. The result comes out through an
        // array, because a lambda can only capture effectively final locals.
        quietly(() -> {
            frame.messageList.clearSelection(true);
            frame.update(frame.getGraphics());
            readable[0] = frame.readButton.isEnabled();
        });
        assertFalse(readable[0]);
        MailMessage plain = row("Plain");
        clickRow(plain, 1);
        click(frame, "Read");
        assertTrue(reader(plain).bodyArea.getText().contains("Hello plain."));
        // Reading sets \Seen on the server, but asynchronously, hence the poll.
        waitFor(() -> flags("Plain").contains("\\Seen"));
        MailMessage encoded = row("Grüße");
        // A double-click opens the read window without the Read button.
        clickRow(encoded, 2);
        assertTrue(reader(encoded).bodyArea.getText().contains("Subject: Grüße " + tag));
        MailMessage qp = row("QP");
        clickRow(qp, 1);
        click(frame, "Read");
        // =E9 and =E8 decode in ISO-8859-1 to é and è, and =3D becomes "=".
        assertTrue(reader(qp).bodyArea.getText().contains("Café crème = ok"));
    }

    @Test
    void readWindowPagesWrapsShowsHeaderOpensUrlAndMovesOn() throws Exception {
        StringBuilder body = new StringBuilder("Visit http://localhost:1/page.html today.\r\n");
        // 600 lines of 93 characters make about 56000 characters, more than the 40000 limit set
        // below, so the body splits into two pages.
        for (int i = 0; i < 600; i++) body.append(String.format("Line %05d of the long body, padding text to make it longer than forty thousand characters.\r\n", i));
        put("Long", "", body.toString());
        put("Second", "", "Second body.");
        put("Third", "", "Third body.");
        frame = login();
        frame.osName = "WINDOWS 95";   // the text area of that system holds at most 40000 characters
        MailMessage first = row("Long");
        clickRow(first, 2);
        MessageWindow w = reader(first);
        assertEquals(" 1 of 2", w.pageLabel.getText());
        click(w, ">>");
        waitFor(() -> w.pageLabel.getText().equals(" 2 of 2") && w.bodyArea.getText().contains("Line 00599"));
        click(w, "<<");
        waitFor(() -> w.pageLabel.getText().equals(" 1 of 2") && w.bodyArea.getText().contains("Subject:"));
        // While wrapping is on, the long lines break before "thousand characters.", so the phrase
        // only appears once wrapping is off.
        assertFalse(w.bodyArea.getText().contains("thousand characters."));
        check(w.wrapCheckbox, false);
        waitFor(() -> w.bodyArea.getText().contains("thousand characters."));
        check(w.fullHeaderCheckbox, true);
        // The X-Test header shows only in the full header view.
        waitFor(() -> w.bodyArea.getText().contains("X-Test: netmail"));

        int at = w.bodyArea.getText().indexOf("http://localhost:1/page.html");
        w.bodyArea.select(at, at + 28);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream was = System.out;
        // The finally block restores System.out even when the wait times out, so later tests keep
        // normal output.
        System.setOut(new java.io.PrintStream(out, true));   // where the host stand-in reports showDocument
        click(w, "Open URL");
        try {
            waitFor(() -> out.toString().contains("showDocument http://localhost:1/page.html target _blank"));
        } finally {
            System.setOut(was);
        }

        // Next and Delete/Next reuse the same read window for the following message. Delete/Next
        // also sets \Deleted on the one it leaves.
        click(w, "Next");
        MailMessage second = row("Second");
        assertTrue(reader(second).bodyArea.getText().contains("Second body."));
        click(w, "Delete/Next");
        assertTrue(reader(row("Third")).bodyArea.getText().contains("Third body."));
        waitFor(() -> flags("Second").contains("\\Deleted"));
    }

    @Test
    void deletesAndUndeletesFromListReadWindowAndDeleteKey() throws Exception {
        put("Del A", "", "a");
        put("Del B", "", "b");
        frame = login();
        MailMessage a = row("Del A"), b = row("Del B");
        // A negative key clears the selection first, so Delete must only report that nothing is
        // selected.
        key(-127);   // with nothing selected
        waitStatus("Select at least one message to be deleted.");
        clickRow(a, 1);
        frame.repaint();
        // The button's label follows the selection, " Delete " or "Undelete"; the repaint lets it
        // update before the wait.
        waitFor(() -> frame.deleteButton.getLabel().equals(" Delete "));
        click(frame, " Delete ");
        waitFor(() -> flags("Del A").contains("\\Deleted") && a.deleted);
        // The text of column 2 turns to one starting with "Dele" for a deleted message.
        assertTrue(frame.messageList.getCellText(2, rowOf(a)).startsWith("Dele"));
        clickRow(b, 2);
        click(reader(b), " Delete ");
        // Deleting from the read window also closes it.
        waitFor(() -> flags("Del B").contains("\\Deleted") && frame.readWindows.isEmpty());
        // With both messages deleted, the selection turns the main button into Undelete, which
        // clears \Deleted on both.
        EventQueue.invokeAndWait(() -> frame.messageList.selectMessages(new MailMessage[] {a, b}));
        frame.repaint();
        waitFor(() -> frame.deleteButton.getLabel().equals("Undelete"));
        click(frame, "Undelete");
        waitFor(() -> !flags("Del A").contains("\\Deleted") && !flags("Del B").contains("\\Deleted"));
        clickRow(b, 1);
        key(127);
        // Only b is selected now, so a must keep its cleared flag.
        waitFor(() -> flags("Del B").contains("\\Deleted") && !flags("Del A").contains("\\Deleted"));
        clickRow(b, 1);
        key(127);   // again, on a message already deleted: it stays deleted, as on the server
        assertTrue(b.deleted);
    }

    @Test
    void purgeExpungesTheDeletedMessages() throws Exception {
        put("Purge A", "", "a");
        put("Purge B", "", "b");
        frame = login();
        MailMessage a = row("Purge A");
        clickRow(a, 1);
        key(127);
        waitFor(() -> flags("Purge A").contains("\\Deleted"));
        menu(frame, "Purge Deleted Messages");
        waitStatus("Messages purged from server.");
        // An empty answer from flags means the message is gone from the server, while the
        // undeleted B remains.
        assertEquals("", flags("Purge A"));
        assertNotEquals("", flags("Purge B"));
        waitFor(() -> find("Purge A") == null && rowOf(a) == 0);
        menu(frame, "Purge Deleted Messages");
        // Finding the text at two different positions proves the second purge added its own status
        // line.
        waitFor(() -> frame.statusArea.getText().indexOf("Messages purged") < frame.statusArea.getText().lastIndexOf("Messages purged"));
    }

    @Test
    void checkMailButtonAndTheIdleCheckFetchNewMail() throws Exception {
        frame = login();
        click(frame, "Check Mail");
        waitStatus("No new mail.");
        put("Checked", "", "c");
        click(frame, "Check Mail");
        row("Checked");
        put("Idle", "", "i");
        waitFor(() -> {
            // Notified on each poll until the message shows, so the wake-up can't be lost if the
            // session is not yet waiting.
            synchronized (frame.session) { frame.session.notify(); }   // as the wait of inactivityinterval minutes ends
            return find("Idle") != null;
        });
    }

    @Test
    void moreHeadersFetchesWhatInitialHeadersLeftOut() throws Exception {
        frame = login();
        menu(frame, "Preferences...");
        PreferencesDialog prefs = (PreferencesDialog) waitForWindow("Preferences");
        // With initialheaders at 2, Check Mail loads only the newest two headers, so More 1 stays
        // out until More Message Headers.
        prefs.initialHeadersField.setText("2");
        click(prefs, "OK");
        waitFor(() -> frame.prefs.getInt("initialheaders") == 2);
        for (int i = 1; i <= 3; i++) put("More " + i, "", "" + i);
        click(frame, "Check Mail");
        row("More 3");
        row("More 2");
        assertNull(find("More 1"));
        waitFor(() -> frame.moreHeadersItem.isEnabled());
        menu(frame, "More Message Headers");
        row("More 1");
    }

    @Test
    void sortsFiltersSelectsAndKeepsDraggedColumnWidths() throws Exception {
        // Senders Carl, Anna, Bert sort as c, a, b by From, and as a, b, c by subject. Bodies of
        // different sizes give the messages distinct sizes.
        put("Sort b", "From: Carl <carl@localhost>\r\nDate: Fri, 1 Jan 2021 10:00:00 +0000\r\n", "medium medium medium");
        put("Sort c", "From: Anna <anna@localhost>\r\nDate: Sun, 1 Jan 2023 10:00:00 +0000\r\n", "small");
        put("Sort a", "From: Bert <bert@localhost>\r\nDate: Sat, 1 Jan 2022 10:00:00 +0000\r\n", "large ".repeat(200));
        // Sort c is deleted on the server before login, so the Non-deleted view must hide it.
        imap("SELECT INBOX", "STORE " + search("INBOX", "SUBJECT \"Sort c " + tag + "\"") + " +FLAGS (\\Deleted)");
        frame = login();
        MailMessage b = row("Sort b"), c = row("Sort c"), a = row("Sort a");
        menu(frame, MessageListView.SORT_NAMES[3]);   // From
        waitFor(() -> frame.messageList.sortKey == 3 && rowOf(c) < rowOf(a) && rowOf(a) < rowOf(b));
        MessageListView list = frame.messageList;
        int subjectX = list.getLeftMargin() + list.getColumnWidthSpan(1, 6) + 10;
        // y = 3 lies in the list's header row, where a press sorts by that column.
        post(new MouseEvent(list.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, subjectX, 3, 1, false));
        waitFor(() -> rowOf(a) < rowOf(b) && rowOf(b) < rowOf(c));   // the Subject header sorts by subject

        // The View item's action is posted directly, because the menu helper would find the Select
        // menu's Non-deleted item first.
        post(new ActionEvent(frame.viewItems[2], ActionEvent.ACTION_PERFORMED, "Non-deleted"));
        waitFor(() -> rowOf(c) == 0 && rowOf(a) > 0);
        post(new ActionEvent(frame.viewItems[0], ActionEvent.ACTION_PERFORMED, "All"));
        waitFor(() -> rowOf(c) > 0);
        menu(frame, "Non-deleted");   // the Select menu comes before View
        waitFor(() -> java.util.List.of(list.selectedMessages()).containsAll(java.util.List.of(a, b))
            && !java.util.List.of(list.selectedMessages()).contains(c));
        menu(frame, "Select All");
        waitFor(() -> list.selectedMessages().length == list.getRowCount());

        int width = list.getColumnWidth(4);
        int edge = list.getLeftMargin() + list.getColumnWidthSpan(1, 4);
        // Press, drag 30 pixels and release on the right edge of column 4 widen it by exactly 30.
        post(new MouseEvent(list.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, edge, 3, 1, false));
        post(new MouseEvent(list.canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, edge + 30, 3, 1, false));
        post(new MouseEvent(list.canvas, MouseEvent.MOUSE_RELEASED, 0, 0, edge + 30, 3, 1, false));
        waitFor(() -> list.getColumnWidth(4) == width + 30);
        // columnWidths is a comma-separated list in column order, so index 3 is column 4;
        // layoutChanged reports the drag as a layout to keep.
        assertEquals(width + 30, Integer.parseInt(frame.columnWidths().split(",")[3]));
        assertTrue(frame.layoutChanged());
    }

    @Test
    void findSearchesTheServerWithTheDialogCriteria() throws Exception {
        // The quote and the "{2}" in these subjects check that search text is quoted and that a
        // brace is not taken for a literal.
        put("Say \"q", "", "one");
        put("Found", "", "two");
        put("Off {2} now", "", "three");
        frame = login();
        menu(frame, "Find...");
        FindDialog dialog = (FindDialog) waitForWindow("Find In Current Folder");
        click(dialog, "Find");
        // An empty Find text fails instead of searching.
        waitStatus("Find failed.");

        dialog.findText.setText("Say \"q " + tag);
        click(dialog, "Find");
        waitStatus("Found 1 messages.");
        waitFor(() -> frame.messageList.selectedMessage() == find("Say \"q"));
        waitFor(() -> dialog.findNextButton.isEnabled());
        click(dialog, "Find Next");
        waitStatus("No more found messages.");
        dialog.findText.setText("Nothing " + tag);
        java.lang.reflect.Field messages = MailFolder.class.getDeclaredField("messages");
        messages.setAccessible(true);
        synchronized (messages.get(frame.messageList.folder)) {   // holds up the event thread's list reset until the answer is in
            click(dialog, "Find");
            // The second wait gives the server's answer time to arrive while the reset is held up.
            Thread.sleep(1000);
        }
        waitStatus("Found 0 messages.");   // not the 1 of the search before
        dialog.findText.setText("{2} now " + tag);   // a brace that starts no literal
        click(dialog, "Find");
        waitFor(() -> frame.messageList.selectedMessage() == find("Off {2} now"));

        click(dialog, "New Search");
        waitFor(() -> dialog.findText.getText().isEmpty());
        check(dialog.useImapSearchCheckbox, true);
        waitFor(() -> dialog.advancedText.isEnabled());
        dialog.advancedText.setText("SUBJECT {");
        click(dialog, "Find");
        // Two "Find failed" lines split the status into three parts: the empty find and this
        // malformed criterion, which the server rejects.
        waitFor(() -> frame.statusArea.getText().split("Find failed").length == 3);   // the server's answer, no exception
        dialog.advancedText.setText("SUBJECT \"Found " + tag + "\"");
        click(dialog, "Find");
        waitFor(() -> frame.messageList.selectedMessage() == find("Found"));

        // the criteria the dialog builds, as the Advanced tab shows them
        click(dialog, "New Search");
        // An empty task drains the event queue so New Search's reset has run before the fields are
        // set.
        EventQueue.invokeAndWait(() -> { });
        dialog.statusChoice.select(4);
        dialog.findText.setText("x");
        dialog.searchInChoice.select(2);
        dialog.fromField.setText("a\"b");
        dialog.datedCheckbox.setState(true);
        dialog.beforeField.setText("1-Jan-2024");
        dialog.sizeChoice.select(1);
        dialog.sizeField.setText("100");
        dialog.imapNumberField.setText("1:5");
        check(dialog.useImapSearchCheckbox, true);
        waitFor(() -> dialog.advancedText.isEnabled());
        // The From value a"b contains a quote, so it goes as a literal {3} with its three
        // characters on the next line, while x and the date are quoted strings.
        assertEquals("NOT DELETED NOT ANSWERED NOT SEEN NOT RECENT\nBODY \"x\"\nFROM {3}\na\"b\nSENTBEFORE \"1-Jan-2024\"\nLARGER 100\n1:5",
            dialog.advancedText.getText());
    }

    @Test
    void loadsSelectedMessagesWithoutAttachments() throws Exception {
        put("Multi", "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=zz\r\n",
            "--zz\r\nContent-Type: text/plain\r\n\r\nSee the file.\r\n--zz\r\nContent-Type: application/octet-stream; name=data.bin\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nAAECAwQF\r\n--zz--");
        put("Single", "", "Just text.");
        frame = login();
        MailMessage multi = row("Multi"), single = row("Single");
        EventQueue.invokeAndWait(() -> frame.messageList.selectMessages(new MailMessage[] {multi, single}));
        frame.repaint();
        menu(frame, "Without Their Attachments");
        // loadingParts must be false too, so no part is still in flight when the text is checked.
        waitFor(() -> multi.bodyLoaded && single.bodyLoaded && !frame.loadingParts);
        assertTrue(multi.decodedText.contains("See the file."));
        // Loading bodies this way must leave \Seen unset on the server.
        assertFalse(flags("Multi").contains("\\Seen"));
        assertFalse(flags("Single").contains("\\Seen"));
        menu(frame, "Without Their Attachments");
        // A second load finds nothing left to fetch.
        waitStatus("All message parts already loaded.");
    }

    @Test
    void attachedMessageViewedWhileAnotherFolderIsSelectedMarksNothingThere() throws Exception {
        put("Fwd", "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=zz\r\n", "--zz\r\nContent-Type: text/plain\r\n\r\nSee inside."
            + "\r\n--zz\r\nContent-Type: message/rfc822\r\n\r\nSubject: inner\r\n\r\nInner text.\r\n--zz--");
        String[] other = new String[count("INBOX") + 1];   // as many messages as the INBOX, so the Fwd's number is one there too
        // Each literal is the 14 characters "Subject: x" plus two CRLFs. Element 0 is then
        // replaced by CREATE, which leaves exactly count("INBOX") appends.
        java.util.Arrays.fill(other, "APPEND " + tag + " {14+}\r\nSubject: x\r\n\r\n");
        other[0] = "CREATE " + tag;
        imap(other);
        try {
            frame = login();
            // The message/rfc822 attachment is parsed into a MailMessage held as the first element
            // of parts.
            MailMessage fwd = row("Fwd"), inner = (MailMessage) fwd.parts.firstElement();
            clickRow(fwd, 1);
            menu(frame, "With Their Attachments");
            waitFor(() -> inner.bodyLoaded && !frame.loadingParts);
            click(frame, "Read");
            MessageWindow w = reader(fwd);
            // Another folder is selected while the read window still shows fwd from the INBOX.
            folderDialog("View...", tag, null);
            waitStatus("Folder " + tag + " contains");
            w.attachmentList.select(0);
            click(w, "View Attachment");
            flush();
            // Waits until the session has no queued command and is idle, so any flag change has
            // already reached the server.
            waitFor(() -> { synchronized (frame.session) { return frame.session.pendingCommands.isEmpty() && !frame.session.isBusy(); } });
            assertTrue(inner.seen);
            // The inner message is marked seen locally, but no message in the other folder, even
            // the one with the same number, got \Seen.
            assertEquals("", search(tag, "SEEN"));
        } finally {
            // The extra folder is deleted even when the test fails.
            imap("DELETE " + tag);
        }
    }
}
