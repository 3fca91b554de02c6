/*
 * Keeps user preference values in three layers, pending edits over login values over server
 * values, with the static defaults as the last fallback, plus the alias table. setValue only
 * writes the pending layer, and setLogin only writes the local layer. load() replaces the server
 * layer and the aliases from the preferences CGI. A successful store() sends the server and
 * pending values and then moves the pending ones down into the server layer. writeTo and readFrom
 * write and read the four tables in one fixed order.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * User preferences and aliases.
 *
 * Remote preferences (applet parameter prefsCGI, relative to the codebase):
 * load() and store() POST a text/plain UTF-8 body to <codebase>/<prefsCGI>,
 * one "name=value" line each, name and value URL-encoded (UTF-8):
 *     action=load            or  action=store
 *     user=<imapusername>
 *     server=<imapinboxserver>
 *     pref.<key>=<value>         store only: every value except imappassword
 *     alias.<name>=<addresses>   store only: every alias (replaces the stored set)
 * No password is ever sent. The reply starts with one status line:
 *     OK                         load 0 / store done; after it (load) come
 *                                pref.<key>=<value> and alias.<name>=<addresses> lines
 *     NOPREFS                    load 1: nothing stored for this user and server
 *     LICENSE <message>          load 2: "License ERROR: <message>"
 *     AUTH <message>             load 3: web login needed (authURL page)
 *     ERROR <message>            load 4 / store failed; so is any other reply or I/O error
 * A pref.noprefs=<comma list> value hides those items in the preferences dialog.
 * Without prefsCGI the values live in memory and in the cache file.
 */
class Preferences implements StreamSerializable {
    static String cgiPath;              // applet parameter prefsCGI
    /**
     * These are the last fallback of getString, and getInt parses the default again when the
     * stored text is not a number.
     */
    static Hashtable defaults = new Hashtable();
    static {
        defaults.put("indentprefix", "> ");
        defaults.put("replyfields", "authorbody");
        defaults.put("logmessages", "true");
        defaults.put("record", "Sent");
        defaults.put("inactivityinterval", "5");
        defaults.put("initialheaders", "50");
        defaults.put("autoload", "None");
        defaults.put("fixedfont", "Courier-plain-12");
        defaults.put("textcolor", "Black");
        defaults.put("backgroundcolor", "White");
        defaults.put("sortkey", "0");
        defaults.put("viewkey", "0");
    }

    NetMail applet;
    SerializableHashtable serverValues = new SerializableHashtable();   // source 1
    SerializableHashtable localValues = new SerializableHashtable();    // source 2 (login)
    SerializableHashtable pendingValues = new SerializableHashtable();  // source 3 (not stored yet)
    SerializableHashtable aliases = new SerializableHashtable();
    /**
     * Holds the text after the status word of the last load or store reply, or the exception text
     * of a failed request.
     */
    String error = "";
    /**
     * Set only when load returns 0 or 1, so a licence, auth or error reply leaves it false.
     */
    boolean loaded;

    Preferences(NetMail applet) {
        this.applet = applet;
    }

    /**
     * Gives the layer getString takes its value from, in the same order; 0 means only a default or
     * nothing is there.
     */
    int getSource(String key) {
        return pendingValues.containsKey(key) ? 3 : localValues.containsKey(key) ? 2
            : serverValues.containsKey(key) ? 1 : 0;
    }

    /**
     * For example, "record" with no stored value falls through to the default "Sent", while a key
     * with no default gives "".
     */
    String getString(String key) {
        Object value = pendingValues.get(key);
        if (value == null)
            value = localValues.get(key);
        if (value == null)
            value = serverValues.get(key);
        if (value == null)
            value = defaults.get(key);
        return value == null ? "" : (String) value;
    }

    /**
     * Parsing " 12 " gives 12, and "abc" for initialheaders falls back to the default 50. A key
     * without a default makes parseInt get null, which throws NumberFormatException, so the result
     * is 0.
     */
    int getInt(String key) {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            try {
                return Integer.parseInt((String) defaults.get(key));
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    boolean getBoolean(String key) {
        // Only "true" in any case counts; "yes" or "1" give false.
        return getString(key).equalsIgnoreCase("true");
    }

    boolean isTrue(String key) {
        return getBoolean(key);
    }

    void setValue(String key, String value) {
        // getString already prefers the pending value. The local copy is dropped because store()
        // later moves the value into serverValues, and a leftover local value would then hide it.
        localValues.remove(key);
        pendingValues.put(key, value);
    }

    void setValue(String key, boolean value) {
        setValue(key, value ? "true" : "false");
    }

    void put(String key, String value) {
        setValue(key, value);
    }

    /**
     * The login goes into the local layer, which outranks the server layer. It also removes any
     * unstored pending edit of the same key, so the new login is what getString returns.
     */
    void setLogin(String server, String user, String password) {
        String[] keys = { "imapinboxserver", "imapusername", "imappassword" };
        String[] values = { server, user, password };
        for (int i = 0; i < keys.length; i++) {
            pendingValues.remove(keys[i]);
            localValues.put(keys[i], values[i]);
        }
    }

    boolean isNoPref(String key) {
        // Wrapping both sides in commas matches whole items only: noprefs "sortkey,viewkey"
        // becomes ",sortkey,viewkey,", which contains ",viewkey," but not ",key,".
        return ("," + getString("noprefs") + ",").indexOf("," + key + ",") >= 0;
    }

    String getAlias(String name) {
        return (String) aliases.get(name);
    }

    boolean isRemote() {
        return cgiPath != null && cgiPath.length() > 0;
    }

    boolean hasCgi() {
        return isRemote();
    }

    boolean isLoaded() {
        // Without a CGI there is nothing to load, so the values count as loaded at once.
        return loaded || !isRemote();
    }

    int load() {
        try {
            BufferedReader in = post("load");
            String status = in.readLine();
            if (status == null)
                status = "";
            // For example, "LICENSE expired" gives the word LICENSE, the error "expired" and code
            // 2. A bare "OK" leaves error set to "OK".
            int space = status.indexOf(' ');
            String word = space < 0 ? status : status.substring(0, space);
            error = space < 0 ? status : status.substring(space + 1);
            int code = word.equals("OK") ? 0 : word.equals("NOPREFS") ? 1
                : word.equals("LICENSE") ? 2 : word.equals("AUTH") ? 3 : 4;
            if (code == 0) {
                // The new tables are filled apart from the current ones and swapped in after the
                // whole reply is read. An I/O error part way through therefore keeps the old
                // values and aliases.
                SerializableHashtable values = new SerializableHashtable();
                SerializableHashtable names = new SerializableHashtable();
                String line;
                while ((line = in.readLine()) != null) {
                    int eq = line.indexOf('=');
                    // Lines without '=' and names without a pref. or alias. prefix are skipped.
                    if (eq < 0)
                        continue;
                    String name = URLDecoder.decode(line.substring(0, eq), "UTF-8");
                    String value = URLDecoder.decode(line.substring(eq + 1), "UTF-8");
                    if (name.startsWith("pref."))
                        values.put(name.substring(5), value);
                    else if (name.startsWith("alias."))
                        names.put(name.substring(6), value);
                }
                serverValues = values;
                aliases = names;
            }
            in.close();
            if (code <= 1)
                loaded = true;
            return code;
        } catch (IOException e) {
            error = e.toString();
            return 4;
        }
    }

    boolean store() {
        // Without a CGI, store succeeds with nothing sent and the pending values stay where they
        // are.
        if (!isRemote())
            return true;
        try {
            BufferedReader in = post("store");
            String status = in.readLine();
            in.close();
            // Only the exact line "OK" counts; "OK stored" fails and becomes the error text.
            if (status == null || !status.equals("OK")) {
                error = status == null ? "" : status;
                return false;
            }
            // Once the server holds them, the pending values join serverValues, and the password
            // goes to localValues instead. If the store fails, the pending values are kept, so a
            // later store sends them again.
            for (Enumeration e = pendingValues.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                (key.equals("imappassword") ? localValues : serverValues).put(key, pendingValues.get(key));
            }
            pendingValues.clear();
            return true;
        } catch (IOException e) {
            error = e.toString();
            return false;
        }
    }

    private BufferedReader post(String action) throws IOException {
        StringBuffer body = new StringBuffer();
        addLine(body, "action", action);
        addLine(body, "user", getString("imapusername"));
        addLine(body, "server", getString("imapinboxserver"));
        if (action.equals("store")) {
            // The clone keeps serverValues unchanged, and putAll lets a pending value replace the
            // server value of the same key. Login values in localValues go out only as the user
            // and server lines.
            Hashtable values = (Hashtable) serverValues.clone();
            values.putAll(pendingValues);
            values.remove("imappassword");
            for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                addLine(body, "pref." + key, (String) values.get(key));
            }
            for (Enumeration e = aliases.keys(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                addLine(body, "alias." + name, (String) aliases.get(name));
            }
        }
        // cgiPath is resolved against the applet code base, so a plain name such as prefs.cgi
        // lands beside the applet.
        URLConnection connection = new URL(applet.getCodeBase(), cgiPath).openConnection();
        connection.setDoOutput(true);
        // Caching is turned off so each load or store reaches the CGI.
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
    }

    private static void addLine(StringBuffer body, String name, String value) throws IOException {
        // URLEncoder encodes '=' and line breaks, so each pair stays on one line and splits at its
        // first '='. Spaces become '+', which URLDecoder turns back into spaces in load.
        body.append(URLEncoder.encode(name, "UTF-8")).append('=')
            .append(URLEncoder.encode(value, "UTF-8")).append('\n');
    }

    public void writeTo(DataOutputStream out) throws IOException {
        serverValues.writeTo(out);
        localValues.writeTo(out);
        pendingValues.writeTo(out);
        aliases.writeTo(out);
    }

    public void readFrom(DataInputStream in, Object owner) throws IOException {
        // The tables are read in the order writeTo wrote them; changing one method without the
        // other mixes up the layers.
        serverValues = new SerializableHashtable(in, owner);
        localValues = new SerializableHashtable(in, owner);
        pendingValues = new SerializableHashtable(in, owner);
        aliases = new SerializableHashtable(in, owner);
    }
}
