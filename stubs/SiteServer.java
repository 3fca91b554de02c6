// Stand-in for the NetMail web site the applet was loaded from (its codebase) and the CGIs on it, which the
// product's server side provided and can't be had: the IMAP/SMTP tunnel (proxyCGI), viewing and fetching
// attachments (viewattachCGI), adding file attachments (addfileCGI), a server address book (addressBookN),
// the stored preferences with the licence check (prefsCGI, always refused here) and the help page (helplink).
// It does the real work on real data, on the JDK's com.sun.net.httpserver, for this machine only.
// Usage: java SiteServer <port> [dir]     (dir holds addressbook.txt, default stubs/site)
// Paths, relative to the codebase http://127.0.0.1:<port>/ (applet parameters in brackets):
//   proxy.cgi [proxy=yes proxyCGI=proxy.cgi]   viewattach.cgi [viewattachCGI=viewattach.cgi]
//   addfile.cgi [addfileCGI, the default]      addressbook.cgi [addressBook1=addressbook.cgi?,Site]
//   prefs.cgi [prefsCGI=prefs.cgi]             /NetMail/help.html [helplink, the default]
// Temp files (complete MIME body parts ending in CRLF) live in a fresh temp folder for the server's lifetime.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
public class SiteServer {
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final long POLL_MILLIS = 20000;          // how long a proxy "data" request waits for the remote side,
    static final long SENT_MILLIS = 500;            // and one that carries bytes (it may expect no answer, as in DATA)
    static final long UPLOAD_MILLIS = 15 * 60000;   // how long "addfile3" waits for the upload form
    HttpServer server;
    ExecutorService pool = Executors.newCachedThreadPool();   // long polls must not hold up other requests
    File dir;
    File temp;
    Map<String, Tunnel> tunnels = new HashMap<>();
    Map<String, String> uploads = new HashMap<>();  // upload temp name -> addfile3 answer
    int counter = 100;
    String userId = System.getProperty("user.name");
    String userKey = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);

    public static void main(String[] args) throws IOException {
        SiteServer site = new SiteServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/site"));
        Runtime.getRuntime().addShutdownHook(new Thread(site::stop));
        System.out.println("NetMail site stand-in on http://127.0.0.1:" + site.getPort() + "/, temp files in " + site.temp);
    }

    SiteServer(int port, File dir) throws IOException {
        this.dir = dir;
        temp = Files.createTempDirectory("netmail-site").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/proxy.cgi", this::proxy);
        server.createContext("/viewattach.cgi", this::viewattach);
        server.createContext("/addfile.cgi", this::addfile);
        server.createContext("/addressbook.cgi", this::addressbook);
        server.createContext("/prefs.cgi", this::prefs);
        server.createContext("/NetMail/help.html", this::help);
        server.start();
    }

    int getPort() { return server.getAddress().getPort(); }

    /** Stops serving and deletes the temp files. */
    void stop() {
        server.stop(0);
        pool.shutdownNow();
        for (File file : temp.listFiles())
            file.delete();
        temp.delete();
    }

    // ---- proxyCGI: one TCP connection tunnelled over repeated POSTs (client: HttpProxySocket) ----

    void proxy(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        int nl = indexOf(body, "\n".getBytes(LATIN1), 0);
        String[] words = new String(body, 0, nl < 0 ? body.length : nl, LATIN1).trim().split(" ");
        byte[] rest = nl < 0 ? new byte[0] : Arrays.copyOfRange(body, nl + 1, body.length);
        String command = words.length > 1 ? words[1] : "";
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        String answer;
        Tunnel tunnel;
        synchronized (tunnels) {
            tunnel = tunnels.get(words[0]);
        }
        try {
            if (command.equals("connecthost") || command.equals("connectip")) {
                if (!isLocal(words[2]))
                    answer = "ERROR: the proxy connects only to this machine, not to " + words[2];
                else {
                    tunnel = new Tunnel(new Socket(words[2], Integer.parseInt(words[3])));
                    synchronized (tunnels) {
                        String token = Integer.toString(++counter);
                        tunnels.put(token, tunnel);
                        answer = "connect " + token + " " + userId + " " + userKey;
                    }
                }
            } else if (command.equals("userid"))
                answer = words.length > 2 && words[2].equals(userKey) ? "y" + userId : "n";
            else if (tunnel == null)
                answer = "ERROR: no proxy connection " + words[0];
            else if (command.equals("data")) {
                tunnel.send(rest, false);
                byte[] received = tunnel.take(rest.length > 0 ? SENT_MILLIS : POLL_MILLIS);
                if (received == null) {
                    answer = "closed";
                    close(words[0], tunnel);
                } else {
                    answer = "data " + userId;
                    reply.write(received);
                }
            } else if (command.equals("file")) {
                File file = tempFile(words[2]);
                if (file == null || !file.isFile())
                    answer = "ERROR: no temp file " + words[2];
                else {
                    byte[] data = Files.readAllBytes(file.toPath());
                    tunnel.send(rest, false);
                    tunnel.send(data, words.length > 3 && words[3].equals("nodot"));
                    answer = "file " + data.length;
                    byte[] received = tunnel.take(0);
                    if (received != null)
                        reply.write(received);
                }
            } else if (command.equals("close")) {
                tunnel.send(rest, false);
                close(words[0], tunnel);
                answer = "closed";
            } else
                answer = "ERROR: unknown proxy command " + command;
        } catch (IOException | RuntimeException e) {
            answer = "ERROR: " + e.getMessage();
        }
        if (answer.startsWith("ERROR:") && tunnel != null)   // the client takes ERROR for the end of the connection
            close(words[0], tunnel);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((answer + "\n").getBytes(LATIN1));
        reply.writeTo(out);
        reply(ex, "text/plain", out.toByteArray());
    }

    void close(String token, Tunnel tunnel) {
        synchronized (tunnels) {
            tunnels.remove(token);
        }
        try {
            tunnel.socket.close();
        } catch (IOException e) {
        }
    }

    static boolean isLocal(String host) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
    }

    /** A tunnelled connection; its thread collects what the remote side sends until the next request takes it. */
    static class Tunnel extends Thread {
        Socket socket;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        boolean ended;

        Tunnel(Socket socket) {
            this.socket = socket;
            setDaemon(true);
            start();
        }

        public void run() {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = socket.getInputStream();
                for (int n; (n = in.read(buffer)) > 0; )
                    synchronized (this) {
                        received.write(buffer, 0, n);
                        notifyAll();
                    }
            } catch (IOException e) {
            }
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }

        /** Writes to the remote side; with dotStuff (proxy "file ... nodot", SMTP DATA) lines starting with '.' get another. */
        void send(byte[] data, boolean dotStuff) throws IOException {
            OutputStream out = socket.getOutputStream();
            if (!dotStuff)
                out.write(data);
            else
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == '.' && (i == 0 || data[i - 1] == '\n'))
                        out.write('.');
                    out.write(data[i]);
                }
            out.flush();
        }

        /** Waits up to millis for received bytes and takes them; null once the remote side closed and all was taken. */
        synchronized byte[] take(long millis) {
            long end = System.currentTimeMillis() + millis;
            try {
                for (long left = millis; received.size() == 0 && !ended && left > 0; left = end - System.currentTimeMillis())
                    wait(left);
            } catch (InterruptedException e) {
            }
            if (received.size() == 0 && ended)
                return null;
            byte[] data = received.toByteArray();
            received.reset();
            return data;
        }
    }

    // ---- viewattachCGI: srcfile= serves a stored part decoded; fetch=1 (POST) fetches a part from IMAP ----

    void viewattach(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        query.putAll(form(new String(ex.getRequestBody().readAllBytes(), LATIN1)));
        if (query.containsKey("fetch")) {
            reply(ex, "text/plain", (fetch(query) + "\n").getBytes(LATIN1));
            return;
        }
        File file = tempFile(query.get("srcfile"));
        if (file == null || !file.isFile()) {
            byte[] text = ("No such attachment file: " + query.get("srcfile") + "\n").getBytes(LATIN1);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(404, text.length);
            ex.getResponseBody().write(text);
            ex.close();
            return;
        }
        byte[] part = Files.readAllBytes(file.toPath());
        if (query.containsKey("uu9p8o7n6y"))    // a one-shot file from fetch
            file.delete();
        int start = indexOf(part, "\r\n\r\n".getBytes(LATIN1), 0);
        String head = new String(part, 0, Math.max(start, 0), LATIN1).replaceAll("\r\n[ \t]+", " ");
        byte[] data = Arrays.copyOfRange(part, start < 0 ? 0 : start + 4, part.length - 2);   // without the closing CRLF
        String type = header(head, "Content-Type").split(";")[0].trim();
        String encoding = header(head, "Content-Transfer-Encoding").trim();
        if (encoding.equalsIgnoreCase("base64"))
            data = Base64.getMimeDecoder().decode(data);
        else if (encoding.equalsIgnoreCase("quoted-printable"))
            data = unquote(data);
        if (query.containsKey("99parw")) {   // the text as wrapped HTML (Print/Save with Wrap Body)
            String text = new String(data, LATIN1).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            data = ("<HTML><BODY><PRE STYLE=\"white-space: pre-wrap\">" + text + "</PRE></BODY></HTML>\n").getBytes(LATIN1);
            type = "text/html";
        }
        reply(ex, type.length() > 0 ? type : "application/octet-stream", data);
    }

    /** The fetch request of AttachmentFetcher.fetchAttachment: answers a temp file name or "ERROR: ...". */
    String fetch(Map<String, String> query) {
        try {
            String server = query.getOrDefault("server", "");
            int port = 143;
            if (server.indexOf(':') > 0) {
                port = Integer.parseInt(server.substring(server.indexOf(':') + 1));
                server = server.substring(0, server.indexOf(':'));
            }
            if (server.length() == 0)
                server = "127.0.0.1";
            if (!isLocal(server))
                return "ERROR: this site fetches only from the IMAP server on this machine, not from " + server;
            String part = query.getOrDefault("part", "");
            String section = part.equals("0") ? (query.getOrDefault("rev1", "1").equals("1") ? "" : "0") : part;
            byte[] body = imapFetch(server, port, query.get("user"), query.get("password"), query.get("folder"),
                    Integer.parseInt(query.get("uid")), section);
            String type = query.getOrDefault("type", "application/octet-stream").toLowerCase();
            String encoding = query.getOrDefault("encoding", "");
            String fileName = query.getOrDefault("filename", "").replace('"', '\'');
            String headerText = query.getOrDefault("header", "");
            if (headerText.length() > 0) {   // Print/Save: the header text above the decoded text
                if (encoding.equalsIgnoreCase("base64"))
                    body = Base64.getMimeDecoder().decode(body);
                else if (encoding.equalsIgnoreCase("quoted-printable"))
                    body = unquote(body);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                text.write(headerText.getBytes(LATIN1));
                text.write(body);
                body = text.toByteArray();
                encoding = "8bit";
            }
            StringBuilder head = new StringBuilder("Content-Type: " + type);
            if (fileName.length() > 0)
                head.append("; name=\"").append(fileName).append("\"");
            head.append("\r\n");
            if (encoding.length() > 0)
                head.append("Content-Transfer-Encoding: ").append(encoding).append("\r\n");
            if (fileName.length() > 0)
                head.append("Content-Disposition: attachment; filename=\"").append(fileName).append("\"\r\n");
            String name;
            synchronized (tunnels) {
                name = "f" + ++counter;
            }
            store(name, head.toString(), body);
            return name;
        } catch (IOException | RuntimeException e) {
            return "ERROR: " + e.getMessage();
        }
    }

    /** Logs in to IMAP, fetches BODY.PEEK[section] of the message with that UID and logs out. */
    static byte[] imapFetch(String host, int port, String user, String password, String folder, int uid,
                            String section) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            readLine(in);
            imap(in, out, "a1 LOGIN " + quote(user) + " " + quote(password));
            imap(in, out, "a2 EXAMINE " + quote(folder));
            byte[] body = imap(in, out, "a3 UID FETCH " + uid + " BODY.PEEK[" + section + "]");
            imap(in, out, "a4 LOGOUT");
            if (body == null)
                throw new IOException("no part " + section + " in message UID " + uid + " of " + folder);
            return body;
        }
    }

    /** Sends one IMAP command and reads up to its tagged reply, which must be OK; returns the first literal received. */
    static byte[] imap(InputStream in, OutputStream out, String command) throws IOException {
        out.write((command + "\r\n").getBytes(LATIN1));
        out.flush();
        String tag = command.substring(0, command.indexOf(' ') + 1);
        byte[] literal = null;
        for (String line; (line = readLine(in)) != null; ) {
            if (line.endsWith("}") && line.lastIndexOf('{') >= 0) {
                byte[] data = in.readNBytes(Integer.parseInt(line.substring(line.lastIndexOf('{') + 1, line.length() - 1)));
                if (literal == null)
                    literal = data;
            } else if (line.startsWith(tag)) {
                if (!line.startsWith(tag + "OK"))
                    throw new IOException("IMAP " + line.substring(tag.length()));
                return literal;
            }
        }
        throw new IOException("IMAP server closed the connection");
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                return line.size() > 0 ? line.toString(LATIN1) : null;
            if (c != '\r')
                line.write(c);
        }
        return line.toString(LATIN1);
    }

    static String quote(String s) {
        return "\"" + (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- addfileCGI: addfile1 form, the multipart upload, addfile3 wait, addfile4 delete ----

    void addfile(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            upload(ex);
            return;
        }
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String answer;
        String type = "text/plain";
        if (query.containsKey("addfile1")) {
            type = "text/html";
            answer = "<HTML><HEAD><TITLE>Attach File</TITLE></HEAD><BODY>\n"
                    + "<FORM ENCTYPE=\"multipart/form-data\" METHOD=POST ACTION=\"" + ex.getRequestURI().getPath() + "\">\n"
                    + "Choose the file to attach:<BR><INPUT TYPE=FILE NAME=FileObject SIZE=40>\n"
                    + "<P><INPUT TYPE=SUBMIT NAME=Ok VALUE=OK> <INPUT TYPE=SUBMIT NAME=Cancel VALUE=Cancel>\n"
                    + "<INPUT TYPE=HIDDEN NAME=tempfilename VALUE=\"" + query.get("addfile1").replaceAll("[^\\w.-]", "")
                    + "\"></FORM></BODY></HTML>\n";
        } else if (query.containsKey("addfile3")) {
            String name = query.get("addfile3");
            long end = System.currentTimeMillis() + UPLOAD_MILLIS;
            synchronized (uploads) {
                try {
                    for (long left = UPLOAD_MILLIS; !uploads.containsKey(name) && left > 0; left = end - System.currentTimeMillis())
                        uploads.wait(left);
                } catch (InterruptedException e) {
                }
                answer = uploads.getOrDefault(name, "cancel No file was uploaded.");
            }
        } else if (query.containsKey("addfile4")) {
            File file = tempFile(query.get("addfile4"));
            if (file == null)
                answer = "ERROR: bad temp file name " + query.get("addfile4");
            else {
                file.delete();
                synchronized (uploads) {
                    uploads.remove(query.get("addfile4"));
                }
                answer = "ok";
            }
        } else
            answer = "ERROR: no addfile1, addfile3 or addfile4 request";
        reply(ex, type, (answer + "\n").getBytes(LATIN1));
    }

    /** The form's multipart POST; the delimiter is the body's first line (the applet's own upload sends no boundary header). */
    void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int first = indexOf(all, "\r\n".getBytes(LATIN1), 2);
        byte[] delimiter = Arrays.copyOfRange(all, 0, Math.max(first, 0));
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "";
        String type = "";
        for (int at = 0, next; first > 2 && (next = indexOf(all, delimiter, at + delimiter.length)) >= 0; at = next) {
            int start = at + delimiter.length;
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(LATIN1), start);
            if (headEnd < 0 || headEnd > next)
                break;
            String head = new String(all, start, headEnd - start, LATIN1);
            byte[] value = Arrays.copyOfRange(all, headEnd + 4, next);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher given = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find())
                continue;
            if (name.group(1).equals("FileObject")) {
                file = value;
                fileName = given.find() ? given.group(1).replaceAll(".*[/\\\\]", "") : "";
                type = header(head, "Content-Type").split(";")[0].trim().toLowerCase();
            } else
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8).trim());
        }
        String tempName = fields.getOrDefault("tempfilename", "");
        String answer;
        if (tempFile(tempName) == null)
            answer = null;
        else if (fields.containsKey("Cancel"))
            answer = "cancel";
        else if (file == null || fileName.length() == 0)
            answer = "cancel No file was chosen.";
        else {
            if (type.indexOf('/') <= 0)
                type = "application/octet-stream";
            String quoted = fileName.replace('"', '\'');
            store(tempName, "Content-Type: " + type + "; name=\"" + quoted + "\"\r\n"
                    + "Content-Transfer-Encoding: base64\r\n"
                    + "Content-Disposition: attachment; filename=\"" + quoted + "\"\r\n",
                    Base64.getMimeEncoder().encode(file));
            answer = type + "/BASE64/" + file.length + "/" + fileName;
        }
        if (answer != null)
            synchronized (uploads) {
                uploads.put(tempName, answer);
                uploads.notifyAll();
            }
        String page = answer == null ? "<HTML><BODY>ERROR: bad or missing tempfilename</BODY></HTML>\n"
                : "<HTML><HEAD><SCRIPT LANGUAGE=\"Javascript\">window.close();</SCRIPT></HEAD></HTML>\n";
        reply(ex, "text/html", page.getBytes(LATIN1));
    }

    // ---- addressBookN: search=<text>&count=<max>&how=<mode> over addressbook.txt, as an IMAP address list ----

    void addressbook(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String answer;
        try {
            String search = query.getOrDefault("search", "").trim().toLowerCase();
            int count = Integer.parseInt(query.getOrDefault("count", ""));
            String how = query.getOrDefault("how", "containing");
            if (!Arrays.asList("containing", "equal-to", "beginning-with", "ending-with", "sounding-like").contains(how))
                throw new IllegalArgumentException("unknown match mode " + how);
            if (search.length() == 0)
                throw new IllegalArgumentException("no search string");
            StringBuilder list = new StringBuilder("(");
            int found = 0;
            for (String line : Files.readAllLines(new File(dir, "addressbook.txt").toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                int lt = line.lastIndexOf('<');
                int at = line.lastIndexOf('@');
                if (line.length() == 0 || line.startsWith("#") || lt < 0 || at < lt || found >= count)
                    continue;
                String name = line.substring(0, lt).trim().replaceAll("^\"|\"$", "");
                String address = line.substring(lt + 1, line.indexOf('>', at) > 0 ? line.indexOf('>', at) : line.length());
                List<String> fields = new ArrayList<>(Arrays.asList(name.toLowerCase().split("[\\s,]+")));
                fields.add(name.toLowerCase());
                fields.add(address.toLowerCase());
                fields.add(address.substring(0, address.indexOf('@')).toLowerCase());
                boolean match = false;
                for (String field : fields)
                    match |= how.equals("containing") ? field.contains(search)
                            : how.equals("equal-to") ? field.equals(search)
                            : how.equals("beginning-with") ? field.startsWith(search)
                            : how.equals("ending-with") ? field.endsWith(search)
                            : field.length() > 0 && soundex(field).equals(soundex(search));
                if (match) {
                    found++;
                    list.append("(").append(name.length() > 0 ? quote(name) : "NIL").append(" NIL ")
                            .append(quote(address.substring(0, address.indexOf('@')))).append(" ")
                            .append(quote(address.substring(address.indexOf('@') + 1))).append(")");
                }
            }
            answer = list.append(")").toString();
        } catch (IOException e) {
            answer = "ERROR: cannot read the address book: " + e.getMessage();
        } catch (RuntimeException e) {
            answer = "ERROR: " + e.getMessage();
        }
        reply(ex, "text/plain", (answer + "\n").getBytes(LATIN1));
    }

    /** American Soundex: first letter and three digits. */
    static String soundex(String word) {
        String codes = "01230120022455012623010202";
        StringBuilder code = new StringBuilder();
        char last = 0;
        for (char c : word.toUpperCase().toCharArray()) {
            if (c < 'A' || c > 'Z')
                continue;
            char digit = codes.charAt(c - 'A');
            if (code.length() == 0)
                code.append(c);
            else if (digit != '0' && digit != last)
                code.append(digit);
            if (c != 'H' && c != 'W')
                last = digit;
        }
        return code.length() == 0 ? "" : (code + "000").substring(0, 4);
    }

    // ---- prefsCGI: where the product checked its licence; there is none to check here ----

    void prefs(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        // Every request, load or store, gets the same LICENSE line whatever its body holds.
        // Preferences.load therefore returns 2 and leaves loaded false, and Preferences.store
        // returns false and keeps its pending values.
        reply(ex, "text/plain", "LICENSE no NetMail licence server on this site; stored preferences are off\n".getBytes(LATIN1));
    }

    // ---- helplink: the help page shipped with the main code ----

    void help(HttpExchange ex) throws IOException {
        InputStream in = SiteServer.class.getResourceAsStream("/NetMail/help.html");
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        reply(ex, "text/html", in.readAllBytes());
        in.close();
    }

    // ---- helpers ----

    /** The temp file for a name from a request, or null if the name is not a plain file name. */
    File tempFile(String name) {
        return name != null && name.matches("\\w[\\w.-]*") ? new File(temp, name) : null;
    }

    /** Stores a complete MIME body part: headers, blank line, body, CRLF. */
    void store(String name, String headers, byte[] body) throws IOException {
        try (OutputStream out = new FileOutputStream(tempFile(name))) {
            out.write((headers + "\r\n").getBytes(LATIN1));
            out.write(body);
            out.write("\r\n".getBytes(LATIN1));
        }
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                if (pair.length() == 0)
                    continue;
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return values;
    }

    static String header(String head, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":(.*)$").matcher(head);
        return m.find() ? m.group(1).trim() : "";
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Decodes quoted-printable. */
    static byte[] unquote(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != '=')
                out.write(data[i]);
            else if (i + 1 < data.length && data[i + 1] == '\n')
                i += 1;
            else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n')
                i += 2;
            else if (i + 2 < data.length && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0) {
                out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
                i += 2;
            } else
                out.write('=');
        }
        return out.toByteArray();
    }
}
