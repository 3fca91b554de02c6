/*
 * Tests start-up of the mail client against a live IMAP server through NetMailHarness: a normal
 * login that shows INBOX, a login with a wrong password, and a fake peer that closes in the middle
 * of a command. Each test keeps its frame in a field so the AfterEach hook can stop it, whether
 * the test passes or fails.
 */
import java.awt.*;
import java.io.*;
import java.net.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

class StartTest {

    MailFrame frame;

    @AfterEach
    void stop() {
        NetMailHarness.stop(frame);
    }

    @Test
    void startsLogsInAndShowsInbox() throws Exception {
        NetMailHarness.sendMail("Start test", "Hello");
        frame = NetMailHarness.login();
        assertEquals("NetMail Current Folder: INBOX", frame.getTitle());
        assertTrue(frame.statusArea.getText().contains("Welcome to NetMail 2.2.3"));
        int count = frame.messageList.folder.messageCount();
        assertTrue(count > 0);
        assertTrue(frame.statusArea.getText().contains("Folder INBOX contains " + count + " messages."));
        // The list shows at most initialheaders rows, so for a larger INBOX the expected row count
        // is that preference and not the message count.
        assertEquals(Math.min(count, frame.prefs.getInt("initialheaders")), frame.messageList.getRowCount());
        assertNotNull(frame.folders.get("INBOX"));
    }

    @Test
    void wrongPasswordSaysLoginIncorrectAndOpensPreferences() throws Exception {
        frame = NetMailHarness.start("wrong");
        NetMailHarness.waitFor(() -> frame.statusArea.getText().contains("Login incorrect"));
        NetMailHarness.waitForWindow("Preferences");
        assertFalse(frame.isOnline());
    }

    /** A fake IMAP peer (root may listen on 127.0.0.2:143) greets, takes the first command and closes: at once or within a literal. */
    @Test
    void serverClosingWhileACommandIsInFlightDisconnects() throws Exception {
        frame = NetMailHarness.login();
        NetMailHarness.menu(frame, "Disconnect");
        NetMailHarness.waitFor(() -> !frame.isConnected());
        // The server is switched only after disconnecting, so the next Connect goes to the fake
        // peer and not to the real one.
        frame.prefs.setValue("imapinboxserver", "127.0.0.2");
        try (ServerSocket peer = new ServerSocket(143, 5, InetAddress.getByName("127.0.0.2"))) {   // dovecot has 127.0.0.1
            // Each pair is what the peer sends after reading the first command, and the status
            // text expected; the second announces a 9-byte literal but sends only 3 bytes before
            // closing.
            for (String[] end : new String[][] {{"", "Error reading from server: connection closed"}, {"* 1 FETCH (BODY[] {9}\r\nabc", "Error reading literal"}}) {
                NetMailHarness.menu(frame, "Connect");
                try (Socket s = peer.accept()) {
                    s.getOutputStream().write("* OK fake\r\n".getBytes());
                    // Reading the first command line first makes the close happen while that
                    // command awaits its reply.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write(end[0].getBytes());
                }
                NetMailHarness.waitFor(() -> frame.statusArea.getText().contains(end[1]) && !frame.isConnected());
            }
        }
    }
}
