/*
 * Unit tests for UiUtil's static helpers: RFC 2047 header encoding and decoding, quoted-printable
 * bodies, IMAP and mail date parsing, colour names, the fixed message font and small text helpers.
 * None needs a server or a window; the one that changes the shared messageFont puts it back at the
 * end.
 */
import java.awt.Color;
import java.awt.Font;
import java.io.*;
import java.util.Date;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class UiUtilTest {

    @Test
    void encodedSubjectDecodesBack() {
        String subject = "Grüße aus Łódź";
        String encoded = UiUtil.encodeHeader(subject);
        // The Polish letters are outside Latin-1, so the encoder picks ISO-8859-2; the result must
        // have no spaces because an encoded word is a single token.
        assertTrue(encoded.startsWith("=?ISO-8859-2?Q?"));
        assertFalse(encoded.contains(" "));
        assertEquals(subject, UiUtil.decodeHeader(encoded));
        assertEquals("café au lait", UiUtil.decodeHeader(UiUtil.encodeHeader("café au lait")));
    }

    @Test
    void asciiAndNullPassUnchanged() {
        // assertSame: pure ASCII comes back as the very same object, not a copy, and text holding
        // "=?" that is no encoded word does too.
        assertSame("plain text", UiUtil.encodeHeader("plain text"));
        assertSame("plain =? text", UiUtil.decodeHeader("plain =? text"));
        assertNull(UiUtil.decodeHeader(null));
    }

    @Test
    void decodesBandQWordsAndJoinsAdjacentOnes() {
        assertEquals("Re: héllo wörld!",
            UiUtil.decodeHeader("Re: =?UTF-8?B?aMOpbGxv?= =?iso-8859-1?q?_w=F6rld?=!"));
        // A word in an unknown charset still yields its text, so the result is "a b".
        assertEquals("a b", UiUtil.decodeHeader("=?x-unknown?Q?a?= b"));
    }

    @Test
    void quotedPrintableDecodesEscapesAndSoftBreaks() throws IOException {
        // "=\r\n" and "=\n" are soft breaks and vanish, joining "ok" to "same line"; the hard CRLF
        // becomes "\n"; =E9 gives é and =3D gives "="; the underscore stays as it is.
        String qp = "caf=E9 =3D ok=\r\nsame line\r\nnext_line=\n end";
        byte[] out = new byte[qp.length()];
        int n = UiUtil.decodeQuotedPrintable(new ByteArrayInputStream(qp.getBytes("ISO-8859-1")), out, false);
        assertEquals("caf\u00e9 = oksame line\nnext_line end", new String(out, 0, n, "ISO-8859-1"));
    }

    @Test
    void invalidQuotedPrintableGivesZero() {
        String qp = "bad =ZZ escape";
        // A single malformed escape makes the whole decode report 0 bytes.
        assertEquals(0, UiUtil.decodeQuotedPrintable(new ByteArrayInputStream(qp.getBytes()), new byte[qp.length()], false));
    }

    @Test
    void parsesTheImapDateForms() {
        // Date.UTC counts years from 1900 and months from 0, so 104, 6 is July 2004; 16:39:39 at
        // -0400 is 20:39:39 UTC.
        long expected = Date.UTC(104, 6, 12, 20, 39, 39);
        assertEquals(expected, UiUtil.parseDateMillis("12-Jul-2004 16:39:39 -0400"));
        assertEquals(expected, UiUtil.parseDateMillis("Mon, 12 Jul 2004 16:39:39 -0400"));
        // 0:21:42 at +0400 falls on the previous day at 20:21:42 UTC, the 15th; the parenthesised
        // zone name is not needed for the result.
        assertEquals(Date.UTC(100, 6, 15, 20, 21, 42), UiUtil.parseDateMillis("16-Jul-2000 0:21:42 +0400 (GST)"));
        assertEquals(Date.UTC(99, 3, 16, 1, 20, 57), UiUtil.parseDateMillis("1999-04-16  01:20:57Z"));
        assertThrows(IllegalArgumentException.class, () -> UiUtil.parseDateMillis("not a date"));
    }

    @Test
    void parseColorReturnsTheTableElement() {
        Color red = UiUtil.parseColor("red");
        // "red" matches the table name "Red" regardless of case, and the very same Color instance
        // from colorValues is returned.
        assertSame(UiUtil.colorValues[java.util.Arrays.asList(UiUtil.colorNames).indexOf("Red")], red);
        assertNull(UiUtil.parseColor("no such colour"));
        assertNull(UiUtil.parseColor(""));
    }

    @Test
    void fixedFontSpecSetsTheFontAndABadOneKeepsIt() {
        Font saved = UiUtil.messageFont;
        // The spec is name-style-size; "bolditalic" gives BOLD plus ITALIC.
        UiUtil.setFixedFont("Courier-bolditalic-14");
        assertEquals(new Font("Courier", Font.BOLD + Font.ITALIC, 14), UiUtil.messageFont);
        // An empty spec keeps the previous font, so the size stays 14.
        UiUtil.setFixedFont("");
        assertEquals(14, UiUtil.messageFont.getSize());
        UiUtil.messageFont = saved;
    }

    @Test
    void textHelpers() {
        assertEquals("a\nb\n", UiUtil.toText("a\r\nb\r\n"));
        assertEquals("05", UiUtil.twoDigits(5));
        assertEquals("42", UiUtil.twoDigits(42));
    }
}
