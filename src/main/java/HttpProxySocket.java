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
    String sessionToken = "0";
    static int debugLevel;
    int sequenceNumber;

    boolean closed = false;
    boolean requestPrivileges;
    int fileSize;

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InetAddress getAddress() {
        return address;
    }

    private void connectHost(String hostP, int portP) throws IOException {
        sessionToken = Long.toString((new Date().getTime()) / 1000 + System.currentTimeMillis());
        exchange("connecthost " + hostP + " " + portP);
        port = portP;
        host = hostP;
    }

    public int getLocalPort() {
        String sid = sessionToken;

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

    public int writeFile(String path, boolean noCache) throws IOException {
        if (outputStream.pendingCount() > 0)
            exchange("data");

        exchange("file " + path + (noCache ? " nodot" : ""));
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
        if (!streamP)
            throw new IOException("datagram ProxySocket not supported");
        else
            connectAddress(addr, portP);
    }

    synchronized boolean isClosed() {
        return closed;
    }

    public void close() throws IOException {
        exchange("close");
    }

    synchronized void exchange(String command) throws IOException {
        DataOutputStream input = null;
        DataInputStream output = null;
        boolean checkUserMatch = false;
        // last line read from the proxy, reported on data errors
        String result = "";
        try {
            String thisPath = proxyPath;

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

            URL url = new URL(baseUrl, thisPath);
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            input = new DataOutputStream(connection.getOutputStream());
            StringBuffer out = new StringBuffer(sessionToken);
            out.append(" ").append(command);
            if (command.equals("data")) {
                if (closed) {
                    Exception errEx = new Exception();

                    errEx.printStackTrace();
                    throw new IOException("ER: Tried read from closed stream. See Java console." + "");
                }

                out.append(" ").append(outputStream.pendingCount()).append(" ").append(sequenceNumber++);
            }
            out.append("\n");
            input.writeBytes(out.toString());
            outputStream.flushTo(input);
            input.close();
            input = null;
            try {
                output = new DataInputStream(connection.getInputStream());
            } catch (IOException ioe) {
                closed = true;
                output = null;
                throw new IOException("ER: Web server CGI error: " + ioe.getMessage());
            }

            result = output.readLine();
            if (result == null)
                result = "";

            StringTokenizer results = new StringTokenizer(result, " ");

            String response = results.nextToken();
            String urls;
            String size;
            if (response.equals("data")) {
                if (!(results.nextToken().equals(MailFrame.proxyUserId)))
                    checkUserMatch = true;
                inputStream.appendStream(output);
                output = null;
            } else if (response.equals("file")) {
                try {
                    fileSize = Integer.parseInt(results.nextToken());
                } catch (java.lang.NumberFormatException ne) {
                    fileSize = 0;
                }

                inputStream.appendStream(output);
                output = null;
            } else if (response.equals("connect")) {
                sessionToken = results.nextToken();
                urls = results.nextToken();
                size = results.nextToken();

                if ((MailFrame.proxyUserId.length() > 0) && (!(urls.equals(MailFrame.proxyUserId))))
                    checkUserMatch = true;
                if (MailFrame.proxyUserId.length() == 0)
                    MailFrame.proxyUserId = urls;
                if (MailFrame.proxyUserKey.length() == 0)
                    MailFrame.proxyUserKey = size;
                output.close();
                output = null;
            } else if (response.equals("closed")) {
                closed = true;
                output.close();
                output = null;
                throw new IOException("ER: Connection to " + host + " port " + port + " closed.");
            } else if (!result.startsWith("ERROR:") && !result.startsWith("AUTHFAIL:")) {
                if (!result.startsWith("<") && !connection.getContentType().toLowerCase().equals("text/html")) {
                    // if we got feedback but not from an expected IMAP
                    // server
                    throw new IOException("ER: Invalid command from proxy:" + result);
                }

                // OK, we are getting html back! This looks like a stinking
                // invalid password page, that is HTML and not text like we
                // expect.
                closed = true;
                output.close();
                output = null;
                throw new IOException("ER: AUTHFAIL: Server error: " + result);
            } else {
                // error message
                closed = true;
                output.close();
                output = null;
                throw new IOException("ER: " + result);
            }
        } catch (MalformedURLException mex) {
            throw new IOException("ER: Unable to communicate with proxy: malformed URL: " + mex);
        } catch (ForbiddenTargetException ftex) {
            throw new IOException("ER: User did not grant permission to communicate with proxy.");
        } catch (NoSuchElementException nex) {
            if (output != null)
                output.close();
            throw new IOException("ER: Proxy data error:" + result + ":" + nex.getMessage());
        } catch (IOException ie) {
            // Under Windows with the Microsoft VM a failed authentication
            // may only show up as a plain IOException.
            String tmpString;
            tmpString = String.valueOf(ie.getMessage());
            if (HttpProxySocket.debugLevel > 0) {
                System.out.println("proxyExchange IOE:" + tmpString);
                ie.printStackTrace();
            }
            if (!tmpString.startsWith("ER: ") && System.getProperty("java.vendor").toUpperCase().startsWith("MICROSOFT")
                    && System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
                closed = true;
                if (output != null) {
                    output.close();
                    output = null;
                }
                throw new IOException("AUTHFAIL: Cannot make connection to web server.");
            } else if ((tmpString.indexOf("302") != -1) || (tmpString.indexOf("redirect") != -1)) {
                throw new IOException("AUTHFAIL: Server error: " + tmpString);
            } else if (tmpString.startsWith("ER: ")) {
                throw new IOException(tmpString.substring(4));
            } else {
                // not an AUTHFAIL, rethrow as is
                throw ie;
            }
        }

        if (checkUserMatch) {
            try {
                String thisPath = proxyPath;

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
                URL url = new URL(baseUrl, thisPath);

                URLConnection connection1 = url.openConnection();
                connection1.setDoOutput(true);
                connection1.setDoInput(true);
                connection1.setAllowUserInteraction(false);
                connection1.setUseCaches(false);

                input = new DataOutputStream(connection1.getOutputStream());
                StringBuffer out1 = new StringBuffer(sessionToken);

                out1.append(" userid ").append(MailFrame.proxyUserKey).append("\n");

                input.writeBytes(out1.toString());
                outputStream.flushTo(input);
                input.close();
                input = null;

                try {
                    output = new DataInputStream(connection1.getInputStream());
                } catch (IOException ioe) {
                    closed = true;
                    output = null;
                    throw new IOException("ER: Web server CGI error: " + ioe.getMessage());
                }

                result = output.readLine();
                output.close();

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
                String tmpString;
                tmpString = String.valueOf(ie.getMessage());
                if (HttpProxySocket.debugLevel > 0) {
                    System.out.println("proxyExchange IOE:" + tmpString);
                    ie.printStackTrace();
                }
                if ((tmpString.indexOf("302") != -1) || (tmpString.indexOf("redirect") != -1)) {
                    throw new IOException("AUTHFAIL: Server error: " + tmpString);
                } else if (tmpString.startsWith("ER: ")) {
                    throw new IOException(tmpString.substring(4));
                } else {
                    // not an AUTHFAIL, rethrow as is
                    throw ie;
                }
            }
        }
    }

    public HttpProxySocket(URL baseUrlP, String hostp, int portp, String proxyPathp, boolean streamP) throws UnknownHostException, IOException {
        this(baseUrlP, hostp, portp, proxyPathp, true, streamP);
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
        byte values[] = addr.getAddress();
        sessionToken = Long.toString(new Date().getTime() / 1000 + System.currentTimeMillis());
        exchange("connectip " + (values[0] & 0xff) + "." + (values[1] & 0xff) + "." + (values[2] & 0xff) + "."
                + (values[3] & 0xff) + " " + portp);
        port = portp;
        address = addr;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public HttpProxySocket(URL baseUrlp, InetAddress addr, int port, String path, boolean streamP) throws IOException {
        this(baseUrlp, addr, port, path, true, streamP);
    }
}
