/*
 * Models one MIME part, either read from a mail folder or added in a composer, and keeps its bytes
 * in data, where a one-byte array holding 'Z' means nothing is cached. fetchParts registers the
 * object with the frame under its cache key and starts a worker thread whose run calls
 * fetchIntoCache to download the part through the attachment CGI. view then opens the part from
 * the server when connected, or from the local web server when offline. writeTo and readFrom save
 * and restore all fields in one fixed order. writePart first uploads local bytes that are not yet
 * on the server, then streams the server file into a socket.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.AppletContext;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

class Attachment extends AttachmentFetcher implements Cloneable, StreamSerializable,
ResponseSource, Runnable {

    /**
     * Byte count reported by the server or descriptor; getSize prefers it over data.length
     * whenever it is positive.
     */
    private int declaredSize = 0;
    private String mainType = "";
    private String subType = "";
    private String encoding = "";
    private String fileName = "";
    private int messageNumber = -1;
    private int uid = -1;
    /**
     * Matched by belongsTo against both the folder's display name and its server name.
     */
    String folderName = "";
    private int boundaryCounter = 0;
    /**
     * Stays null until storeData or fetchParts sets it; getCacheKey then falls back to the decimal
     * hashCode.
     */
    private String cacheKey;
    /**
     * Set to 1 by fetchParts while a fetch runs, and reset to 0 by run when the job ends normally.
     */
    int jobState;
    /**
     * Thread started by fetchParts; invalidate stops it while jobState is 1.
     */
    Thread worker;
    /**
     * ID of this part in its parent message.
     */
    private String partNumber = "";
    private String description = "";
    private String headerText = "";
    /**
     * Name of this part's temporary copy on the server; empty means there is no copy.
     * uploadFromCache and writePart set it, and discard clears it once the server answers "ok".
     */
    private String serverFile = "";
    private MailFrame frame;
    /**
     * A length of 1 is the "not cached" marker, checked by view, discard and writePart.
     */
    private byte[] data = {'Z'};
    private MessageComposer composer;
    /**
     * False means the local bytes must still be uploaded before writePart can send them.
     */
    private boolean sent;
    final boolean detached = false;
    /**
     * Adds "&99parw" to view URLs; in the message constructor it also picks the html subtype when
     * offline.
     */
    private boolean viewAsHtml = false;

    /**
     * dumps the array of bytes to a stream
     */
    public void writeTo(OutputStream out) {
        ByteArrayInputStream bInStream = null;
        DataInputStream dstr = null;
        DataOutputStream dos = null;

        // Streams the whole data array, including the one-byte marker when nothing is cached.
        bInStream = new ByteArrayInputStream(data);
        dstr = new DataInputStream(bInStream);
        dos = new DataOutputStream(out);

        RequestHandler.copyStream(dstr, dos);
    }

    void setMessageNumber(int number) {
        messageNumber = number;
    }

    String toPreformattedHtml(String text) {
        // Order matters: angle brackets are escaped first so the tags added later stay intact, and
        // paired line breaks are handled before single ones so a blank line becomes one <P> rather
        // than two <BR>.
        String[] html_strings = {"<", ">", "\r\n\r\n", "\n\n", "\r\r", "\r\n", "\r", "\n"};
        String[] repl_strings = {"&lt;", "&gt;", "<P>", "<P>", "<P>", "<BR>", "<BR>", "<BR>"};

        String workBuffer = text;
        for (int t = 0; t < html_strings.length; ++t) {
            int src_ptr = 0;
            StringBuffer result_buffer = new StringBuffer(0);
            String match_target = html_strings[t];
            int htag_length = html_strings[t].length();
            String repl_target = repl_strings[t];

            int next_result;
            // Each search restarts just past the previous match, so replacements run left to right
            // and never overlap.
            while (0 <= (next_result = workBuffer.indexOf(match_target, src_ptr))) {
                result_buffer.append(workBuffer.substring(src_ptr, next_result) + repl_target);
                src_ptr = next_result + htag_length;
            }
            // An empty buffer means no match, so workBuffer is kept as is. Example:
            // "a<b\r\n\r\nc\nd" becomes "a&lt;b<P>c<BR>d".
            if (0 < result_buffer.length()) {
                result_buffer.append(workBuffer.substring(src_ptr, workBuffer.length()));
                workBuffer = result_buffer.toString();
            }
        }

        return "\n<TT>\n" + workBuffer + "\n</TT>\n";
    }

    /**
     * Constructs an Attachment describing a part of a message in the given folder.
     */

    Attachment(MailFrame frame_, MailFolder folder,
               int messageNumber_, int uid_, String partNumber_,
               String MIMEType_, String subType_, String description_,
               String MIMEEncoding_, int size_, String fileName_) {
        // Type and subtype are lowercased, so both must be non-null; the encoding is stored
        // unchanged and may be null.
        this.frame = frame_;
        messageNumber = messageNumber_;
        uid = uid_;
        partNumber = (partNumber_ == null ? "" : partNumber_);
        mainType = MIMEType_.toLowerCase();
        subType = subType_.toLowerCase();
        description = (description_ == null ? "" : description_);
        encoding = MIMEEncoding_;
        declaredSize = size_;
        fileName = (fileName_ == null ? "" : fileName_);
        folderName = folder.getName();
        headerText = "";

        // The part already lives in the mailbox, so there is nothing to upload.
        sent = true;
    }

    /**
     * read in an attachment based entirely on a server file and a description string
     */
    Attachment(MailFrame frame_, String serverFile_, String descriptor)
            throws IOException {
        this.frame = frame_;
        // The descriptor holds five '/'-separated tokens: type, subtype, encoding, size, file
        // name. Example: "image/gif/base64/1024/a.gif" gives size 1024 and name "a.gif". Extra
        // tokens are ignored.
        StringTokenizer t = new StringTokenizer(descriptor, "/");
        try {
            mainType = t.nextToken();
            subType = t.nextToken();
            encoding = t.nextToken();
            // A non-numeric size throws NumberFormatException, which the catch below does not
            // handle.
            declaredSize = Integer.parseInt(t.nextToken());
            fileName = t.nextToken();
            serverFile = serverFile_;

            sent = true;
        } catch (NoSuchElementException e) {
            // Raised when the descriptor has fewer than five tokens.
            throw new IOException("cannot parse addfile information: " + descriptor);
        }
    }

    Attachment() {
        this.viewAsHtml = false;
    }

    void addToList() {
        // Requires composer to be set. Locking it keeps the vector, the list widget and the panel
        // update together.
        synchronized (composer) {
            composer.attachments.addElement(this);
            composer.attachmentList.addItem(getTitle());
            composer.updateAttachmentPanel();
        }
    }

    void setContentType(String mt, String st, String fn) {
        mainType = mt;
        subType = st;
        fileName = fn;
    }

    void setUid(int uid_) {
        uid = uid_;
    }

    void showError(String message) {
        // A composer, when present, is used as the dialog owner in place of the main frame.
        if (composer != null) {
            WarningDialog.showWarning(composer, message, null);
        } else {
            WarningDialog.showWarning(frame, message, null);
        }
    }

    String getPartNumber() {
        return partNumber;
    }

    /**
     * sends a locally-cached attachment up to the server
     */
    void uploadFromCache() {
        try {
            // A LinkageError means this security API is absent in the running VM, so the upload
            // goes on; a refusal stops it.
            PolicyEngine.assertPermission(PermissionID.NETIO);
        } catch (LinkageError e) {
        } catch (SecurityException s) {
            frame.status("User did not grant permission to send attachment from cache.");
            sent = false;
            return;
        } catch (Exception e) {
        }

        DataOutputStream request = null;
        DataInputStream response = null;
        try {
            PrivilegeManager.enablePrivilege("UniversalConnect");

            final String mimeBound = "-----------------------------";

            // Combines the connection's local port with a composer-wide counter, e.g. port 1234
            // and counter 7 give "1234.7". The server stores the upload under this name.
            String tempfilename = frame.session.connection.getLocalPort() + "." +
                    (MessageComposer.attachmentCounter++);
            // The per-attachment counter gives each upload of the same attachment a new boundary.
            String boundary = mimeBound + getCacheKey() + "PoNyEsPrEsSo" + (boundaryCounter++);
            String message1 = "";
            String message2 = "";

            // Builds a multipart/form-data body with three fields: FileObject, which carries the
            // bytes, then Ok and tempfilename. message1 precedes the raw data and message2 follows
            // it.
            message1 += boundary + "\r\n";
            message1 += "Content-Disposition: form-data; name=\"FileObject\"; filename=\""
                    + fileName + "\"\r\n";

            if (mainType != null && subType != null) {
                message1 += "Content-Type: " + mainType + "/" + subType + "\r\n";
            }
            message1 += "\r\n";

            message2 += "\r\n" + boundary + "\r\n";
            message2 += "Content-Disposition: form-data; name=\"Ok\"" + "\r\n";
            message2 += "\r\nOK\r\n";
            message2 += boundary + "\r\n";

            message2 += "Content-Disposition: form-data; name=\"tempfilename\"" + "\r\n\r\n";

            message2 += tempfilename + "\r\n";
            // The boundary ending in "--" closes the multipart body.
            message2 += boundary + "--" + "\r\n";

            // The add-file CGI path is resolved against the applet's code base.
            URL url = new URL(frame.applet.getCodeBase(),
                    MessageComposer.addFileCgi);
            URLConnection urlconn = url.openConnection();
            urlconn.setDoOutput(true);
            urlconn.setDoInput(true);
            urlconn.setAllowUserInteraction(false);
            request =
                    new DataOutputStream(urlconn.getOutputStream());

            request.writeBytes(message1);
            request.write(data, 0, data.length);
            request.writeBytes(message2);
            request.flush();
            // The request stream is closed and nulled before the response is read, so the finally
            // block does not close it again.
            request.close();
            request = null;

            response =
                    new DataInputStream(urlconn.getInputStream());
            String line = new String(response.readLine());

            // Success is shown only by "window.close()" in the first response line; any other line
            // falls to the generic catch and leaves sent false.
            if (line.indexOf("window.close()") == -1) {
                throw new Exception("ERROR parsing response: " + line);
            }

            // serverFile is set only after success, so writePart then streams this temporary file.
            serverFile = tempfilename;
            sent = true;

        } catch (ForbiddenTargetException x) {
            frame.status("User did not grant permission to send attachment from cache.");
            sent = false;
            return;
        } catch (java.net.MalformedURLException u) {
            frame.status("Failed to send attachment from cache: check addfileCGI URL.");
            sent = false;
            return;
        } catch (java.io.IOException i) {
            frame.status("Failed to send attachment from cache.");
            System.out.println("Failed to send attachment from cache (IOE): " + i);
            sent = false;
            return;
        } catch (Exception e) {
            frame.status("Failed to send attachment from cache.");
            System.out.println("Failed to send attachment from cache (E): " + e);
            sent = false;
            return;
        } finally {
            try {
                if (request != null) request.close();
                if (response != null) response.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /** creates an empty attachment for the given composer and registers it under its cache key */
    Attachment(MessageComposer composer_, MailFrame frame_) {
        // This path registers the object under its hashCode key, because cacheKey is still null.
        this.composer = composer_;
        this.frame = frame_;

        String cachekey = getCacheKey();

        // An existing registration is kept as is. A failed one is only logged, so the object still
        // works but is not registered.
        if (frame.hasWebHandler(cachekey)) {
            ;
        } else if (frame.addWebHandler(cachekey, this)) {
            ;
        } else {
            System.out.println("can't addData (constructor):" + cachekey);
        }
        // Nothing is on the server yet, so writePart will upload the data once storeData fills it.
        sent = false;
    }

    String getTitle() {
        // Example result: "image/gif, 1024 bytes, encoded as BASE64, filename a.gif (logo)".
        String title = mainType.toLowerCase() + "/" + subType.toLowerCase();

        if (encoding == null || encoding.length() == 0) {
            // This also rewrites the field, so later writeTo and fetch calls see "BASE64" in place
            // of an empty or null encoding.
            encoding = "BASE64";  //force a sane representation
        }

        title += ", " + getSize() + " bytes, encoded as " + encoding;

        if (fileName.length() > 0) {
            title += ", filename " + fileName;
        }
        if (!description.equals("")) {
            title += " (" + description + ")";
        }
        return title;
    }

    public String getContentType() {
        return mainType + "/" + subType;
    }

    public void writeTo(java.io.DataOutputStream d)
            throws java.io.IOException {
        // The field order must match readFrom exactly: size, four strings, uid, message number,
        // six strings, then the length-prefixed bytes.
        d.writeInt(declaredSize);
        d.writeUTF(mainType);
        d.writeUTF(subType);
        d.writeUTF(encoding);
        d.writeUTF(fileName);

        d.writeInt(this.uid);
        d.writeInt(this.messageNumber);
        d.writeUTF(this.folderName);
        d.writeUTF(this.partNumber);
        d.writeUTF(this.description);
        d.writeUTF(this.headerText);
        d.writeUTF(this.serverFile);

        d.writeInt(data.length);
        try {
            for (int r = 0; r < data.length; ++r) {
                d.writeByte(data[r]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Failed writing out cached attachment.");
        }
    }

    /**
     * Synchronized like the block in fetchParts, so worker is not read while it is being assigned.
     */
    synchronized void invalidate() {
        // job state 1: a fetch is running
        if (jobState == 1 &&
                worker != null) {
            // Stopping raises ThreadDeath in the worker, which run catches to clear the cache
            // entry.
            worker.stop();
        }
    }

    void discard() {
        // Only real content, longer than the one-byte marker, is dropped: the metadata is reset
        // and the handler unregistered.
        if (data != null && data.length > 1) {
            data = new byte[1];
            data[0] = 'Z';
            declaredSize = 0;
            mainType = "";
            subType = "";
            encoding = "";
            fileName = "";
            frame.webServer.removeHandler(getCacheKey());
        }

        String in = "";

        if (serverFile.length() > 0) {
            try {
                // Asks the add-file CGI to delete the temporary file. serverFile is cleared only
                // when the reply starts with "ok"; otherwise the reply is printed.
                String url = MessageComposer.addFileCgi + "?addfile4=" + serverFile;
                in = UiUtil.readUrl(frame.applet, url);

                if (in.startsWith("ok")) {
                    serverFile = "";
                } else {
                    throw new IOException();
                }
            } catch (IOException x) {
                System.out.println(in);
            }
        }
    }


    public void readFrom(java.io.DataInputStream d, Object attachTo)
            throws java.io.IOException {
        // Reads the fields in exactly the order writeTo wrote them.
        declaredSize = d.readInt();
        mainType = d.readUTF();
        subType = d.readUTF();
        encoding = d.readUTF();
        fileName = d.readUTF();

        uid = d.readInt();
        messageNumber = d.readInt();
        folderName = d.readUTF();
        partNumber = d.readUTF();
        description = d.readUTF();
        headerText = d.readUTF();
        serverFile = d.readUTF();

        int size = d.readInt();
        // A negative length can only come from a corrupt stream.
        if (size < 0) {
            throw new IOException("Failed reading in cached attachment.");
        }
        // Reading in chunks of up to 4096 bytes lets the buffer grow only as bytes really arrive,
        // and readFully throws EOFException if the stream ends early. Example: a length of 10000
        // reads 4096, 4096 and 1808.
        ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(Math.min(size, 4096));
        byte[] chunk = new byte[4096];
        try {
            int remaining = size;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                d.readFully(chunk, 0, n);
                readBuffer.write(chunk, 0, n);
                remaining -= n;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Failed reading in cached attachment.");
        }
        data = readBuffer.toByteArray();

        // The frame comes from the parent, which must be a MailMessage or a MessageComposer.
        if (attachTo instanceof MailMessage) {
            frame = ((MailMessage) attachTo).frame;
        } else if (attachTo instanceof MessageComposer) {
            frame = ((MessageComposer) attachTo).mailFrame;
        } else {
            throw new IOException("Attachment restored with invalid parent, " + attachTo.getClass().toString());
        }

        // If registration fails, the restored bytes are replaced by the marker.
        if (frame.addWebHandler(getCacheKey(), this)) {
            ;
        } else {
            System.out.println("Can't add self (BVA).");
            data = new byte[1];
            data[0] = 'Z';
        }
    }

    public int getSize() {
        // With no declared size this returns data.length, which is 1 while only the marker is
        // held.
        if (declaredSize > 0) {
            return declaredSize;
        } else {
            return data.length;
        }
    }

    void view() {
        // attachCgiPath comes from AttachmentFetcher. There are three paths: the server CGI when
        // connected, the local web server when offline on newer Java, and an error otherwise.
        if (attachCgiPath != null && attachCgiPath.length() > 0) {
            if (frame.isConnected()) {
                String response = "";
                try {
                    String requestUri;
                    String titleString;

                    // An uploaded file is served straight from serverFile. Otherwise
                    // fetchAttachment has the server extract the part and replies with a file name
                    // or with text starting "ERROR:".
                    if (serverFile.length() > 0) {
                        requestUri = attachCgiPath + "?srcfile=" + serverFile;
                        titleString = "New Attachment";
                    } else {
                        response = fetchAttachment(frame.applet.getCodeBase(),
                                frame.prefs, folderName, uid, partNumber,
                                mainType + "/" + subType, encoding, fileName, headerText,
                                frame.hasImap4Rev1);
                        if (response.startsWith("ERROR:")) {
                            showError(response);
                            return;
                        } else {
                            requestUri = attachCgiPath + "?srcfile=" + response + "&uu9p8o7n6y";
                            if (viewAsHtml) {
                                requestUri = requestUri + "&99parw";
                            }
                            titleString = "Message " + messageNumber + " Part" + partNumber;
                        }
                    }

                    AppletContext context = frame.applet.getAppletContext();
                    URL url = new URL(frame.applet.getCodeBase(), requestUri);

                    // This exact Java version, vendor and OS combination gets the one-argument
                    // showDocument, with no target window name.
                    if (frame.javaVersion.indexOf("1.02") != -1 &&
                            frame.javaVendor.indexOf("NETSCAPE") != -1 &&
                            frame.osName.indexOf("MAC OS") != -1) {
                        context.showDocument(url);
                    } else {
                        System.gc();
                        context.showDocument(url, titleString);
                    }

                } catch (MalformedURLException e) {
                    System.out.println("bad url:" + e);
                } catch (Exception e) {
                    System.out.println("displayContent ex:" + e);
                }
            } else {
                if (frame.newJava) {
                    if (frame.hasWebHandler(getCacheKey())) {
                        if (data.length == 1) {
                            showError("Attachment is not in cache.");
                        } else try {
                            AppletContext context = frame.applet.getAppletContext();
                            String requestUri = "/" + getCacheKey() + "/";
                            if (viewAsHtml) {
                                requestUri = requestUri + "&99parw/" + fileName;
                            } else {
                                requestUri = requestUri + fileName;
                            }

                            // A port of zero or less means the local web server is not available.
                            int port = frame.getWebServerPort();

                            if (port > 0) {
                                URL url = new URL("http://localhost:" + port + requestUri);
                                // Using the cache key as the target name gives each attachment its
                                // own browser window.
                                context.showDocument(url, getCacheKey());
                            } else {
                                showError("Cannot view attachments or user did not grant privileges.");
                            }
                        } catch (MalformedURLException e) {
                            System.out.println("bad url" + e);
                        }
                    } else {
                        showError("Attachment is not in cache.");
                    }
                } else {
                    showError("This browser cannot view attachments while disconnected.");
                }
            }
        } else {
            showError("Cannot view attachments without server support.");
        }
    }

    public void run() {
        // Only job 1, the fetch, does any work.
        switch (jobState) {
            case 1: // fetch job
                try {
                    fetchIntoCache();
                } catch (ThreadDeath z) {
                    frame.webServer.removeHandler(getCacheKey());
                    data = new byte[1];
                    data[0] = 'Z';
                    throw z;
                }
                break;
            default:
                break;
        }
        jobState = 0;
    }

    boolean storeData(byte[] newData) {
        // The array is copied, then cacheKey is fixed to the hashCode string. If the copy fails,
        // the marker is restored and false returned.
        data = new byte[newData.length];
        try {
            System.arraycopy(newData, 0, data, 0, newData.length);
        } catch (Exception e) {
            showError("Failed to store attached file: " + e);
            data = new byte[1];
            data[0] = 'Z';
            return false;
        }
        cacheKey = Integer.toString(hashCode());
        return true;
    }

    String getCacheKey() {
        // Returns the same string as the key stored by storeData and fetchParts whenever none is
        // set.
        if (cacheKey == null || cacheKey.length() <= 0) {
            return Integer.toString(hashCode());
        }
        return cacheKey;
    }

    public Object clone()
            throws CloneNotSupportedException {
        // Declaring Cloneable is what lets the superclass clone proceed for this class.
        return super.clone();
    }

    void fetchParts(int mode) {
        // A key that is already registered means the part is cached or a fetch is running, so
        // nothing is started.
        String cachekey = getCacheKey();
        if (frame.hasWebHandler(cachekey)) {
            ;
        } else if (frame.addWebHandler(cachekey, this)) {
            // The key is fixed, then jobState and worker are set under the lock that invalidate
            // also takes.
            cacheKey = Integer.toString(hashCode());
            synchronized (this) {
                jobState = 1;
                worker = new Thread(this, "jobPeek");
                worker.start();
            }
        } else {
            System.out.println("can't add data (peek).");
            // When registration fails, the frame is told to cancel the pending part loads.
            frame.cancelParts(1);
        }
    }

    /**
     * Return true if this attachment is part of the given MailFolder
     */
    boolean belongsTo(MailFolder folder) {
        // A null folderName never matches; otherwise the name must equal the folder's name or its
        // server name.
        if (folderName == null ||
                (!folderName.equals(folder.getName()) &&
                !folderName.equals(folder.serverName()))) {
            return false;
        }
        return true;
    }

    int writePart(ProxyAwareSocket socket, boolean noDot) throws IOException {
        // Local bytes not yet sent are uploaded first. If that fails, serverFile stays empty and
        // the next step asks the server to extract the part.
        if (data != null && data.length > 1 && !sent) {
            uploadFromCache();
        }

        if (serverFile.length() == 0) {
            final String response = fetchAttachment(frame.applet.getCodeBase(),
                    frame.prefs, folderName, uid, partNumber,
                    mainType + "/" + subType, encoding, fileName, headerText,
                    frame.hasImap4Rev1);

            // An "ERROR:" reply becomes an IOException for the caller. Any other reply is the
            // server file to send.
            if (response.startsWith("ERROR:")) {
                throw new IOException(response);
            } else {
                serverFile = response;
            }
        }

        // noDot is passed on to the socket unchanged, and the return value is the socket's result.
        return socket.writeFile(serverFile, noDot);
    }

    boolean countUnloaded(int mode, int[] counts, boolean include) {
        // A registered part is counted as loaded by removing its size from counts[1]. Otherwise
        // counts[0] is incremented and true shows it still needs loading.
        if (frame.hasWebHandler(getCacheKey())) {
            counts[1] -= getSize();
            return false;
        }
        counts[0]++;
        return true;
    }

    /**
     * @param sourcemsg   - parent MailMessage
     * @param enclosure   - MessageWindow container
     * @param wrapHeaders - if true, the full header text is kept as header text, otherwise the header summary
     */

    Attachment(MailMessage sourcemsg, MessageWindow enclosure, boolean wrapHeaders) {
        // Builds a text part from a shown message, with headers prepended to the body for viewing
        // or printing.
        frame = sourcemsg.frame;
        messageNumber = sourcemsg.number();
        uid = sourcemsg.getUid();
        partNumber = sourcemsg.textPartId;
        mainType = "text";
        this.viewAsHtml = enclosure.wrapCheckbox.getState();
        // Offline with wrapping on, the body is converted by toPreformattedHtml, so the subtype is
        // html.
        if (!frame.isConnected() && this.viewAsHtml) {
            subType = "html";
        } else {
            subType = "plain";
        }
        description = "";
        encoding = sourcemsg.transferEncoding;
        declaredSize = 0;
        fileName = "";
        folderName = sourcemsg.folder.getName();
        // headerText is sent to the fetch CGI, while the printed body below always prefers the
        // full header.
        if (wrapHeaders) {
            headerText = sourcemsg.headerText;
        } else {
            headerText = sourcemsg.getHeaderSummary();
        }
        sent = true;

        String headerToPrint = "";
        String bodyToPrint = "";
        if (sourcemsg.headerText.length() > 0) {
            headerToPrint = sourcemsg.headerText;
        } else {
            headerToPrint = sourcemsg.getHeaderSummary();
        }
        if (sourcemsg.decodedText.length() > 0) {
            if (viewAsHtml) {
                bodyToPrint = toPreformattedHtml(headerToPrint + sourcemsg.decodedText);
            } else {
                bodyToPrint = headerToPrint + sourcemsg.decodedText;
            }
        } else {
            // Placeholder shown when the message body was never downloaded.
            bodyToPrint = "\n\n\n\n\n               -- Data not in cache --";
        }
        data = new byte[bodyToPrint.length()];
        // This String.getBytes form keeps only the low eight bits of each char.
        bodyToPrint.getBytes(0, bodyToPrint.length(), data, 0);

        frame.addWebHandler(getCacheKey(), this);
    }

    private void fetchIntoCache() {
        try {
            // As in uploadFromCache, a LinkageError means the API is absent and the fetch goes on.
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PolicyEngine.assertPermission(PermissionID.NETIO);
        } catch (LinkageError e) {
        } catch (SecurityException s) {
            showError("User did not grant permission to get attachment.");
            // Every exit from this method calls decrementPendingLoads exactly once, so the frame's
            // pending-load count stays balanced.
            frame.decrementPendingLoads();
            return;
        } catch (ForbiddenTargetException x) {
            showError("User did not grant permission to get attachment.");
            frame.decrementPendingLoads();
            return;
        } catch (Exception e) {
        }
        String requestUri = "";
        try {

            // The server file is fetched directly only when there is no header text; otherwise the
            // server extracts the part, with the header text passed as empty.
            if (headerText.length() <= 0 && serverFile.length() != 0) {
                requestUri = attachCgiPath + "?srcfile=" + serverFile;
            } else {
                final String response = fetchAttachment(frame.applet.getCodeBase(),
                        frame.prefs, folderName, uid, partNumber,
                        mainType + "/" + subType, encoding, fileName, "", frame.hasImap4Rev1);

                if (response.startsWith("ERROR:")) {
                    showError(response);
                    frame.decrementPendingLoads();
                    return;
                } else {
                    requestUri = attachCgiPath + "?srcfile=" + response + "&uu9p8o7n6y";
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR peekContent() first step" + e);
            showError("Could not cache attachment - URL Parsing error.");
            frame.decrementPendingLoads();
            return;
        }

        try {
            URL url = new URL(frame.applet.getCodeBase(), requestUri);
            InputStream inStream = null;
            try {
                URLConnection conn = url.openConnection();

                inStream = conn.getInputStream();
                int length = conn.getContentLength();
                // The limit is 4,096,000 bytes; dividing by 1,024,000 makes the log show "4MB".
                int maxSize = 4096000;
                if (length > maxSize) {
                    System.out.println("Attachment too big to cache :" + length + " > " + (maxSize / 1024000) + "MB");
                    frame.status("Attachment too large to cache reliably - not enough memory available.");
                    showError("Attachment too large to cache reliably - not enough memory available.");
                    frame.decrementPendingLoads();
                    inStream.close();
                    inStream = null;
                    return;
                } else {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    BufferedInputStream inFile = new BufferedInputStream(inStream);
                    int BUFF = 4096;
                    byte[] buf = new byte[BUFF];
                    int s = 0;
                    int currentSize = 0;
                    // An unknown length (below 1) is read byte by byte until end of stream. A
                    // known length is read in 4096-byte blocks until exactly that many bytes have
                    // arrived.
                    if (length < 1) {
                        while ((s = inFile.read()) != -1) {
                            outStream.write(s);
                            currentSize++;
                        }
                    } else {  //smart buffering if we know the size of the file in advance
                        while (currentSize < length) {
                            s = inFile.read(buf);
                            // Fewer bytes than announced counts as a failed transfer, handled by
                            // the IOException catch below.
                            if (s < 0) throw new IOException("connection closed after " + currentSize + " of " + length + " bytes");
                            outStream.write(buf, 0, s);
                            currentSize += s;
                        }
                    }
                    // data is replaced only after the whole body is read, so an error leaves the
                    // marker set by the catch blocks.
                    data = outStream.toByteArray();
                }
            } catch (java.io.IOException e) {
                System.out.println("ERROR caching attachment " + e);
                data = new byte[1];
                data[0] = 'Z';
                frame.status("Could not cache attachment - IOException.");
                showError("Could not cache attachment - IOException.");
            } catch (OutOfMemoryError o) {
                System.out.println("Ran out of memory trying to cache attachment.");
                data = new byte[1];
                data[0] = 'Z';
                frame.status("Could not cache attachment - ran out of memory.");
                showError("Could not cache attachment - ran out of memory.");
            } finally {
                if (inStream != null) try { inStream.close(); } catch (IOException e) { }
            }
        } catch (MalformedURLException e) {
            System.out.println("ERROR malformed URL" + e);
            data = new byte[1];
            data[0] = 'Z';
            frame.status("Could not cache attachment - bad URL to load attachment.");
            showError("Could not cache attachment - bad URL to load attachment.");
        }
        // Reached after success and after the IOException, memory and bad-URL failures.
        frame.decrementPendingLoads();
    }
}
