import java.awt.*;
import java.io.*;
import java.net.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import com.sun.net.httpserver.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J16, J18, J21 and J26 with the site stand-in: the tunnel, attachments, Forward and the site address book. Every login here
 *  goes through the tunnel (proxy=yes), as do the reading and sending. */
class SiteJobsTest extends NetMailHarness {

    static final byte[] DATA = new byte[3000];   // the mailed attachment, every byte value
    static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 7); }
    static final byte[] UP = ".dot line first\r\nthen\u00ff\u0001".getBytes(ISO_8859_1);   // an uploaded file
    SiteServer site;
    String tag = "T15 " + System.nanoTime(), record = "T15r" + System.nanoTime() % 100000;
    PrintStream out = System.out;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    int pages;

    @BeforeEach
    void start() throws Exception {
        site = new SiteServer(0, new File("stubs/site"));
        System.setProperty("netmail.downloads", Files.createTempDirectory("downloads").toString());
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { out.write(b); synchronized (said) { said.write(b); } }
        }, true));
    }

    @AfterEach
    void stop() {
        stop(frame);
        System.setOut(out);
        site.tunnels.values().forEach(t -> site.close("", t));   // dovecot takes 10 connections per user
        site.stop();
        AttachmentFetcher.attachCgiPath = null;
        MessageComposer.addFileCgi = "addfile.cgi";
        purge("SUBJECT T15");
        imap("DELETE " + record);
    }

    String cgi(String path) { return "http://127.0.0.1:" + site.getPort() + "/" + path; }

    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());   // the tunnel's long polls
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Logs in with the site's parameters (absolute, the site runs on a free port); IMAP and SMTP go through the tunnel. */
    MailFrame loginThroughSite(String proxy) throws Exception {
        MailFrame f = frame = start("secret", "proxy=yes", "proxyCGI=" + proxy, "viewattachCGI=" + cgi("viewattach.cgi"),
            "addfileCGI=" + cgi("addfile.cgi"), "addressBook1=" + cgi("addressbook.cgi?") + ",Site", "authURL=" + cgi("NetMail/help.html"));
        waitFor(() -> f.isOnline() && f.statusArea.getText().matches("(?s).*(Folder INBOX contains|INBOX is empty).*"));
        f.prefs.setValue("smtpmailserver", "localhost");
        return f;
    }

    /** Mails the user a message with DATA attached as a.bin (the MIME headers ride on the subject line). */
    void mailAttachment() throws Exception {
        sendMail(tag + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"",
            "--b\r\nContent-Type: text/plain\r\n\r\nSee the file.\r\n--b\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(DATA) + "\r\n--b--");
    }

    MessageWindow read() throws Exception {
        MailMessage m = frame.messageList.folder.getLastMessage();
        assertEquals(tag, m.subject);
        frame.messageList.selectMessages(new MailMessage[] {m});
        click(frame, "Read");
        return (MessageWindow) waitForWindow("Read Message");
    }

    String said() { synchronized (said) { return said.toString(ISO_8859_1); } }

    /** The bytes of the next page the host saved (showDocument of an http URL), whose URL starts so. */
    byte[] nextPage(String urlStart) throws Exception {
        int n = ++pages;
        waitFor(() -> said().split("\nsaved ", -1).length > n);
        String[] parts = said().split("\nsaved ", -1);
        assertTrue(parts[n - 1].substring(parts[n - 1].lastIndexOf("showDocument ")).startsWith("showDocument " + urlStart), parts[n - 1]);
        return Files.readAllBytes(Paths.get(parts[n].substring(0, parts[n].indexOf('\n'))));
    }

    /** Answers the upload form of the page the host saved, as a browser does; returns the temp file name. */
    String upload(String name) throws Exception {
        String page = new String(nextPage(""), ISO_8859_1).replace("\\\"", "\"");
        String action = page.replaceAll("(?s).*ACTION=\"([^\"]*)\".*", "$1"), temp = page.replaceAll("(?s).*tempfilename VALUE=\"([^\"]*)\".*", "$1");
        String b = "-----------------------------41184676334";
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(cgi("")), action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b.substring(2));
        c.getOutputStream().write((b + "\r\nContent-Disposition: form-data; name=\"FileObject\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n"
            + new String(UP, ISO_8859_1) + "\r\n" + b + "\r\nContent-Disposition: form-data; name=\"Ok\"\r\n\r\nOK\r\n" + b
            + "\r\nContent-Disposition: form-data; name=\"tempfilename\"\r\n\r\n" + temp + "\r\n" + b + "--\r\n").getBytes(ISO_8859_1));
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("window.close()"));
        return temp;
    }

    /** Sends to the user; what postfix delivered. */
    String send(MessageComposer c, boolean log) throws Exception {
        c.toList.addresses.removeAllElements();
        ComposeTest.address(c, 0, USER + "@localhost");
        c.logCheckbox.setState(log);
        String subject = c.subjectField.getText();
        click(c, "Send");
        waitFor(() -> !search("INBOX", "SUBJECT \"" + subject + "\"").isEmpty());
        return fetch("INBOX", "SUBJECT \"" + subject + "\"");
    }

    static String mime(byte[] data) { return Base64.getMimeEncoder().encodeToString(data).replace("\r\n", "\n"); }

    @Test
    void j26AuthfailSaysSessionTimeoutAndOpensTheAuthPage() throws Exception {
        boolean[] expired = {false};
        HttpServer relay = serve(ex -> {   // the site's tunnel until the login expires
            byte[] body = ex.getRequestBody().readAllBytes(), answer = "AUTHFAIL: expired\n".getBytes();
            if (!expired[0]) {
                URLConnection c = new URL(cgi("proxy.cgi")).openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(body);
                answer = c.getInputStream().readAllBytes();
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        try {
            loginThroughSite("http://127.0.0.1:" + relay.getAddress().getPort() + "/");
            expired[0] = true;
            click(frame, "Check Mail");
            waitStatus("Session timeout. Re-login required.");
            assertTrue(new String(nextPage(cgi("NetMail/help.html"))).contains("NetMail Help"));
            assertTrue(warning().startsWith("Authentication required."));
            assertFalse(frame.isOnline());
        } finally {
            relay.stop(0);
        }
    }

    @Test
    void j21ViewAndPrintSaveShowWhatWasMailed() throws Exception {
        mailAttachment();
        loginThroughSite(cgi("proxy.cgi"));
        MessageWindow w = read();
        waitFor(() -> w.attachmentList.getItemCount() == 1);
        assertTrue(w.attachmentList.getItem(0).contains("filename a.bin"));
        w.attachmentList.select(0);
        click(w, "View Attachment");
        assertArrayEquals(DATA, nextPage(cgi("viewattach.cgi?srcfile=")));
        click(w, "Print/Save");                          // Wrap Body is ticked: the text as HTML
        String printed = new String(nextPage(cgi("viewattach.cgi?srcfile=")));
        assertTrue(printed.startsWith("<HTML>") && printed.contains("Subject: " + tag) && printed.contains("See the file."), printed);
        w.attachmentList.deselect(0);                    // nothing selected: nothing shown
        click(w, "View Attachment");
        Thread.sleep(1000);
        assertEquals(2, said().split("showDocument ", -1).length - 1);
    }

    @Test
    void j21WithoutServerSupportAttachmentsCannotBeViewed() throws Exception {
        mailAttachment();
        frame = login();
        MessageWindow w = read();
        waitFor(() -> w.bodyArea.getText().contains("See the file.") && w.attachmentList.getItemCount() == 1);
        assertFalse(w.printButton.isEnabled() || w.forwardButton.isEnabled());
        w.attachmentList.select(0);
        click(w, "View Attachment");
        assertEquals("Cannot view attachments without server support.", warning());
    }

    @Test
    void j21LoadedAttachmentIsViewedOfflineFromTheLocalServer() throws Exception {
        mailAttachment();
        loginThroughSite(cgi("proxy.cgi"));
        MailMessage m = frame.messageList.folder.getLastMessage();
        frame.messageList.selectMessages(new MailMessage[] {m});
        Attachment a = (Attachment) m.parts.elementAt(0);
        menu(frame, "With Their Attachments");
        waitFor(() -> frame.hasWebHandler(a.getCacheKey()));
        waitFor(() -> frame.partsRemaining == 0);
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        MessageWindow w = read();
        w.attachmentList.select(0);
        click(w, "View Attachment");
        assertArrayEquals(DATA, nextPage("http://localhost:"));     // the local web server
    }

    @Test
    void j22AnAttachmentReplyCutShortEndsTheLoad() throws Exception {
        mailAttachment();
        HttpServer cut = serve(ex -> {   // the site's viewattach CGI, whose part stops at half its length
            HttpURLConnection c = (HttpURLConnection) new URL(cgi(ex.getRequestURI().toString().substring(1))).openConnection();
            if (ex.getRequestMethod().equals("POST")) {
                c.setDoOutput(true);
                c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            }
            byte[] answer = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer, 0, ex.getRequestMethod().equals("POST") ? answer.length : answer.length / 2);
            ex.close();
        });
        try {
            loginThroughSite(cgi("proxy.cgi"));
            AttachmentFetcher.attachCgiPath = "http://127.0.0.1:" + cut.getAddress().getPort() + "/viewattach.cgi";
            frame.messageList.selectMessages(new MailMessage[] {frame.messageList.folder.getLastMessage()});
            menu(frame, "With Their Attachments");
            assertEquals("Could not cache attachment - IOException.", warning());
            waitFor(() -> frame.partsRemaining == 0);
        } finally {
            cut.stop(0);
        }
    }

    @Test
    void j21AttachInheritRemoveAndSendWriteTheParts() throws Exception {
        mailAttachment();
        imap("CREATE " + record);
        loginThroughSite(cgi("proxy.cgi")).prefs.setValue("record", record);
        click(read(), "Reply");
        MessageComposer c = (MessageComposer) waitForWindow("Reply");
        click(c, "Inherit Attachment");
        Dialog picker = (Dialog) waitForWindow("Select Attachment");
        ((java.awt.List) picker.getComponent(1)).select(0);
        click(picker, "OK");
        waitFor(() -> c.attachments.size() == 1);
        click(c, "Attach File");
        upload("C:\\files\\up.txt");
        waitFor(() -> c.attachments.size() == 2);
        assertTrue(c.attachmentList.getItem(1).endsWith("filename up.txt"), c.attachmentList.getItem(1));
        click(c, "Attach File");
        String removed = upload("gone.txt");
        waitFor(() -> c.attachments.size() == 3);
        assertTrue(new File(site.temp, removed).exists());
        c.attachmentList.select(2);
        click(c, "Remove Attachment");
        waitFor(() -> c.attachments.size() == 2 && !new File(site.temp, removed).exists());

        String delivered = send(c, true);
        String a = "filename=\"a.bin\"\n\n" + mime(DATA) + "\n--", up = "Content-Type: text/plain; name=\"up.txt\"\n"
            + "Content-Transfer-Encoding: base64\nContent-Disposition: attachment; filename=\"up.txt\"\n\n" + mime(UP) + "\n--";
        assertTrue(delivered.contains(a) && delivered.contains(up) && !delivered.contains("gone.txt"), delivered);
        waitFor(() -> fetch(record, "ALL").contains(up));
        assertTrue(fetch(record, "ALL").contains(a));
    }

    @Test
    void j21FileAttachedOfflineGoesToTheLocalServerAndOutWithTheMail() throws Exception {
        loginThroughSite(cgi("proxy.cgi"));
        MessageComposer c = compose(frame);
        c.subjectField.setText(tag);
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        click(c, "Attach File");
        upload("up.txt");
        waitFor(() -> c.attachments.size() == 1);
        c.attachmentList.select(0);
        click(c, "View Attachment");
        assertArrayEquals(UP, nextPage("http://localhost:"));
        menu(frame, "Connect");
        waitFor(() -> frame.isOnline());
        assertTrue(send(c, false).contains("filename=\"up.txt\"\n\n" + mime(UP) + "\n"));
    }

    @Test
    void j16ForwardSendsTheOriginalAsMessageRfc822() throws Exception {
        sendMail(tag, "To be forwarded");
        String original = fetch("INBOX", "SUBJECT \"" + tag + "\"");
        original = original.substring(original.indexOf("}\n") + 2, original.lastIndexOf(")\n"));
        loginThroughSite(cgi("proxy.cgi"));
        assertEquals(1, site.tunnels.size());            // J26: IMAP goes through the site's tunnel
        click(read(), "Forward");
        MessageComposer c = (MessageComposer) waitForWindow("Forward");
        assertEquals("Fwd: " + tag, c.subjectField.getText());
        int connects = site.counter;
        assertTrue(send(c, false).contains("\nContent-Type: message/rfc822\n\n" + original), original);
        assertTrue(site.counter >= connects + 2);        // SMTP got a tunnel, the original a fetch
    }

    @Test
    void j18SiteAddressBookSearchesAndRefusesWhileDisconnected() throws Exception {
        loginThroughSite(cgi("proxy.cgi"));
        MessageComposer c = compose(frame);
        c.searchScopeChoice.select("Site");
        c.matchModeChoice.select("containing");
        c.searchField.setText("smith");
        click(c, "Start Search");
        flush();
        waitFor(() -> c.searchThread == null && c.searchResultList.getItemCount() > 0
            && !c.searchResultList.getItem(0).contains("<searching>"));
        assertEquals("\"John Smith\" <john.smith@example.com>", String.join(",", c.searchResultList.getItems()));
        c.searchResultList.select(0);
        click(c, " To  ");
        waitFor(() -> c.toList.formatAddresses().contains("john.smith@example.com"));
        menu(frame, "Disconnect");
        waitFor(() -> !frame.isConnected());
        click(c, "Start Search");
        assertEquals("Cannot search Site while disconnected.", warning());
    }

    @Test
    void proxyAnswersBecomeTheErrorsTheCallersTellApart() throws Exception {
        String[] answer = {""};
        HttpServer proxy = serve(ex -> {
            String line = new String(ex.getRequestBody().readAllBytes()).split(" ")[1];
            byte[] body = (line.startsWith("connect") ? "connect 7 me key" : line.startsWith("userid") ? "n" : answer[0]).getBytes();
            ex.getResponseHeaders().set("Content-Type", answer[0].startsWith("<") ? "text/html" : "text/plain");
            ex.sendResponseHeaders(answer[0].equals("500") ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        MailFrame.proxyUserId = MailFrame.proxyUserKey = "";
        try {
            URL base = new URL("http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
            String[][] cases = {{"AUTHFAIL: expired", "AUTHFAIL: expired"}, {"<HTML>Login", "AUTHFAIL: Server error: <HTML>Login"},
                {"ERROR: gone", "ERROR: gone"}, {"what", "Invalid command from proxy:what"}, {"500", "Web server CGI error: "},
                {"data someone-else\nx", "SE: Usernames do not match."}};
            for (String[] k : cases) {
                HttpProxySocket s = new HttpProxySocket(base, "127.0.0.1", 143, "p", true, false);
                assertEquals(7, s.getLocalPort());
                answer[0] = k[0];
                IOException e = assertThrows(IOException.class, () -> s.getInputStream().read());
                assertTrue(e.getMessage().startsWith(k[1]), k[0] + ": " + e.getMessage());
                answer[0] = "";
            }
            InputStream in = new HttpProxySocket(base, "127.0.0.1", 143, "p", true, false).getInputStream();
            answer[0] = "data me\nA\u0001B";                  // a byte 1 is data like any other
            assertEquals("A\u0001B", "" + (char) in.read() + (char) in.read() + (char) in.read());
        } finally {
            MailFrame.proxyUserId = MailFrame.proxyUserKey = "";
            proxy.stop(0);
        }
    }
}
