/*
 * Runs the mail client end to end against a live IMAP server to check the offline cache: saving it
 * to a password-protected file, reading it back, replaying offline changes on reconnect and
 * discarding it. It also checks the exit paths with their confirmations and exit page. Standard
 * output is copied into a shared buffer once per class, so a test can see the exit document the
 * host was asked to show. Each test has a unique tag used as the cache file name and as a subject
 * and folder marker. The after-each hook stops the client, deletes the file and removes the tagged
 * folder and messages from the server.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.io.*;
import org.junit.jupiter.api.*;

/** J23 offline cache and resync, J24 disconnect and exit, driven through the program's windows. */
class CacheExitTest extends NetMailHarness {

    /**
     * Shared by all tests through the static tee; open() resets it so each test sees only its own
     * output.
     */
    static final ByteArrayOutputStream said = new ByteArrayOutputStream();
    /**
     * nanoTime keeps tags from different runs and tests apart on the shared server.
     */
    final String tag = "j" + System.nanoTime();
    final File cache = new File(System.getProperty("java.io.tmpdir"), tag + ".nmf");

    @BeforeAll
    static void listenToHost() {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new FilterOutputStream(out) {
            // Every byte goes both to the buffer and to the real console; the true argument makes
            // the stream flush itself.
            public void write(int b) throws IOException { said.write(b); super.write(b); }
        }, true));
    }

    @AfterEach
    void end() {
        // Some tests exit the client themselves, so it is stopped only when it still runs.
        if (NetMail.running) stop(NetMail.frame);
        cache.delete();
        // The tagged UIDs replace 1:* so only this test's messages are flagged; uids() gives 0
        // when none are left, which keeps a UID set in the command.
        imap("DELETE " + tag, "SELECT INBOX", "UID STORE 1:* +FLAGS (\\Deleted)".replace("1:*", uids()), "EXPUNGE");
    }

    String uids() {
        String s = imap("SELECT INBOX", "UID SEARCH SUBJECT " + tag);
        // Takes the rest of the '* SEARCH' line, 8 being that prefix's length, and turns spaces
        // into commas, so '4 7' becomes the set '4,7'.
        String found = s.substring(s.indexOf("* SEARCH") + 8, s.indexOf('\n', s.indexOf("* SEARCH"))).trim();
        return found.isEmpty() ? "0" : found.replace(' ', ',');
    }

    MailFrame open(String... more) throws Exception {
        said.reset();
        String[] p = {"cachepath=" + cache, "exitURL=bye.html"};
        // Arguments passed in replace the defaults entirely, so a test passing only exitURL runs
        // without a cache path.
        MailFrame f = start("secret", more.length > 0 ? more : p);
        // Waits for the connection, the INBOX status line and an idle session, so later menu
        // commands act on a loaded list.
        waitFor(() -> f.isOnline() && f.statusArea.getText().matches("(?s).*(Folder INBOX contains|INBOX is empty).*") && !f.session.isBusy());
        return frame = f;
    }

    void select(MailMessage... messages) throws Exception {
        // Runs on the event thread and clears first, so only the given messages end up selected.
        EventQueue.invokeAndWait(() -> { frame.messageList.clearSelection(true); frame.messageList.selectMessages(messages); });
    }

    void delete(MailMessage m) throws Exception {
        select(m);
        frame.repaint();
        waitFor(() -> frame.deleteButton.getLabel().equals(" Delete "));
        click(frame, " Delete ");
        // A null session counts as idle, which covers deleting while offline.
        waitFor(() -> m.deleted && (frame.session == null || !frame.session.isBusy()));
    }

    String confirm(String answer) throws Exception {
        ConfirmDialog d = (ConfirmDialog) waitForWindow("Please choose");
        click(d, answer);
        waitFor(() -> !d.isShowing());
        // Collapses the wrapped dialog text into single spaces so callers can compare it as one
        // line.
        return d.messageCanvas.text.replaceAll("\\s+", " ");
    }

    void password(CacheValidationDialog d, String password, String verify) {
        d.passwordField.setText(password);
        d.verifyField.setText(verify);
        click(d, "OK");
    }

    void saveCacheAndStop() throws Exception {
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        menu(frame, "Save Cache to Disk");
        password((CacheValidationDialog) waitForWindow("Cache Validation"), "pw", "pw");
        waitFor(() -> cache.length() > 0);
        stop(frame);
    }

    void exitPageShown() throws Exception {
        // Requires both that the client has stopped and that the exit page request has been
        // printed.
        waitFor(() -> !NetMail.running && said.toString().contains("showDocument " + CODEBASE + "bye.html"));
    }

    @Test
    void offlineCacheIsSavedReadChangedAndResynced() throws Exception {
        for (String s : new String[] {"a", "b", "c"}) sendMail(tag + " " + s, "body " + s);
        // 7000 lines of ten digits with CRLF come to nearly 84,000 bytes, so the cache must hold a
        // body over 64 KB.
        sendMail(tag + " long", String.join("\r\n", java.util.Collections.nCopies(7000, "0123456789")));   // over 64 KB
        open();
        MailMessage a = message(tag + " a"), b = message(tag + " b"), c = message(tag + " c"), l = message(tag + " long");
        select(a, b, c, l);
        menu(frame, "Without Their Attachments");
        waitFor(() -> a.bodyLoaded && b.bodyLoaded && c.bodyLoaded && l.bodyLoaded);
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        menu(frame, "Save Cache to Disk");
        CacheValidationDialog choose = (CacheValidationDialog) waitForWindow("Cache Validation");
        password(choose, "pw", "other");
        // A verify field that differs keeps the dialog open with a mismatch message instead of
        // saving.
        waitFor(() -> choose.messageLabel.getText().startsWith("Password mismatch"));
        password(choose, "pw", "pw");
        waitFor(() -> cache.length() > 0);
        menu(frame, "Exit");
        // Exit still asks to save to the cache, and answering Yes goes on to the exit page.
        assertEquals("Do you want to save messages to disk cache before exiting?", confirm("Yes"));
        exitPageShown();

        // A fresh client started on the same cache file asks for the cache password before doing
        // anything else.
        AppletHost.main(new String[] {CODEBASE, "cachepath=" + cache, "exitURL=bye.html"});
        frame = NetMail.frame;
        CacheValidationDialog enter = (CacheValidationDialog) waitForWindow("Cache Validation");
        password(enter, "wrong", "");
        // When a cache is opened only the password counts; a wrong one asks again.
        waitFor(() -> enter.messageLabel.getText().equals("Re-enter cache password."));
        password(enter, "pw", "");
        waitFor(() -> frame.cacheReady && !frame.isConnected());
        MailMessage ca = message(tag + " a"), cb = message(tag + " b"), cc = message(tag + " c");
        MailMessage cl = message(tag + " long");
        // The long body must come back from the file unchanged.
        assertEquals(l.decodedText, cl.decodedText);
        select(cl);
        click(frame, "Read");
        waitFor(() -> cl.seen);
        select(ca);
        click(frame, "Read");
        waitForWindow(" Read Message");
        delete(cb);
        folderDialog("Create...", null, tag);
        select(ca);
        folderDialog("Copy To Folder...", tag, null);
        select(cc);
        folderDialog("Move To Folder...", tag, null);
        frame.prefs.setValue("smtpmailserver", "localhost");
        click(frame, "Compose");
        MessageComposer m = (MessageComposer) waitForWindow("Compose Message");
        m.recipientField.setText(USER + "@localhost");
        m.subjectField.setText(tag + " queued");
        m.logCheckbox.setState(false);
        click(m, "Send");
        waitFor(() -> frame.outbox.messages.size() == 1);

        // Flags the long message on the server while the client is offline, so the resync must
        // merge the server's Flagged with the client's Seen.
        imap("SELECT INBOX", "STORE " + search("INBOX", "SUBJECT \"" + tag + " long\"") + " +FLAGS (\\Flagged)");   // set elsewhere meanwhile
        menu(frame, "Connect");
        // Two messages in the tag folder means the offline copy of a and move of c were replayed,
        // and the queued message must have been delivered.
        waitFor(() -> count(tag) == 2 && imap("SELECT INBOX", "SEARCH SUBJECT \"" + tag + " queued\"").contains("* SEARCH "));
        String flags = imap("SELECT INBOX", "UID FETCH " + uids() + " (FLAGS BODY.PEEK[HEADER.FIELDS (SUBJECT)])");
        assertTrue(flags.matches("(?s).*FLAGS \\([^)]*Seen[^)]*\\).*" + tag + " a.*"), flags);
        // The lookahead requires Flagged and Seen in the same FLAGS list, on the line just before
        // the long message's subject.
        assertTrue(flags.matches("(?s).*FLAGS \\((?=[^)]*Flagged)[^)]*Seen[^)]*\\)[^\n]*\nSubject: " + tag + " long\n.*"), flags);
        assertTrue(flags.matches("(?s).*FLAGS \\([^)]*Deleted[^)]*\\).*" + tag + " b.*"), flags);
        assertTrue(flags.matches("(?s).*FLAGS \\([^)]*Deleted[^)]*\\).*" + tag + " c.*"), flags);

        menu(frame, "Discard Cache and Restart");
        // A restart gives a new frame and the login window, and the file is gone.
        waitFor(() -> !cache.exists() && NetMail.frame != frame && window("Login") != null);
    }

    @Test
    void changedUidValidityDiscardsCachedCopiesAndDiscardFileRestarts() throws Exception {
        // {19} is an IMAP literal length: the 19 bytes of the message text follow it.
        imap("CREATE " + tag, "APPEND " + tag + " {19}\r\nSubject: old\r\n\r\nold");
        open();
        folderDialog("View...", tag, null);
        waitStatus("Folder " + tag + " contains 1");
        MailFolder folder = frame.messageList.folder;
        int validity = folder.uidValidity;
        assertTrue(validity > 0);
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        // Deleting and recreating the folder gives it a new UIDVALIDITY, as the next assertion
        // checks.
        imap("DELETE " + tag, "CREATE " + tag);
        assertFalse(imap("STATUS " + tag + " (UIDVALIDITY)").contains("UIDVALIDITY " + validity + ")"));
        menu(frame, "Connect");
        Window warning = waitForWindow("Warning!");
        assertEquals(-1, folder.uidValidity);
        // On reconnect the client marks the folder's validity as -1 and drops its cached copy of
        // the message.
        assertNull(folder.message(1));
        click((Container) warning, "OK");

        saveCacheAndStop();
        AppletHost.main(new String[] {CODEBASE, "cachepath=" + cache});
        // Discard file deletes the cache and falls back to the login window.
        click(waitForWindow("Cache Validation"), "Discard file");
        waitFor(() -> !cache.exists() && window("Login") != null);
    }

    @Test
    void aCacheFileDoesNotPassTheLicenceCheckOfStoredPreferences() throws Exception {
        open();
        saveCacheAndStop();
        SiteServer site = new SiteServer(0, new File("stubs/site"));
        try {
            // Preferences come from a site CGI here, and with a cache in use the connect is
            // refused by the licence check with a status line.
            AppletHost.main(new String[] {CODEBASE, "cachepath=" + cache, "prefsCGI=http://127.0.0.1:" + site.getPort() + "/prefs.cgi"});
            frame = NetMail.frame;
            password((CacheValidationDialog) waitForWindow("Cache Validation"), "pw", "");
            waitFor(() -> frame.cacheReady);
            menu(frame, "Connect");
            waitStatus("License ERROR: no NetMail licence server on this site");
            assertFalse(frame.isConnected());
        } finally {
            site.stop();
        }
    }

    @Test
    void exitWithAutopurgeClosesLogsOutAndShowsTheExitPage() throws Exception {
        sendMail(tag + " purge", "x");
        open("exitURL=bye.html");
        frame.prefs.setValue("autopurge", "true");
        // With autopurge set, exit expunges the deleted message, so no tagged UID is left.
        delete(message(tag + " purge"));
        menu(frame, "Exit");
        exitPageShown();
        assertEquals("0", uids());
    }

    @Test
    void closeBoxWithComposerAsksExitkillnmf() throws Exception {
        open("exitURL=bye.html");
        click(frame, "Compose");
        waitForWindow("Compose Message");
        post(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        assertTrue(confirm("No").startsWith("Message(s) send or composition in progress."));
        // Answering No keeps the client running and the composer open.
        assertTrue(NetMail.running);
        post(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        confirm("Yes");
        exitPageShown();
    }

    @Test
    void offlineExitWithComposerAsksExitdiscon() throws Exception {
        open("exitURL=bye.html");
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        click(frame, "Compose");
        waitForWindow("Compose Message");
        menu(frame, "Exit");
        // Offline, the exit question is about queued sending, and Yes exits.
        assertTrue(confirm("Yes").startsWith("Message(s) are queued for sending"));
        exitPageShown();
    }

    @Test
    void autosaveExitLoadsFoldersAndMessagesThenSavesWithoutAsking() throws Exception {
        open();
        frame.prefs.setValue("autosave", "true");
        frame.prefs.setValue("autoload", "All");
        frame.prefs.setValue("autofolderload", "true");
        menu(frame, "Exit");
        CacheValidationDialog choose = (CacheValidationDialog) waitForWindow("Cache Validation");
        assertTrue(frame.foldersLoaded);
        assertNull(window("Please choose"));
        MailFolder inbox = frame.messageList.folder;
        // With autoload All and autofolderload, exit loads the folder list and every message body
        // before the password dialog, without asking first; a null slot is a message not fetched.
        for (int i = 1; i <= inbox.messageCount(); i++) assertTrue(inbox.message(i) == null || inbox.message(i).bodyLoaded);
        password(choose, "pw", "pw");
        exitPageShown();
        assertTrue(cache.length() > 0);
    }

    @Test
    void cacheCipherReadsBackEmptyAndWholeBlockData() throws Exception {
        for (String text : new String[] {"", "12345678"}) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            OutputStream out = new EncryptingOutputStream(file, "pw");
            out.write(text.getBytes());
            out.close();
            // Both the empty text and an 8-byte text come out 16 bytes longer when written, and
            // read back unchanged.
            assertEquals(16 + text.length(), file.size());
            assertEquals(text, new String(new DecryptingInputStream(new ByteArrayInputStream(file.toByteArray()), "pw").readAllBytes()));
        }
    }
}
