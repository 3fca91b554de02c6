import java.lang.reflect.Constructor;
import org.junit.jupiter.api.Test;
import sun.reflect.ReflectionFactory;
import static org.junit.jupiter.api.Assertions.*;

class AttachmentTest {

    /** a MailFrame without its window: only prefs and the local web server are set up */
    static MailFrame bareFrame() throws Exception {
        // Builds a MailFrame without running any of its constructors, so no window opens. Only the
        // fields set below are usable.
        Constructor<?> c = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(MailFrame.class, Object.class.getDeclaredConstructor());
        MailFrame frame = (MailFrame) c.newInstance();
        frame.prefs = new Preferences(null);
        frame.webServer = new WebServer(frame);
        // As a daemon, the server thread does not keep the JVM alive after the test.
        frame.webServer.setDaemon(true);
        return frame;
    }

    @Test
    void countUnloadedCountsPartsAndBytesPerMode() throws Exception {
        MailFrame frame = bareFrame();
        frame.prefs.put("maxattlen", "10");   // parts under 10 KB load in mode 2
        MailFolder folder = new MailFolder("INBOX", null, true);
        MailMessage message = new MailMessage(frame, folder, 1, null);
        // The text's bytes are the size minus the parts: 60000 - 5000 - 50000 = 5000.
        message.size = 60000;
        message.textPartId = "1";
        Attachment small = new Attachment(frame, folder, 1, 7, "2", "IMAGE", "GIF", null, "base64", 5000, "a.gif");
        Attachment big = new Attachment(frame, folder, 1, 7, "3", "APPLICATION", "ZIP", null, "base64", 50000, "b.zip");
        message.parts.addElement(small);
        message.parts.addElement(big);

        // mode 0: the text only; the parts' bytes are not counted
        int[] counts = {0, 0};
        assertTrue(message.countUnloaded(0, counts, true));
        assertArrayEquals(new int[] {1, 5000}, counts);

        // mode 1: text and every part
        counts = new int[] {0, 0};
        assertTrue(message.countUnloaded(1, counts, true));
        assertArrayEquals(new int[] {3, 60000}, counts);

        // mode 2: text and the parts under maxattlen
        counts = new int[] {0, 0};
        assertTrue(message.countUnloaded(2, counts, true));
        // 5000 text bytes + the 5000-byte GIF = 10000. The 50000-byte ZIP is over the 10 KB limit.
        assertArrayEquals(new int[] {2, 10000}, counts);

        // a cached part is neither counted nor its bytes loaded
        frame.addWebHandler(small.getCacheKey(), small);
        counts = new int[] {0, 0};
        assertTrue(message.countUnloaded(1, counts, true));
        // Only the cached GIF drops out: 60000 - 5000 = 55000.
        assertArrayEquals(new int[] {2, 55000}, counts);

        // nothing left once the text is loaded and the parts are cached
        message.bodyLoaded = true;
        frame.addWebHandler(big.getCacheKey(), big);
        counts = new int[] {0, 0};
        // Returns false once nothing is left to load.
        assertFalse(message.countUnloaded(1, counts, true));
        assertArrayEquals(new int[] {0, 0}, counts);
    }

    @Test
    void aConnectionResetWhileHeadersAreReadEndsItsHandler() throws Exception {
        WebServer server = bareFrame().webServer;
        server.startAndWait();
        java.net.Socket s = new java.net.Socket("127.0.0.1", server.getPort());
        // No blank line follows, so the handler is still reading headers.
        s.getOutputStream().write("GET /x HTTP/1.0\r\n".getBytes());
        // A zero linger time makes close abort the connection rather than shut it down normally.
        s.setSoLinger(true, 0);
        s.close();   // sends a reset: each further read fails
        // Passes only when no HttpConnectionThread is left running.
        NetMailHarness.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpConnectionThread));
    }
}
