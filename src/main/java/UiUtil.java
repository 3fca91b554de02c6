import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared fonts, colours and helpers of the NetMail windows */
class UiUtil {

	/** font of the windows and dialogs */
	static Font dialogFont = new Font("Dialog", Font.PLAIN, 12);
	/** font of the labels and check boxes inside the mail windows */
	static Font smallFont = new Font("Dialog", Font.PLAIN, 10);
	/** the user's fixed font (preference fixedfont): message list, bodies, fields */
	static Font messageFont = new Font("Courier", Font.PLAIN, 12);

	/** colour choices, names and values in the same order */
	static String[] colorNames = { "Black", "Blue", "Cyan", "Dark Gray", "Gray", "Green",
		"Light Gray", "Magenta", "Orange", "Pink", "Red", "White", "Yellow" };
	static Color[] colorValues = { Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green,
		Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.white, Color.yellow };

	/** the user's text and background colours (preferences textcolor, backgroundcolor) */
	static Color defaultTextColor = Color.black;
	static Color defaultBackground = Color.white;

	/** an RFC 2047 encoded word: =?charset?B|Q?text?= */
	private static final Pattern encodedWord = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");
	/** the ISO date form yyyy-mm-dd hh:mm:ss[Z], in UTC */
	private static final Pattern isoDate = Pattern.compile(
		"\\s*(\\d{4})-(\\d\\d?)-(\\d\\d?)\\s+(\\d\\d?):(\\d\\d):(\\d\\d)Z?\\s*");

	/** Add a component to a container that has a GridBagLayout */
	static void addToGrid(Container parent, Component comp, Insets insets, int gridx, int gridy,
			int gridwidth, int gridheight, int fill, int anchor, double weightx, double weighty) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.fill = fill;
		c.anchor = anchor;
		c.weightx = weightx;
		c.weighty = weighty;
		if (insets != null)
			c.insets = insets;
		parent.add(comp, c);
	}

	/** Set the fixed font from "Family-style-size"; a bad spec keeps the current font */
	static void setFixedFont(String spec) {
		try {
			StringTokenizer st = new StringTokenizer(spec, "-");
			String family = st.nextToken();
			String style = st.nextToken();
			int f = style.equalsIgnoreCase("bold") ? Font.BOLD :
					style.equalsIgnoreCase("italic") ? Font.ITALIC :
					style.equalsIgnoreCase("bolditalic") ? Font.BOLD + Font.ITALIC : Font.PLAIN;
			messageFont = new Font(family, f, Integer.parseInt(st.nextToken()));
		} catch (RuntimeException e) {
		}
	}

	/** The element of colorValues named name, or null */
	static Color parseColor(String name) {
		for (int i = 0; i < colorNames.length; i++) {
			if (colorNames[i].equalsIgnoreCase(name))
				return colorValues[i];
		}
		return null;
	}

	/** IMAP literal text to display text: drop the CRs */
	static String toText(String raw) {
		return raw.replace("\r", "");
	}

	/** Decode quoted-printable from in into out; the byte count, 0 on error.
	 *  header: RFC 2047 Q form, '_' is a space */
	static int decodeQuotedPrintable(InputStream in, byte[] out, boolean header) {
		int n = 0;
		try {
			int c = in.read();
			while (c >= 0) {
				if (c == '=') {
					int c1 = in.read();
					if (c1 == '\r')
						c1 = in.read();
					if (c1 == '\n' || c1 < 0) {	// soft line break
						c = in.read();
						continue;
					}
					int hi = Character.digit((char) c1, 16);
					int lo = Character.digit((char) in.read(), 16);
					if (hi < 0 || lo < 0)
						return 0;
					out[n++] = (byte) (hi * 16 + lo);
				} else if (c == '_' && header)
					out[n++] = ' ';
				else if (c != '\r')
					out[n++] = (byte) c;
				c = in.read();
			}
		} catch (IOException e) {
			return 0;
		}
		return n;
	}

	/** Decode the RFC 2047 encoded words of a header; null gives null */
	static String decodeHeader(String s) {
		if (s == null)
			return null;
		Matcher m = encodedWord.matcher(s);
		StringBuffer sb = new StringBuffer();
		int last = 0;
		while (m.find()) {
			String between = s.substring(last, m.start());
			// whitespace between two encoded words is dropped
			if (last == 0 || between.trim().length() > 0)
				sb.append(between);
			sb.append(decodeWord(m.group(1), m.group(2), m.group(3), m.group()));
			last = m.end();
		}
		if (last == 0)
			return s;
		return sb.append(s.substring(last)).toString();
	}

	private static String decodeWord(String charset, String encoding, String text, String word) {
		byte[] bytes;
		int n;
		try {
			if (encoding.equalsIgnoreCase("B")) {
				bytes = Base64.getMimeDecoder().decode(text);
				n = bytes.length;
			} else {
				bytes = new byte[text.length()];
				n = decodeQuotedPrintable(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), bytes, true);
				if (n == 0 && text.length() > 0)
					return word;
			}
		} catch (IllegalArgumentException e) {
			return word;
		}
		try {
			return new String(bytes, 0, n, charset);
		} catch (IOException e) {
			return new String(bytes, 0, n, StandardCharsets.ISO_8859_1);
		}
	}

	/** A header value as an RFC 2047 Q encoded word when it holds non-ASCII characters */
	static String encodeHeader(String s) {
		String charset = null;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xFF)
				charset = "ISO-8859-2";
			else if (s.charAt(i) >= 0x80 && charset == null)
				charset = "ISO-8859-1";
		}
		if (charset == null)
			return s;
		if (charset.equals("ISO-8859-2"))
			s = toLatin2(false, s);
		StringBuffer sb = new StringBuffer("=?" + charset + "?Q?");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ')
				sb.append('_');
			else if (c < 0x21 || c > 0x7E || c == '=' || c == '?' || c == '_')
				sb.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			else
				sb.append(c);
		}
		return sb.append("?=").toString();
	}

	/** false: Unicode to ISO-8859-2 codes held in chars 0..255; true: back to Unicode */
	static String toLatin2(boolean reverse, String s) {
		if (reverse)
			return new String(s.getBytes(StandardCharsets.ISO_8859_1), Charset.forName("ISO-8859-2"));
		return new String(s.getBytes(Charset.forName("ISO-8859-2")), StandardCharsets.ISO_8859_1);
	}

	/** A number of 0..99 as two digits */
	static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** Milliseconds of a message date; throws IllegalArgumentException when it can't be read */
	static long parseDateMillis(String s) {
		try {
			return Date.parse(s);
		} catch (IllegalArgumentException e) {
			Matcher m = isoDate.matcher(s);
			if (!m.matches())
				throw e;
			return Date.UTC(Integer.parseInt(m.group(1)) - 1900, Integer.parseInt(m.group(2)) - 1,
				Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
				Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		}
	}

	/** GET a URL relative to the applet's code base and return the reply text */
	static String readUrl(Applet applet, String url) throws IOException {
		InputStream in = new URL(applet.getCodeBase(), url).openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		} finally {
			in.close();
		}
	}
}
