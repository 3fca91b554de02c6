/*
 * Exercises ResponseParser and MailMessage's parse methods on fixed IMAP response lines, with no
 * server. fetch replays the FETCH item loop, handing each item name to the parse method that reads
 * its value. The tests cover a header FETCH with a nested body structure, a literal body, tokens
 * of flags and LIST attributes, and the quoting of arguments. Truncated or wrong input must throw
 * IllegalArgumentException and not loop.
 */
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class ResponseParserTest {

    /**
     * A multipart/mixed message whose parts are a quoted-printable UTF-8 text, a PDF whose name
     * holds parentheses, and a message/rfc822 part with its own envelope and a 12-line body. The
     * envelope names carry escaped quotes.
     */
    static final String HEADERS = "* 1 FETCH (UID 4 FLAGS (\\Seen \\Recent) RFC822.SIZE 2345 ENVELOPE"
        + " (\"Tue, 10 Dec 2024 15:56:01 +0100\" \"=?ISO-8859-1?Q?Caf=E9_menu?=\""
        + " ((\"J\\\"o\\\" Smith\" NIL \"joe\" \"example.org\")) ((\"J\\\"o\\\" Smith\" NIL \"joe\" \"example.org\"))"
        + " ((\"J\\\"o\\\" Smith\" NIL \"joe\" \"example.org\")) ((NIL NIL \"alice\" \"localhost\")) NIL NIL NIL"
        + " \"<1234@example.org>\")"
        + " BODY ((\"text\" \"plain\" (\"charset\" \"utf-8\") NIL NIL \"quoted-printable\" 52 3)"
        + "(\"application\" \"pdf\" (\"name\" \"map961v1(16-78).pdf\") NIL NIL \"base64\" 1024)"
        + "(\"message\" \"rfc822\" NIL NIL NIL \"7bit\" 456 (NIL NIL ((\"Bob\" NIL \"bob\" \"example.com\"))"
        + " ((\"Bob\" NIL \"bob\" \"example.com\")) ((\"Bob\" NIL \"bob\" \"example.com\"))"
        + " ((NIL NIL \"alice\" \"localhost\")) NIL NIL NIL \"<inner@example.com>\")"
        + " (\"text\" \"plain\" (\"charset\" \"us-ascii\") NIL NIL \"7bit\" 20 1) 12) \"mixed\"))";

    /** the FETCH loop of MailFrame.parseFetch; FLAGS is left out, parseFlags needs a MailFrame to refresh */
    static MailMessage fetch(MailMessage message, String line) {
        ResponseParser parser = new ResponseParser(line);
        // The lower-case words match the upper-case response, so the tests rely on expect ignoring
        // case.
        parser.expect("*");
        assertEquals(1, parser.readNumber());
        parser.expect("fetch");
        parser.expect("(");
        // Each parse method consumes its item's whole value, so the next readWord returns the next
        // item name or the closing ")".
        for (String item = parser.readWord(); !item.equals(")"); item = parser.readWord()) {
            if (item.equalsIgnoreCase("UID"))
                message.parseUid(parser);
            else if (item.equalsIgnoreCase("RFC822.SIZE"))
                message.parseSize(parser);
            else if (item.equalsIgnoreCase("ENVELOPE"))
                message.parseEnvelope(parser);
            else if (item.equalsIgnoreCase("BODY"))
                message.parseBodyStructure(parser, "", 0);
            else if (item.equalsIgnoreCase("FLAGS"))
                while (!parser.readWord().equals(")")) ;
            else
                message.setBody(item.substring(5, item.length() - 1), parser);
        }
        return message;
    }

    @Test
    void readsTheHeaderFetchAndThenALiteralBody() {
        MailMessage message = fetch(new MailMessage(null, new MailFolder("INBOX", null, true), 1, null), HEADERS);
        assertEquals(4, message.uid);
        assertEquals(2345, message.size);
        assertEquals("Caf\u00e9 menu", message.subject);
        assertEquals("joe", ((MarkupTag) message.from.addresses.elementAt(0)).mailbox);
        assertEquals("localhost", ((MarkupTag) message.to.addresses.elementAt(0)).host);
        assertEquals(0, message.cc.count());

        // The text part becomes the message's text part, not an attachment, and its charset comes
        // out upper-cased.
        assertEquals("1", message.textPartId);
        assertEquals("UTF-8", message.charset);
        // Only parts 2 and 3 go into parts.
        assertEquals(2, message.parts.size());
        AttachmentFetcher pdf = (AttachmentFetcher) message.parts.elementAt(0);
        assertEquals("2", pdf.getPartNumber());
        assertTrue(pdf.getTitle().endsWith("filename map961v1(16-78).pdf"), pdf.getTitle());
        MailMessage inner = (MailMessage) message.parts.elementAt(1);
        assertEquals("3", inner.getPartNumber());
        // The inner envelope's NIL subject becomes "", and its text part is numbered 3.1 below
        // part 3.
        assertEquals("", inner.subject);
        assertEquals("bob", ((MarkupTag) inner.from.addresses.elementAt(0)).mailbox);
        assertEquals("3.1", inner.textPartId);
        assertEquals(12, inner.lineCount);

        // The parentheses, quotes and "{2}" inside the literal must come through as plain text.
        // The soft line break "=\r\n" joins two lines, and =3D decodes to "=".
        String body = "Hello (\"all\") {2}\r\nsee the map =\r\nattached: a=3Db\r\n";
        fetch(message, "* 1 FETCH (UID 4 BODY[1] {" + body.length() + "}" + body + ")");
        assertEquals("Hello (\"all\") {2}\nsee the map attached: a=b\n", message.decodedText.replace("\r", ""));
    }

    @Test
    void flagsAndListAttributesReadTheBackslashAsItsOwnToken() {
        ResponseParser flags = new ResponseParser("(\\Seen $Junk)");
        assertEquals("(", flags.readWord());
        // A flag's backslash comes back as a token of its own, so callers rebuild "\Seen" from two
        // words.
        assertEquals("\\", flags.readWord());
        assertEquals("Seen", flags.readWord());
        assertEquals("$Junk", flags.readWord());
        assertEquals(")", flags.readWord());

        ResponseParser list = new ResponseParser("* LIST (\\Noselect \\HasChildren) \".\" \"Sent Items\"");
        list.expect("*");
        list.expect("list");
        list.expect("(");
        StringBuffer attributes = new StringBuffer();
        for (String word = list.readWord(); !word.equals(")"); word = list.readWord())
            attributes.append(word);
        assertEquals("\\Noselect\\HasChildren", attributes.toString());
        // readNil gives a quoted string's text, null for the atom NIL, and the text "NIL" when it
        // is quoted.
        assertEquals(".", list.readNil());
        assertEquals("Sent Items", list.readString());
        assertNull(new ResponseParser("NIL INBOX").readNil());
        assertEquals("NIL", new ResponseParser("\"NIL\"").readNil());
    }

    @Test
    void quotesCommandArguments() {
        // quote escapes each quote and backslash with a backslash and wraps the result in quotes;
        // readString reverses it.
        assertEquals("\"Sent \\\"old\\\" \\\\ 2\"", ResponseParser.quote("Sent \"old\" \\ 2"));
        assertEquals("Sent \"old\" \\ 2", new ResponseParser(ResponseParser.quote("Sent \"old\" \\ 2")).readString());
    }

    @Test
    void aTruncatedOrWrongLineThrowsInsteadOfLooping() {
        // The cuts fall inside the first part's parameters, just before the second part, inside
        // the rfc822 part's type, and inside the inner envelope. The last line's envelope is NIL.
        String[] bad = {
            HEADERS.substring(0, HEADERS.indexOf("\"utf-8\")")),
            HEADERS.substring(0, HEADERS.indexOf("(\"application\"")),
            HEADERS.substring(0, HEADERS.indexOf("\"rfc822\"") + 3),
            HEADERS.substring(0, HEADERS.indexOf("((\"Bob\"") + 2),
            "* 1 FETCH (RFC822.SIZE 12 ENVELOPE NIL)",
        };
        for (String line : bad)
            assertThrows(IllegalArgumentException.class,
                () -> fetch(new MailMessage(null, new MailFolder("INBOX", null, true), 1, null), line), line);
        // A literal where readNil wants a string, and "(" where a number is due, both throw.
        assertThrows(IllegalArgumentException.class, () -> new ResponseParser("{52}Hello").readNil());
        assertThrows(IllegalArgumentException.class, () -> new ResponseParser("(\\Seen").readNumber());
        ResponseParser flags = new ResponseParser("(\\Seen");
        flags.expect("(");
        flags.readWord();
        flags.readWord();
        // Reading past the end throws, and peekChar then reports the end as '\0'.
        assertThrows(IllegalArgumentException.class, flags::readWord);
        assertEquals('\0', flags.peekChar());
    }
}
