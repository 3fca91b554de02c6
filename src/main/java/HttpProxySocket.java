/*
 * Carries a stream connection over HTTP requests to a proxy script whose URL is proxyPath resolved
 * against baseUrl. exchange is the single path for every operation. It sends one request per call.
 * The request's first line is the session token and a command, and any bytes buffered in
 * outputStream follow that line. The constructors open the session with connecthost or connectip.
 * A data or file reply has its remaining body handed to inputStream. A connect reply replaces the
 * session token and fills MailFrame's static user id and key. Failures mark the socket closed and
 * surface as IOExceptions. Messages built inside exchange carry an "ER: " prefix, which is
 * stripped before they leave, so callers see texts such as "AUTHFAIL: ..." or "SE: ...". When the
 * proxy reports a different user id, a second request with the stored key must confirm it.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

class HttpProxySocket {
    String proxyPath;
    SynchronizedByteBuffer outputStream;
    String host;
    int port;
    InetAddress address;
    URL baseUrl;
    ChunkedInputStream inputStream;
    /**
     * Used only until connectHost or connectAddress replaces it. A later connect reply replaces it
     * again.
     */
    String sessionToken = "0";
    static int debugLevel;
    /**
     * Appended to every data command and then incremented, so the first data command carries 0.
     */
    int sequenceNumber;

    boolean closed = false;
    boolean requestPrivileges;
    /**
     * Set by a file reply; a non-numeric size gives 0.
     */
    int fileSize;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InetAddress getAddress() {
        return address;
    }

    private void connectHost(String hostP, int portP) throws IOException {
        // The token is the current milliseconds divided by 1000 plus the same milliseconds. For
        // example, 5000 ms gives 5 + 5000 = 5005. It stays in use until a connect reply supplies
        // the proxy's own token.
        sessionToken = Long.toString((new Date().getTime()) / 1000 + System.currentTimeMillis());
        exchange("connecthost " + hostP + " " + portP);
        // Stored only after exchange returns, so a failed connect leaves host as "" and port
        // unset.
        port = portP;
        host = hostP;
    }

    public int getLocalPort() {
        String sid = sessionToken;

        // For a token longer than 22 characters, only the part after the 22nd character is parsed;
        // shorter tokens are parsed whole. A token of 27 characters ending in "12345" yields
        // 12345, and any non-numeric text yields 0.
        if (sessionToken.length() > 22)
            sid = sessionToken.substring(22);

        int result;

        try {
            result = Integer.parseInt(sid);
        } catch (NumberFormatException ex) {
            result = 0;
        }

        return result;
    }

    public int getPort() {
        return port;
    }

    public int writeFile(String path, boolean noDot) throws IOException {
        // Buffered bytes go out first under a data command, because only that command line carries
        // the byte count and sequence number.
        if (outputStream.pendingCount() > 0)
            exchange("data");

        exchange("file " + path + (noDot ? " nodot" : ""));
        // fileSize was just set from the file reply inside exchange.
        return fileSize;
    }

    public String toString() {
        return "ProxySocket[" + (super.toString()) + "]";
    }

    public HttpProxySocket(URL baseUrlP, InetAddress addr, int portP, String proxyPathP, boolean streamP, boolean requestPrivilegesP)
            throws IOException {
        host = "";
        proxyPath = proxyPathP;
        inputStream = new ChunkedInputStream(this);
        outputStream = new SynchronizedByteBuffer(this);
        baseUrl = baseUrlP;
        requestPrivileges = requestPrivilegesP;
        // The streams are created before this check, but a datagram request fails before any
        // request is sent.
        if (!streamP)
            throw new IOException("datagram ProxySocket not supported");
        else
            connectAddress(addr, portP);
    }

    synchronized boolean isClosed() {
        return closed;
    }

    public void close() throws IOException {
        // A "closed" reply marks the socket closed and throws; a data or file reply is appended to
        // inputStream like any other.
        exchange("close");
    }

    synchronized void exchange(String command) throws IOException {
        DataOutputStream request = null;
        DataInputStream reply = null;
        boolean checkUserMatch = false;
        // last line read from the proxy, reported on data errors
        String result = "";
        try {
            // A SecurityException means the user refused, and it becomes an error. LinkageError
            // and other exceptions are ignored, so the request still proceeds when that check is
            // unavailable.
            if (requestPrivileges) {
                try {
                    PolicyEngine.assertPermission(PermissionID.NETIO);
                } catch (LinkageError ex) {
                    // no such method, ignore
                } catch (SecurityException ex) {
                    throw new IOException("ER: User did not grant permission to communicate with proxy.");
                } catch (Exception ex) {
                    // no such method, ignore
                }
                PrivilegeManager.enablePrivilege("UniversalConnect");
            }

            // A new connection is opened for every command, and caching is off so each command
            // reaches the proxy.
            URL url = new URL(baseUrl, proxyPath);
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            request = new DataOutputStream(connection.getOutputStream());
            StringBuffer out = new StringBuffer(sessionToken);
            out.append(" ").append(command);
            // A data line looks like "5005 data 12 3": the token, the command, 12 pending bytes
            // and sequence number 3. A closed socket refuses data before anything is written.
            if (command.equals("data")) {
                if (closed) {
                    new Exception().printStackTrace();
                    throw new IOException("ER: Tried read from closed stream. See Java console.");
                }

                out.append(" ").append(outputStream.pendingCount()).append(" ").append(sequenceNumber++);
            }
            out.append("\n");
            request.writeBytes(out.toString());
            // The pending bytes form the request body after the command line, whatever the command
            // is.
            outputStream.flushTo(request);
            request.close();
            request = null;
            try {
                reply = new DataInputStream(connection.getInputStream());
            } catch (IOException ioe) {
                closed = true;
                reply = null;
                throw new IOException("ER: Web server CGI error: " + ioe.getMessage());
            }

            // A missing first line becomes "", so the next nextToken throws NoSuchElementException
            // and is reported as a proxy data error.
            result = reply.readLine();
            if (result == null)
                result = "";

            StringTokenizer results = new StringTokenizer(result, " ");

            String response = results.nextToken();
            String userId;
            String userKey;
            // The second token of a data reply is compared with the stored user id, and a mismatch
            // triggers the userid check after this block. reply is set to null so the stream
            // handed to inputStream is not closed here.
            if (response.equals("data")) {
                if (!(results.nextToken().equals(MailFrame.proxyUserId)))
                    checkUserMatch = true;
                inputStream.appendStream(reply);
                reply = null;
            } else if (response.equals("file")) {
                try {
                    fileSize = Integer.parseInt(results.nextToken());
                } catch (java.lang.NumberFormatException ne) {
                    fileSize = 0;
                }

                inputStream.appendStream(reply);
                reply = null;
            } else if (response.equals("connect")) {
                sessionToken = results.nextToken();
                userId = results.nextToken();
                userKey = results.nextToken();

                if ((MailFrame.proxyUserId.length() > 0) && (!(userId.equals(MailFrame.proxyUserId))))
                    checkUserMatch = true;
                if (MailFrame.proxyUserId.length() == 0)
                    MailFrame.proxyUserId = userId;
                if (MailFrame.proxyUserKey.length() == 0)
                    MailFrame.proxyUserKey = userKey;
                reply.close();
                reply = null;
            } else if (response.equals("closed")) {
                closed = true;
                reply.close();
                reply = null;
                throw new IOException("ER: Connection to " + host + " port " + port + " closed.");
            } else if (!result.startsWith("ERROR:") && !result.startsWith("AUTHFAIL:")) {
                // A reply starting with "<", or any reply served as text/html, is treated as a
                // login page and becomes an AUTHFAIL. Any other unexpected reply is a protocol
                // error.
                if (!result.startsWith("<") && !connection.getContentType().toLowerCase().equals("text/html")) {
                    // if we got feedback but not from an expected IMAP
                    // server
                    throw new IOException("ER: Invalid command from proxy:" + result);
                }

                // OK, we are getting html back! This looks like a stinking
                // invalid password page, that is HTML and not text like we
                // expect.
                closed = true;
                reply.close();
                reply = null;
                throw new IOException("ER: AUTHFAIL: Server error: " + result);
            } else {
                // error message
                closed = true;
                // ERROR: and AUTHFAIL: lines from the proxy are passed on whole after the "ER: "
                // prefix is removed.
                reply.close();
                reply = null;
                throw new IOException("ER: " + result);
            }
        } catch (MalformedURLException mex) {
            throw new IOException("ER: Unable to communicate with proxy: malformed URL: " + mex);
        } catch (ForbiddenTargetException ftex) {
            throw new IOException("ER: User did not grant permission to communicate with proxy.");
        } catch (NoSuchElementException nex) {
            if (reply != null)
                reply.close();
            throw new IOException("ER: Proxy data error:" + result + ":" + nex.getMessage());
        } catch (IOException ie) {
            // Under Windows with the Microsoft VM a failed authentication
            // may only show up as a plain IOException.
            String message;
            message = String.valueOf(ie.getMessage());
            if (HttpProxySocket.debugLevel > 0) {
                System.out.println("proxyExchange IOE:" + message);
                ie.printStackTrace();
            }
            // With that vendor and OS, any IOException not built here (no "ER: " prefix) is
            // reported as an authentication failure and closes the socket.
            if (!message.startsWith("ER: ") && System.getProperty("java.vendor").toUpperCase().startsWith("MICROSOFT")
                    && System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
                closed = true;
                if (reply != null) {
                    reply.close();
                    reply = null;
                }
                throw new IOException("AUTHFAIL: Cannot make connection to web server.");
            } else if ((message.indexOf("302") != -1) || (message.indexOf("redirect") != -1)) {
                throw new IOException("AUTHFAIL: Server error: " + message);
            } else if (message.startsWith("ER: ")) {
                throw new IOException(message.substring(4));
            } else {
                // not an AUTHFAIL, rethrow as is
                throw ie;
            }
        }

        // This check runs after the main reply was handled, so data may already be queued in
        // inputStream when the user id is rejected.
        if (checkUserMatch) {
            try {
                if (requestPrivileges) {
                    try {
                        PolicyEngine.assertPermission(PermissionID.NETIO);
                    } catch (LinkageError ex) {
                        // no such method, ignore
                    } catch (SecurityException ex) {
                        throw new IOException("ER: User did not grant permission to communicate with proxy.");
                    } catch (Exception ex) {
                        // no such method, ignore
                    }
                    PrivilegeManager.enablePrivilege("UniversalConnect");
                }
                URL url = new URL(baseUrl, proxyPath);

                URLConnection connection1 = url.openConnection();
                connection1.setDoOutput(true);
                connection1.setDoInput(true);
                connection1.setAllowUserInteraction(false);
                connection1.setUseCaches(false);

                request = new DataOutputStream(connection1.getOutputStream());
                StringBuffer out1 = new StringBuffer(sessionToken);

                // The line sent is "token userid key". The reply must be "y" followed by the
                // accepted id: "yabc" stores "abc", and any other reply is reported as "SE:
                // Usernames do not match...".
                out1.append(" userid ").append(MailFrame.proxyUserKey).append("\n");

                request.writeBytes(out1.toString());
                outputStream.flushTo(request);
                request.close();
                request = null;

                try {
                    reply = new DataInputStream(connection1.getInputStream());
                } catch (IOException ioe) {
                    closed = true;
                    reply = null;
                    throw new IOException("ER: Web server CGI error: " + ioe.getMessage());
                }

                result = reply.readLine();
                reply.close();

                if (result != null && result.startsWith("y")) {
                    MailFrame.proxyUserId = result.substring(1);
                } else {
                    throw new IOException("ER: SE: Usernames do not match. " + "Application must be restarted after Desktop logout. Please exit and restart application.");
                }
            } catch (MalformedURLException mex) {
                throw new IOException("ER: Unable to communicate with proxy: malformed URL: " + mex);
            } catch (ForbiddenTargetException ftex) {
                throw new IOException("ER: User did not grant permission to communicate with proxy.");
            } catch (NoSuchElementException nex) {
                throw new IOException("ER: Proxy data error:" + result + ":" + nex.getMessage());
            } catch (IOException ie) {
                String message;
                message = String.valueOf(ie.getMessage());
                if (HttpProxySocket.debugLevel > 0) {
                    System.out.println("proxyExchange IOE:" + message);
                    ie.printStackTrace();
                }
                // Same mapping as the first block, without the vendor and OS test.
                if ((message.indexOf("302") != -1) || (message.indexOf("redirect") != -1)) {
                    throw new IOException("AUTHFAIL: Server error: " + message);
                } else if (message.startsWith("ER: ")) {
                    throw new IOException(message.substring(4));
                } else {
                    // not an AUTHFAIL, rethrow as is
                    throw ie;
                }
            }
        }
    }

    public HttpProxySocket(URL baseUrlP, String hostp, int portp, String proxyPathp, boolean requestPrivilegesP) throws UnknownHostException, IOException {
        // Always requests a stream connection.
        this(baseUrlP, hostp, portp, proxyPathp, true, requestPrivilegesP);
    }

    public HttpProxySocket(URL baseUrlP, String hostp, int portp, String proxyPathP, boolean streamP, boolean requestPrivilegesP)
            throws UnknownHostException, IOException {
        host = "";
        proxyPath = proxyPathP;
        inputStream = new ChunkedInputStream(this);
        outputStream = new SynchronizedByteBuffer(this);
        baseUrl = baseUrlP;
        requestPrivileges = requestPrivilegesP;
        if (!streamP)
            throw new IOException("datagram ProxySocket not supported");
        else
            connectHost(hostp, portp);
    }

    private void connectAddress(InetAddress addr, int portp) throws IOException {
        // Only the first four address bytes are sent, as dotted decimal. The & 0xff turns signed
        // bytes into 0–255, so byte -64 becomes 192.
        byte values[] = addr.getAddress();
        sessionToken = Long.toString(new Date().getTime() / 1000 + System.currentTimeMillis());
        exchange("connectip " + (values[0] & 0xff) + "." + (values[1] & 0xff) + "." + (values[2] & 0xff) + "."
                + (values[3] & 0xff) + " " + portp);
        port = portp;
        // Like connectHost, this stores the values only after the exchange succeeds.
        address = addr;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public HttpProxySocket(URL baseUrlp, InetAddress addr, int port, String path, boolean requestPrivilegesP) throws IOException {
        // Always requests a stream connection.
        this(baseUrlp, addr, port, path, true, requestPrivilegesP);
    }
}
