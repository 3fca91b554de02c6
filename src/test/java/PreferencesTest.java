import java.io.*;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class PreferencesTest {

    private HttpServer server;
    private String lastRequest;

    @AfterEach
    void stop() {
        Preferences.cgiPath = null;
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** Serves reply at /prefs.cgi and points Preferences at it. */
    private Preferences remote(String reply) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/prefs.cgi", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Preferences.cgiPath = "http://127.0.0.1:" + server.getAddress().getPort() + "/prefs.cgi";
        return new Preferences(null);
    }

    @Test
    void defaultsAndTypedGetters() {
        Preferences p = new Preferences(null);
        assertTrue(p.isLoaded());
        assertFalse(p.hasCgi());
        assertTrue(p.store());
        assertEquals("", p.getString("nosuchkey"));
        assertEquals(3, p.getString("fixedfont").split("-").length);
        Integer.parseInt(p.getString("fixedfont").split("-")[2]);
        assertTrue(p.getInt("inactivityinterval") >= 5);
        assertTrue(p.getInt("initialheaders") >= 1);
        assertEquals(0, p.getInt("sortkey"));
        assertEquals(0, p.getInt("viewkey"));

        p.setValue("inactivityinterval", "often");
        p.setValue("gridheight", "");
        p.setValue("autopurge", true);
        p.setValue("addsig", "nonsense");
        assertEquals(5, p.getInt("inactivityinterval"));
        assertEquals(0, p.getInt("gridheight"));
        assertTrue(p.getBoolean("autopurge"));
        assertFalse(p.isTrue("addsig"));
        assertEquals(3, p.getSource("autopurge"));
        assertEquals(0, p.getSource("record"));
    }

    @Test
    void loginValuesOverridePendingOnesAndSurviveTheCache() throws IOException {
        Preferences p = new Preferences(null);
        p.setValue("imapusername", "old");
        p.setLogin("imap.example.com", "ann", "secret");
        p.aliases.put("team", "ann@example.com");
        assertEquals("ann", p.getString("imapusername"));
        assertEquals(2, p.getSource("imapusername"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.writeTo(new DataOutputStream(bytes));
        Preferences q = new Preferences(null);
        q.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
        assertEquals("secret", q.getString("imappassword"));
        assertEquals("ann@example.com", q.getAlias("team"));
    }

    @Test
    void loadTurnsEachServerAnswerIntoItsCode() throws IOException {
        Preferences p = remote("OK\npref.record=Sent%20Items\nalias.team=ann%40example.com%2C+bob\n");
        assertFalse(p.isLoaded());
        p.setLogin("imap.example.com", "ann", "secret");
        assertEquals(0, p.load());
        assertTrue(p.isLoaded());
        assertEquals("Sent Items", p.getString("record"));
        assertEquals(1, p.getSource("record"));
        assertEquals("ann@example.com, bob", p.getAlias("team"));
        assertTrue(lastRequest.contains("action=load\nuser=ann\nserver=imap.example.com\n"));
        assertFalse(lastRequest.contains("secret"));
        stop();

        assertEquals(1, remote("NOPREFS\n").load());
        stop();
        Preferences licence = remote("LICENSE no licence for this site\n");
        assertEquals(2, licence.load());
        assertEquals("no licence for this site", licence.error);
        assertFalse(licence.isLoaded());
        stop();
        assertEquals(3, remote("AUTH please log in\n").load());
        stop();
        Preferences broken = remote("ERROR database down\n");
        assertEquals(4, broken.load());
        assertEquals("database down", broken.error);
        stop();

        Preferences unreachable = new Preferences(null);
        Preferences.cgiPath = "http://127.0.0.1:1/prefs.cgi";
        assertEquals(4, unreachable.load());
    }

    @Test
    void storeSendsValuesAndAliasesButNoPassword() throws IOException {
        Preferences p = remote("OK\n");
        p.setLogin("imap.example.com", "ann", "secret");
        p.setValue("imappassword", "newsecret");
        p.setValue("signature", "Ann & co");
        p.aliases.put("team", "ann@example.com");
        assertTrue(p.store());
        assertTrue(lastRequest.startsWith("action=store\n"));
        assertTrue(lastRequest.contains("pref.signature=Ann+%26+co\n"));
        assertTrue(lastRequest.contains("alias.team=ann%40example.com\n"));
        assertFalse(lastRequest.contains("secret"));
        assertEquals(1, p.getSource("signature"));
        assertEquals("newsecret", p.getString("imappassword"));
        stop();

        assertFalse(remote("LICENSE refused\n").store());
    }

    @Test
    void aliasesExpandThroughAddressHeader() {
        Preferences p = new Preferences(null);
        AddressHeader.config = p;
        p.setValue("smtpmailserver", "mail.example.com");
        p.aliases.put("team", "ann@example.org, crew");
        p.aliases.put("crew", "bob");
        AddressHeader h = new AddressHeader(1);
        h.setAddresses("team, carl@example.net");
        assertEquals(3, h.count());
        assertEquals("ann", ((MarkupTag) h.addresses.elementAt(0)).tagName);
        assertEquals("example.org", ((MarkupTag) h.addresses.elementAt(0)).namespace);
        assertEquals("bob", ((MarkupTag) h.addresses.elementAt(1)).tagName);
        assertEquals("mail.example.com", ((MarkupTag) h.addresses.elementAt(1)).namespace);
        assertEquals("carl", ((MarkupTag) h.addresses.elementAt(2)).tagName);
    }
}
