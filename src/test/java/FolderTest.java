/*
 * Exercises folder create, rename, delete and view, and message copy and move, through the
 * client's menus and folder dialog, checking each result by querying the IMAP server directly.
 * Every folder a test makes starts with a per-instance id, so the after-each hook can list that
 * prefix and delete what was left. It also stops the site server when one was started and clears
 * the static attachment CGI path. The offline tests disconnect, queue changes, reconnect and wait
 * for the resync status before checking the server.
 */
import java.awt.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J11 move / copy and J12 folders, driven through the menus and the folder dialog; results checked on dovecot. */
class FolderTest extends NetMailHarness {

    /**
     * The modulo keeps folder names short while still varying between runs.
     */
    final String id = "j12x" + System.nanoTime() % 1000000;
    SiteServer site;

    @AfterEach
    void stop() {
        stop(frame);
        if (site != null) site.stop();
        AttachmentFetcher.attachCgiPath = null;
        String list = imap("LIST \"\" \"" + id + "*\"");
        for (String line : list.split("\n"))
            if (line.startsWith("* LIST")) imap("DELETE " + line.substring(line.lastIndexOf(' ') + 1));
    }

    void select(String... subjects) {
        frame.messageList.clearSelection(true);
        MailMessage[] messages = new MailMessage[subjects.length];
        for (int i = 0; i < subjects.length; i++) messages[i] = message(subjects[i]);
        frame.messageList.selectMessages(messages);
        // Fails early if a subject matched no message or the selection did not take.
        assertEquals(subjects.length, frame.messageList.selectedMessages().length);
    }

    /** How many messages of the folder match the SEARCH criteria. */
    static int found(String folder, String criteria) {
        String said = imap("SELECT " + folder, "SEARCH " + criteria);
        String line = said.substring(said.indexOf("* SEARCH")).split("\n")[0].trim();
        // The line is '* SEARCH' and the matching numbers, so words minus two is the count: '*
        // SEARCH 3 5' gives 4 - 2 = 2, a bare '* SEARCH' gives 0.
        return line.split(" ").length - 2;
    }

    static boolean exists(String folder) {
        // LIST answers with a '* LIST' line only when the folder exists.
        return imap("LIST \"\" " + folder).contains("* LIST");
    }

    /** Waits until the LIST answers have been handled: the folder dialog is refreshed from the IMAP thread. */
    void settle() throws Exception {
        // Polls every 100 ms and ends after three idle polls in a row, a busy poll resetting the
        // count, or after 150 polls, about 15 seconds.
        for (int i = 0, quiet = 0; quiet < 3 && i < 150; i++, quiet = frame.session.isBusy() ? 0 : quiet + 1) Thread.sleep(100);
    }

    void disconnect() throws Exception {
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isOnline());
    }

    void connect() throws Exception {
        menu(frame, "Connect");
        waitStatus("Resynchronization with IMAP server completed.");
    }

    @Test
    void copiesAndMovesTheSelectedMessages() throws Exception {
        imap("CREATE " + id);
        for (String s : new String[] {"a", "b", "c"}) sendMail(id + s, "body");
        // b is marked deleted on the server first, to show that the move keeps it deleted.
        imap("SELECT INBOX", "STORE " + search("INBOX", "SUBJECT " + id + "b") + " +FLAGS (\\Deleted)");   // moving keeps it deleted
        frame = login();
        select(id + "a");
        folderDialog("Copy To Folder...", id, null);
        waitStatus("Message(s) copied.");
        assertEquals(1, found(id, "SUBJECT " + id + "a"));
        select(id + "b", id + "c");
        folderDialog("Move To Folder...", id, null);
        waitStatus("Message(s) moved.");
        // The target now holds the copy of a plus the moved b and c.
        assertEquals(3, found(id, "SUBJECT " + id));   // b and c join the copy of a
        assertEquals(2, found("INBOX", "DELETED SUBJECT " + id));
        // Moved messages are marked deleted in INBOX; the copied one is not.
        assertTrue(message(id + "b").deleted && message(id + "c").deleted && !message(id + "a").deleted);
    }

    @Test
    void moveRefusesNoSelectionAndTheSameFolder() throws Exception {
        sendMail(id, "body");
        frame = login();
        waitFor(() -> frame.messageList.selectedMessages().length > 0);
        frame.messageList.clearSelection(true);
        menu(frame, "Move To Folder...");
        waitStatus("You must select at least one mesasge to move.");
        // With nothing selected the client reports it in the status line and opens no folder
        // dialog.
        assertNull(frame.folderDialog);
        select(id);
        folderDialog("Move To Folder...", "INBOX", null);
        waitStatus("You cannot move from a folder to the same folder.");
        // Moving into the folder being viewed is refused and marks nothing deleted.
        assertEquals(0, found("INBOX", "DELETED SUBJECT " + id));
    }

    @Test
    void createsRenamesViewsDeletesAndLoadsFolders() throws Exception {
        frame = login();
        folderDialog("Create...", null, id + "new");
        waitStatus("Folder " + id + "new created.");
        assertTrue(exists(id + "new"));
        folderDialog("Rename...", id + "new", id + "ren");
        waitStatus("Folder " + id + "new renamed to " + id + "ren.");
        assertTrue(exists(id + "ren") && !exists(id + "new"));
        folderDialog("View...", id + "ren", null);
        waitFor(() -> frame.getTitle().equals("NetMail Current Folder: " + id + "ren"));
        menu(frame, "View INBOX");
        waitFor(() -> frame.getTitle().equals("NetMail Current Folder: INBOX"));
        folderDialog("Delete...", id + "ren", null);
        waitStatus("Folder " + id + "ren deleted.");
        assertFalse(exists(id + "ren"));
        imap("CREATE " + id + "ext");
        menu(frame, "Load Folder List");
        // A folder made outside the client shows up only after the list is loaded again.
        waitFor(() -> frame.folders.containsKey(id + "ext"));
    }

    @Test
    void folderChecksRefuseExistingNamesInboxAndTheViewedFolder() throws Exception {
        imap("CREATE " + id);
        frame = login();
        folderDialog("Create...", null, "INBOX");
        waitStatus("The new folder name already exists.");
        folderDialog("Rename...", id, "INBOX");
        waitStatus("The destination folder name already exists.");
        folderDialog("Delete...", "INBOX", null);
        waitStatus("INBOX cannot be deleted ");
        folderDialog("View...", id, null);
        folderDialog("Rename...", id, id + "x");
        waitStatus("View a different folder before renaming this one ");
        folderDialog("Delete...", id, null);
        waitStatus("View a different folder before deleting this one ");
        // None of the refused operations may have changed anything on the server.
        assertTrue(exists(id) && exists("INBOX") && !exists(id + "x"));
    }

    @Test
    void imapFolderPrefixListsOpensSubFoldersAndPrefixesNewNames() throws Exception {
        imap("CREATE " + id + ".sub");
        frame = login();
        menu(frame, "Preferences...");
        waitFor(() -> frame.prefsDialog != null && frame.prefsDialog.isShowing());
        frame.prefsDialog.imapFolderField.setText(id);
        click(frame.prefsDialog, "OK");
        // With the prefix set, the list shows the prefix entry id. but not yet its subfolder.
        waitFor(() -> frame.folders.containsKey(id + ".") && !frame.folders.containsKey(id + ".sub"));
        settle();
        menu(frame, "View...");
        waitFor(() -> frame.folderDialog != null && frame.folderDialog.ready);
        FolderDialog d = frame.folderDialog;
        d.folderList.select(java.util.Arrays.asList(d.folderList.getItems()).indexOf(id + "."));
        // An ACTION_PERFORMED on the list acts as a double click and opens the entry's subfolders.
        post(new java.awt.event.ActionEvent(d.folderList, java.awt.event.ActionEvent.ACTION_PERFORMED, id + "."));
        waitFor(() -> java.util.Arrays.asList(d.folderList.getItems()).contains(id + ".sub"));
        settle();
        d.folderList.select(java.util.Arrays.asList(d.folderList.getItems()).indexOf(id + ".sub"));
        click(d, "View");
        waitFor(() -> frame.getTitle().equals("NetMail Current Folder: " + id + ".sub"));
        folderDialog("Create...", null, "new");
        // A name typed without the prefix is created under it, as id.new.
        waitStatus("Folder " + id + ".new created.");
        assertTrue(exists(id + ".new"));
    }

    @Test
    void offlineFolderChangesAndCopiesAreReplayedOnConnect() throws Exception {
        for (String f : new String[] {"ren", "del", "tgt"}) imap("CREATE " + id + f);
        sendMail(id + "a", "body");
        sendMail(id + "b", "body");
        frame = login();
        disconnect();
        folderDialog("Create...", null, id + "new");
        folderDialog("Rename...", id + "ren", id + "ren2");
        folderDialog("Delete...", id + "del", null);
        select(id + "a");
        folderDialog("Copy To Folder...", id + "tgt", null);
        select(id + "b");
        folderDialog("Move To Folder...", id + "new", null);
        // While offline nothing reaches the server: no new folders, and del still exists.
        assertFalse(exists(id + "new") || exists(id + "ren2") || !exists(id + "del"));
        connect();
        assertTrue(exists(id + "new") && exists(id + "ren2") && !exists(id + "ren") && !exists(id + "del"));
        assertEquals(1, found(id + "tgt", "SUBJECT " + id + "a"));
        assertEquals(1, found(id + "new", "SUBJECT " + id + "b"));
        assertEquals(1, found("INBOX", "DELETED SUBJECT " + id + "b"));
        // The move left b deleted in INBOX; the copy left a untouched.
        assertEquals(0, found("INBOX", "DELETED SUBJECT " + id + "a"));
        // the copy's local stand-in is gone: viewing the target fetches the server's copy, no "changed on server" alert
        folderDialog("View...", id + "tgt", null);
        waitStatus("Folder " + id + "tgt contains 1 messages.");
        assertEquals(id + "a", message(id + "a").subject);
        assertNull(window("Warning!"));
    }

    @Test
    void offlineDeleteKeepsTheFolderOfAQueuedForward() throws Exception {
        imap("CREATE " + id);
        sendMail(id, "body");
        // Takes the first message number after '* SEARCH'.
        String n = imap("SELECT INBOX", "SEARCH SUBJECT " + id).split("\\* SEARCH ")[1].split("\\s")[0];
        imap("SELECT INBOX", "COPY " + n + " " + id);
        site = new SiteServer(0, new java.io.File("stubs/site"));   // Forward needs the site's tunnel, as the README's start has it
        String cgi = "http://127.0.0.1:" + site.getPort() + "/";
        frame = start("secret", "proxy=yes", "proxyCGI=" + cgi + "proxy.cgi", "viewattachCGI=" + cgi + "viewattach.cgi");
        waitStatus("Folder INBOX contains");
        folderDialog("View...", id, null);
        waitStatus("Folder " + id + " contains 1 messages.");
        select(id);
        click(frame, "Read");
        Window read = waitForWindow("Read Message");
        waitFor(() -> frame.messageList.selectedMessage().seen);
        disconnect();
        click(read, "Forward");
        MessageComposer composer = (MessageComposer) waitForWindow("Forward");
        composer.recipientField.setText(USER + "@localhost");
        click(composer, "Send");
        waitFor(() -> frame.outbox.messages.size() == 1);
        menu(frame, "View INBOX");
        folderDialog("Delete...", id, null);
        waitStatus("Folder " + id + " contains 1 message(s) to be forwarded. Cannot delete.");
        assertEquals(0, frame.outbox.messages.size());
        // Deleting the folder is refused while a queued forward comes from it, and the client
        // still lists the folder.
        assertTrue(frame.folders.containsKey(id));
        connect();
        // After reconnecting, the folder still exists on the server.
        assertTrue(exists(id));
    }
}
