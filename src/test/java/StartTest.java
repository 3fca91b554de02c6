import java.awt.*;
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
}
