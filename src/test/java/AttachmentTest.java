import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import sun.reflect.ReflectionFactory;
import static org.junit.jupiter.api.Assertions.*;

class AttachmentTest {

    /** a MailFrame without its window: only prefs and the local web server are set up */
    static MailFrame bareFrame() throws Exception {
        Constructor<?> c = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(MailFrame.class, Object.class.getDeclaredConstructor());
        MailFrame frame = (MailFrame) c.newInstance();
        frame.prefs = new Preferences(null);
        frame.commandBridge = new WebServer(frame);
        frame.commandBridge.setDaemon(true);
        return frame;
    }

    static byte[] exchange(int port, byte[] request) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            out.write(request);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; )
                reply.write(buf, 0, n);
            return reply.toByteArray();
        }
    }

    static int headerEnd(byte[] reply) {
        for (int i = 0; i + 1 < reply.length; i++)
            if (reply[i] == '\n' && reply[i + 1] == '\n')
                return i + 2;
        return -1;
    }

    @Test
    void localServerServesCachedAttachmentWithItsType() throws Exception {
        MailFrame frame = bareFrame();
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        Attachment att = new Attachment();
        assertTrue(att.storeData(bytes));
        att.setContentType("image", "gif", "a.gif");
        assertFalse(frame.relayCheck(att.getCacheKey()));
        assertTrue(frame.relayEvent(att.getCacheKey(), att));
        assertTrue(frame.relayCheck(att.getCacheKey()));

        int port = frame.getMiCount();
        assertTrue(port > 0);
        assertEquals(port, frame.getMiCount());

        byte[] reply = exchange(port, ("GET /" + att.getCacheKey() + "/a.gif HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
        int start = headerEnd(reply);
        assertTrue(start > 0);
        String head = new String(reply, 0, start, "ISO-8859-1");
        assertTrue(head.startsWith("HTTP/1.0 200 OK"), head);
        assertTrue(head.contains("Content-type: image/gif\n"), head);
        assertTrue(head.contains("Content-length: 300\n"), head);
        byte[] body = new byte[reply.length - start];
        System.arraycopy(reply, start, body, 0, body.length);
        assertArrayEquals(bytes, body);

        // removed from the cache: no longer known
        frame.commandBridge.removeEntry(att.getCacheKey());
        assertFalse(frame.relayCheck(att.getCacheKey()));
    }

    @Test
    void uploadOnAddfile2GoesIntoTheWaitingAttachment() throws Exception {
        MailFrame frame = bareFrame();
        final boolean[] listed = {false};
        Attachment att = new Attachment() {
            void addToList() {
                listed[0] = true;
            }
        };
        String key = att.getCacheKey();
        frame.relayEvent(key, att);
        int port = frame.getMiCount();

        String b = "-----------------------------x1";
        String body = b + "\r\n"
                + "Content-Disposition: form-data; name=\"FileObject\"; filename=\"C:\\dir\\note.txt\"\r\n"
                + "Content-Type: text/plain\r\n"
                + "\r\n"
                + "hello world\r\n"
                + b + "\r\n"
                + "Content-Disposition: form-data; name=\"Ok\"\r\n"
                + "\r\nOK\r\n"
                + b + "\r\n"
                + "Content-Disposition: form-data; name=\"tempfilename\"\r\n\r\n"
                + key + "\r\n"
                + b + "--\r\n";
        String request = "POST /addfile2 HTTP/1.0\r\n"
                + "Content-Type: multipart/form-data; boundary=" + b.substring(2) + "\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
        String reply = new String(exchange(port, request.getBytes("ISO-8859-1")), "ISO-8859-1");

        assertTrue(reply.contains("window.close()"), reply);
        assertTrue(listed[0]);
        assertEquals("text/plain", att.getContentType());
        assertTrue(att.getTitle().contains("filename note.txt"), att.getTitle());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        att.writeTo((OutputStream) stored);
        assertTrue(stored.toString("ISO-8859-1").startsWith("hello world"));
    }

    @Test
    void selectItemsCountsPartsAndBytesPerMode() throws Exception {
        MailFrame frame = bareFrame();
        frame.prefs.put("maxattlen", "10");   // parts under 10 KB load in mode 2
        MailFolder folder = new MailFolder("INBOX", null, true);
        MailMessage message = new MailMessage(frame, folder, 1, null);
        message.size = 60000;
        message.textPartId = "1";
        Attachment small = new Attachment(frame, folder, 1, 7, "2", "IMAGE", "GIF", null, "base64", 5000, "a.gif");
        Attachment big = new Attachment(frame, folder, 1, 7, "3", "APPLICATION", "ZIP", null, "base64", 50000, "b.zip");
        message.parts.addElement(small);
        message.parts.addElement(big);

        // mode 0: the text only; the parts' bytes are not counted
        int[] counts = {0, 0};
        assertTrue(message.selectItems(0, counts, true));
        assertArrayEquals(new int[] {1, 5000}, counts);

        // mode 1: text and every part
        counts = new int[] {0, 0};
        assertTrue(message.selectItems(1, counts, true));
        assertArrayEquals(new int[] {3, 60000}, counts);

        // mode 2: text and the parts under maxattlen
        counts = new int[] {0, 0};
        assertTrue(message.selectItems(2, counts, true));
        assertArrayEquals(new int[] {2, 10000}, counts);

        // a cached part is neither counted nor its bytes loaded
        frame.relayEvent(small.getCacheKey(), small);
        counts = new int[] {0, 0};
        assertTrue(message.selectItems(1, counts, true));
        assertArrayEquals(new int[] {2, 55000}, counts);

        // nothing left once the text is loaded and the parts are cached
        message.bodyLoaded = true;
        frame.relayEvent(big.getCacheKey(), big);
        counts = new int[] {0, 0};
        assertFalse(message.selectItems(1, counts, true));
        assertArrayEquals(new int[] {0, 0}, counts);
    }

    @Test
    void fetchAttachmentPostsThePartAndReturnsTheFirstLine() throws Exception {
        final String[] got = {null};
        final String[] reply = {"42.7\nignored\n"};
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/cgi/viewattach", ex -> {
            got[0] = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
            byte[] out = reply[0].getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        site.start();
        try {
            AttachmentFetcher.attachCgiPath = "cgi/viewattach";
            Preferences prefs = new Preferences(null);
            prefs.setLogin("imap.example", "joe", "p&w");
            URL codeBase = new URL("http://localhost:" + site.getAddress().getPort() + "/");
            assertEquals("42.7", AttachmentFetcher.fetchAttachment(codeBase, prefs, "INBOX/Sub box", 17, "1.2",
                    "image/gif", "base64", "a b.gif", "From: x\n", true));
            String form = URLDecoder.decode(got[0].replace("&", "\n"), "UTF-8");
            for (String field : new String[] {"fetch=1", "server=imap.example", "user=joe", "password=p&w",
                    "folder=INBOX/Sub box", "uid=17", "part=1.2", "type=image/gif", "encoding=base64",
                    "filename=a b.gif", "header=From: x\n", "rev1=1"})
                assertTrue(("\n" + form + "\n").contains("\n" + field + "\n"), field + " in " + got[0]);

            reply[0] = "ERROR: no such message\n";
            assertEquals("ERROR: no such message", AttachmentFetcher.fetchAttachment(codeBase, prefs, "INBOX", 1, "2",
                    "text/plain", "7bit", "", "", false));
            AttachmentFetcher.attachCgiPath = "cgi/missing";
            assertTrue(AttachmentFetcher.fetchAttachment(codeBase, prefs, "INBOX", 1, "2",
                    "text/plain", "7bit", "", "", false).startsWith("ERROR:"));
        } finally {
            AttachmentFetcher.attachCgiPath = null;
            site.stop(0);
        }
    }
}
