import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * A part of a message that can be listed, cached, viewed and sent:
 * the common base of MailMessage (an embedded or forwarded message) and Attachment.
 */
abstract class AttachmentFetcher {

    /**
     * path of the view/fetch CGI, relative to the codebase (applet parameter viewattachCGI);
     * null or empty means the site cannot view, fetch or add attachments
     */
    static String attachCgiPath = null;

    /** sets the message sequence number */
    abstract void setMessageNumber(int msgNumber);

    /** sets the IMAP UID of the message holding the part */
    abstract void setUid(int uid);

    /** IMAP part specifier, e.g. "2" or "1.3" */
    abstract String getPartNumber();

    /** label shown in the attachment lists */
    abstract String getTitle();

    /** size in bytes */
    abstract int getSize();

    /** drops volatile state, stops a running fetch */
    abstract void invalidate();

    /** loads the part (mode 0 text only, 1 all parts, 2 parts under maxattlen KB) */
    abstract void fetchParts(int mode);

    /** counts[0] += parts to load, counts[1] adjusted by their bytes; true if something must be loaded */
    abstract boolean countUnloaded(int mode, int[] counts, boolean include);

    /** injects the part's server temp file into the stream ("nodot" for the SMTP DATA), returns the bytes written */
    abstract int writePart(ProxyAwareSocket socket, boolean noDot) throws IOException;

    /** true if the part belongs to the given folder */
    abstract boolean belongsTo(MailFolder folder);

    /** opens / views the part */
    abstract void view();

    /** deletes the part's temp file on the site; an Attachment also drops its cached bytes */
    abstract void discard();

    /**
     * Asks the site to fetch a part from the IMAP server into a temp file.
     * Returns the temp file's name, or a line starting with "ERROR:".
     *
     * Request: POST <codeBase>/<attachCgiPath>, body application/x-www-form-urlencoded:
     *   fetch=1&server=S&user=U&password=P&folder=F&uid=N&part=P&type=T&encoding=E&filename=N&header=H&rev1=0|1
     * (every value URL-encoded; server/user/password are the prefs imapinboxserver/imapusername/imappassword;
     * part "0" means the whole message; header is text to put above the part, "" for none).
     * Reply: text/plain, first line = the temp file name (URL-safe, usable as srcfile=, proxy "file" and addfile4=)
     * or "ERROR: <text>".
     */
    static String fetchAttachment(URL codeBase, Preferences prefs, String folder, int uid, String part,
                                  String type, String encoding, String fileName, String headerText,
                                  boolean imap4rev1) {
        // The CGI reads an application/x-www-form-urlencoded body, so every text value is
        // URL-encoded with the platform's default charset; uid and rev1 are plain digits.
        String request = "fetch=1"
                + "&server=" + URLEncoder.encode(prefs.getString("imapinboxserver"))
                + "&user=" + URLEncoder.encode(prefs.getString("imapusername"))
                + "&password=" + URLEncoder.encode(prefs.getString("imappassword"))
                + "&folder=" + URLEncoder.encode(folder)
                + "&uid=" + uid
                + "&part=" + URLEncoder.encode(part)
                + "&type=" + URLEncoder.encode(type)
                + "&encoding=" + URLEncoder.encode(encoding)
                + "&filename=" + URLEncoder.encode(fileName)
                + "&header=" + URLEncoder.encode(headerText)
                + "&rev1=" + (imap4rev1 ? "1" : "0");
        // Declared outside the try so the finally block can close whichever stream was opened
        // before a failure.
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            URLConnection conn = new URL(codeBase, attachCgiPath).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Caching is off so every call reaches the CGI rather than reusing an earlier reply.
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            out = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char; URL-encoded text is plain ASCII, so
            // nothing is lost.
            out.writeBytes(request);
            out.flush();
            // The body must be complete before getInputStream sends the request and waits for the
            // reply.
            out.close();

            in = new DataInputStream(conn.getInputStream());
            // Only the first line of the reply counts; anything after it is ignored.
            String line = in.readLine();
            in.close();
            // A missing or blank line becomes an "ERROR:" line, so callers need test only that
            // prefix.
            if (line == null || line.trim().length() == 0) {
                return "ERROR: no reply from server while fetching attachment.";
            }
            return line.trim();
        } catch (IOException e) {
            // I/O failures are reported as an "ERROR:" line too, never thrown.
            return "ERROR: cannot fetch attachment: " + e.getMessage();
        } finally {
            // Streams closed above may be closed again here; errors while closing are ignored,
            // because the result is already decided.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
}
