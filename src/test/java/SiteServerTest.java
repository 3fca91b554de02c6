import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** The site stand-in's CGIs, driven by the client's own classes where it has them. Needs scripts/mailhost.sh for the fetch. */
class SiteServerTest {

    static final String BOUNDARY = "-----------------------------77PoNyEsPrEsSo0";
    SiteServer site;
    URL base;

    @BeforeEach
    void start() throws IOException {
        File dir = Files.createTempDirectory("sitetest").toFile();
        Files.writeString(new File(dir, "addressbook.txt").toPath(),
                "# test book\nJohn Smith <john.smith@example.com>\nJane Smyth <jane@example.org>\nRobert Johnson <bob@example.net>\n");
        site = new SiteServer(0, dir);
        base = new URL("http://127.0.0.1:" + site.getPort() + "/");
    }

    @AfterEach
    void stop() {
        site.stop();
        new File(site.dir, "addressbook.txt").delete();
        site.dir.delete();
        Preferences.cgiPath = null;
    }

    String get(String path) throws IOException {
        return new String(new URL(base, path).openStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    String post(String path, byte[] body) throws IOException {
        URLConnection c = new URL(base, path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void proxyRelaysALocalConnectionAndInjectsFiles() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Thread remote = new Thread(() -> {
            try (Socket s = listener.accept()) {
                s.getOutputStream().write("hi\u0001there\r\n".getBytes(StandardCharsets.ISO_8859_1));
                InputStream in = s.getInputStream();
                for (int c; (c = in.read()) >= 0; ) {
                    synchronized (got) {
                        got.write(c);
                    }
                    if (c == '\n')
                        s.getOutputStream().write("echo\r\n".getBytes());
                }
            } catch (IOException e) {
            }
        });
        remote.start();
        HttpProxySocket socket = new HttpProxySocket(base, "127.0.0.1", listener.getLocalPort(), "proxy.cgi", true, false);
        assertTrue(socket.getLocalPort() > 0);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals("hi?there", in.readLine());   // never a 0x01 byte, the client ends a reply there
        socket.getOutputStream().write("ping\r\n".getBytes());
        assertEquals("echo", in.readLine());

        site.store("9.1", "Content-Type: text/plain\r\n", ".x\r\nok".getBytes());
        int size = (int) new File(site.temp, "9.1").length();
        assertEquals(size, socket.writeFile("9.1", false));
        assertEquals(size, socket.writeFile("9.1", true));   // SMTP DATA: same size, lines starting with '.' doubled
        String expected = "ping\r\nContent-Type: text/plain\r\n\r\n.x\r\nok\r\nContent-Type: text/plain\r\n\r\n..x\r\nok\r\n";
        for (int i = 0; i < 50 && got.size() < expected.length(); i++)
            Thread.sleep(100);
        synchronized (got) {
            assertEquals(expected, got.toString(StandardCharsets.ISO_8859_1));
        }
        assertThrows(IOException.class, socket::close);   // "closed": the remote side sees the end
        remote.join(5000);
        assertFalse(remote.isAlive());
        IOException far = assertThrows(IOException.class,
                () -> new HttpProxySocket(base, "192.0.2.1", 25, "proxy.cgi", true, false));
        assertTrue(far.getMessage().startsWith("ERROR:"));
        listener.close();
        HttpProxySocket other = new HttpProxySocket(base, "127.0.0.1", site.getPort(), "proxy.cgi", true, false);
        assertThrows(IOException.class, () -> other.writeFile("nosuchfile", false));
    }

    @Test
    void uploadIsStoredAsAMimePartAndAnsweredToAddfile3() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        Future<String> waiting = pool.submit(() -> get("addfile.cgi?addfile3=9.2"));
        assertTrue(get("addfile.cgi?addfile1=9.2").contains("NAME=tempfilename VALUE=\"9.2\""));
        byte[] data = { 0, 1, 2, '\r', '\n', (byte) 255 };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((BOUNDARY + "\r\nContent-Disposition: form-data; name=\"FileObject\"; filename=\"C:\\tmp\\a.bin\"\r\n"
                + "Content-Type: application/x-thing\r\n\r\n").getBytes());
        body.write(data);
        body.write(("\r\n" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"Ok\"\r\n\r\nOK\r\n" + BOUNDARY
                + "\r\nContent-Disposition: form-data; name=\"tempfilename\"\r\n\r\n9.2\r\n" + BOUNDARY + "--\r\n").getBytes());
        assertTrue(post("addfile.cgi", body.toByteArray()).split("\n")[0].contains("window.close()"));
        assertEquals("application/x-thing/BASE64/6/a.bin\n", waiting.get(10, TimeUnit.SECONDS));

        String part = Files.readString(new File(site.temp, "9.2").toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(part.startsWith("Content-Type: application/x-thing; name=\"a.bin\"\r\n"));
        assertTrue(part.contains("Content-Transfer-Encoding: base64\r\n"));
        assertTrue(part.endsWith("\r\n\r\nAAECDQr/\r\n"));   // a complete MIME part: headers, blank line, body, CRLF
        URLConnection view = new URL(base, "viewattach.cgi?srcfile=9.2").openConnection();
        assertEquals("application/x-thing", view.getContentType());
        assertArrayEquals(data, view.getInputStream().readAllBytes());
        assertEquals("ok\n", get("addfile.cgi?addfile4=9.2"));
        assertFalse(new File(site.temp, "9.2").exists());

        waiting = pool.submit(() -> get("addfile.cgi?addfile3=9.3"));
        post("addfile.cgi", (BOUNDARY + "\r\nContent-Disposition: form-data; name=\"Cancel\"\r\n\r\nCancel\r\n" + BOUNDARY
                + "\r\nContent-Disposition: form-data; name=\"tempfilename\"\r\n\r\n9.3\r\n" + BOUNDARY + "--\r\n").getBytes());
        assertEquals("cancel\n", waiting.get(10, TimeUnit.SECONDS));
        assertTrue(get("addfile.cgi?addfile4=..%2Fx").startsWith("ERROR"));
        pool.shutdownNow();
    }

    int matches(String search, String how, int count) throws IOException {
        AddressHeader found = new AddressHeader(5);
        found.parseFrom(new ResponseParser(get("addressbook.cgi?&search=" + search + "&count=" + count + "&how=" + how).trim()));
        return found.addresses.size();
    }

    @Test
    void addressBookMatchModes() throws IOException {
        assertEquals(2, matches("jo", "beginning-with", 9));    // John, Johnson
        assertEquals(1, matches("jo", "beginning-with", 1));    // count is the most
        assertEquals(1, matches("son", "ending-with", 9));
        assertEquals(1, matches("bob", "equal-to", 9));
        assertEquals(0, matches("bo", "equal-to", 9));
        assertEquals(2, matches("SMITH", "sounding-like", 9));  // Smith, Smyth
        assertEquals(1, matches("example.org", "containing", 9));
        assertEquals(0, matches("nobody", "containing", 9));
        assertTrue(get("addressbook.cgi?&search=x&count=9&how=near").startsWith("ERROR: "));
        assertEquals("((\"Robert Johnson\" NIL \"bob\" \"example.net\"))\n", get("addressbook.cgi?&search=bob&count=9&how=equal-to"));
    }

    @Test
    void prefsAlwaysAnswerTheLicenceRefusal() {
        Preferences.cgiPath = base + "prefs.cgi";
        Preferences prefs = new Preferences(null);
        assertEquals(2, prefs.load());
        assertFalse(prefs.store());
        assertTrue(prefs.error.startsWith("LICENSE"));
    }

    @Test
    void fetchStoresARealPartFromImap() throws IOException {
        String message = "Subject: site fetch\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\n"
                + "Content-Type: text/plain\r\n\r\ntext\r\n--b\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nAAEC/w==\r\n--b--\r\n";
        int uid;
        try (Socket s = new Socket("127.0.0.1", 143)) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            SiteServer.readLine(in);
            SiteServer.imap(in, out, "a1 LOGIN test secret");
            out.write(("a2 APPEND INBOX {" + message.length() + "+}\r\n" + message + "\r\n").getBytes());
            String reply;
            while (!(reply = SiteServer.readLine(in)).startsWith("a2 "))
                ;
            uid = Integer.parseInt(reply.replaceAll(".*APPENDUID \\d+ (\\d+).*", "$1"));
        }
        AttachmentFetcher.attachCgiPath = "viewattach.cgi";
        Preferences prefs = new Preferences(null);
        prefs.setLogin("127.0.0.1", "test", "secret");

        String name = AttachmentFetcher.fetchAttachment(base, prefs, "INBOX", uid, "2", "application/octet-stream",
                "BASE64", "b.bin", "", true);
        assertEquals("Content-Type: application/octet-stream; name=\"b.bin\"\r\nContent-Transfer-Encoding: BASE64\r\n"
                + "Content-Disposition: attachment; filename=\"b.bin\"\r\n\r\nAAEC/w==\r\n",
                Files.readString(new File(site.temp, name).toPath()));
        assertArrayEquals(new byte[] { 0, 1, 2, -1 },
                new URL(base, "viewattach.cgi?srcfile=" + name + "&uu9p8o7n6y").openStream().readAllBytes());
        assertFalse(new File(site.temp, name).exists());

        String forward = AttachmentFetcher.fetchAttachment(base, prefs, "INBOX", uid, "0", "MESSAGE/RFC822", "", "", "", true);
        assertEquals("Content-Type: message/rfc822\r\n\r\n" + message + "\r\n",
                Files.readString(new File(site.temp, forward).toPath()));

        prefs.setLogin("127.0.0.1", "test", "wrong");
        assertTrue(AttachmentFetcher.fetchAttachment(base, prefs, "INBOX", uid, "2", "a/b", "", "", "", true).startsWith("ERROR:"));
        try (Socket s = new Socket("127.0.0.1", 143)) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            SiteServer.readLine(in);
            for (String command : new String[] { "a1 LOGIN test secret", "a2 SELECT INBOX",
                    "a3 UID STORE " + uid + " +FLAGS (\\Deleted)", "a4 UID EXPUNGE " + uid, "a5 LOGOUT" })
                SiteServer.imap(in, s.getOutputStream(), command);
        }
    }
}
