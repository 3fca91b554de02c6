/*
 * Holds a de-duplicated, size-capped list of MarkupTag addresses for one header type, filled from
 * comma- or semicolon-separated text or from a parenthesized server response, and turned back into
 * text or a binary stream. Text parsing expands aliases from the shared static config recursively,
 * fills a missing host from config and brackets dotted numeric hosts, so config must be set before
 * parseAddresses runs. Both parsers stop storing entries once maxSize is reached and skip any
 * entry that sameAddress matches against one already held.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class AddressHeader implements Cloneable, StreamSerializable {
    int type;
    /**
     * Parsed entries in insertion order; each element is a MarkupTag.
     */
    CacheVector addresses;
    /**
     * Aliases currently being expanded by parseAddresses, used to stop an alias that leads back to
     * itself.
     */
    Vector visited;
    /**
     * Shared by every instance; supplies aliases and the default host.
     */
    static Preferences config;
    /**
     * Cap on entries added by the parsers; 1024 unless a constructor sets it.
     */
    int maxSize;
    
    /**
     * Linear scan that compares with sameAddress rather than equals, so duplicates are judged by
     * the tag's own address comparison.
     */
    public boolean containsAddress(MarkupTag addr) {
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            if (((MarkupTag)e.nextElement()).sameAddress(addr))
                return true;
        }
        return false;
    }
    
    public int count() {
	return addresses.size();
    }

    AddressHeader() {
        addresses = new CacheVector();
        maxSize = 1024;
        visited = new Vector();
    }
    
    AddressHeader(int type) {
        addresses = new CacheVector();
        maxSize = 1024;
        visited = new Vector();
        this.type = type;
    }
    
    AddressHeader(int type, String header) {
        addresses = new CacheVector();
        maxSize = 1024;
        visited = new Vector();
        this.type = type;
    }
    
    AddressHeader(int type, int maxSize) {
        addresses = new CacheVector();
        this.maxSize = 1024;
        visited = new Vector();
        this.type = type;
        this.maxSize = maxSize;
    }
    
    void parseFrom(ResponseParser p) throws IllegalArgumentException {
	parseEntries(p);
    }

    /**
     * Adds to the existing entries rather than replacing them, then starts a fresh visited list.
     */
    public void setAddresses(String list) {
        parseAddresses(list);
        visited = null;
        visited = new Vector();
    }
    
    /**
     * Because tokens split on commas and semicolons, a personal name containing either is cut into
     * separate tokens. Example: for 'Ann <ann@host>', open is 4, atsign is 8 and close is 13,
     * giving mailbox 'ann', host 'host' and personal 'Ann'.
     */
    public void parseAddresses(String list) {
        StringTokenizer st = new StringTokenizer(list, ",;");
        while (st.hasMoreTokens()) {
            String addr = st.nextToken().trim();
            while (addr.startsWith(" ")) {
                addr = addr.substring(1);
            }
            if (addr.length() == 0) {
                continue;
            }
            int open   = addr.lastIndexOf('<');
            int close  = addr.lastIndexOf('>');
            int atsign = addr.lastIndexOf('@');
            String host = "";
            String personal = "";
            String mailbox = "";
            // Angle-bracket form; open - 1 drops the space expected before '<'. If '<' is the
            // first character, the personal substring throws and is caught, so personal stays
            // empty while mailbox and host keep their values.
            if (close > open) {
                // An '@' after the last '<' separates mailbox from host; otherwise the whole
                // bracket content is the mailbox and host stays empty.
                if (open < atsign) {
                    try {
                        mailbox = addr.substring(open + 1, atsign);
                        host = addr.substring(atsign + 1, close);
                        personal = addr.substring(0, open - 1);
                    } catch (StringIndexOutOfBoundsException _ex) {
                    }
                } else {
                    try {
                        mailbox = addr.substring(open + 1, close);
                        personal = addr.substring(0, open - 1);
                    } catch (StringIndexOutOfBoundsException _ex) {
                    }
                }
            }
            else {
                // expand aliases, but not one within its own expansion, to avoid endless recursion
                if (!visited.contains(addr)) {
                    // An alias equal to its own name counts as no alias, and the token is parsed
                    // as a plain address.
                    String alias = config.getAlias(addr);
                    if (alias != null && !addr.equals(alias)) {
                        // The name stays on visited only while its expansion is parsed, so the
                        // same alias can still be expanded again later in the list.
                        visited.addElement(addr);
                        parseAddresses(alias);
                        visited.removeElement(addr);
                        // The recursive call already added the expanded addresses, so this token
                        // adds nothing itself.
                        continue;
                    }
		}
                // atsign > 0 excludes a leading '@'; such a token is kept whole as the mailbox.
                if (atsign > 0) {
                    try {
                        mailbox = addr.substring(0, atsign);
                        host = addr.substring(atsign + 1);
                    } catch (StringIndexOutOfBoundsException _ex) {
                    }
                } else {
                    mailbox = addr;
                }
            }
            // The host is filled only when none was parsed and the token has no '@' or ends with
            // it. defaultdomain is tried first and smtpmailserver is the fallback.
            if (host.length() == 0 && (atsign < 0 || atsign == addr.length() - 1)) {
                host = config.getString("defaultdomain");
                if (host.length() == 0) {
                    host = config.getString("smtpmailserver");
                }
            }
            // a dotted numeric host is written as an address literal in brackets
            if (host.length() > 0 && Character.isDigit(host.charAt(0))) {
                StringTokenizer hostTokens = new StringTokenizer(host, ".");
                int ip = hostTokens.countTokens();
                if (ip == 4) {
                    boolean isip = true;
                    while (hostTokens.hasMoreTokens()) {
                        String octet = hostTokens.nextToken();
                        if (octet.length() > 0 && !Character.isDigit(octet.charAt(0))) {
                            isip = false;
                        }
                    }
                    if (isip) {
                        host = "[" + host + "]";
                    }
                }
            }
            // Once the list is full, the remaining tokens are still parsed and their aliases
            // expanded, but nothing more is stored.
            if (addresses.size() >= maxSize) {
                continue;
            }
            MarkupTag tag = new MarkupTag(type, personal, mailbox, host);
            if (!containsAddress(tag)) {
                addresses.addElement(tag);
            }
        }
    }
    
    /**
     * Only the first entry that sameAddress matches is removed, and returning at once stops the
     * enumeration after the vector has changed.
     */
    public boolean removeEntry(MarkupTag t) {
        if (t == null) {
            return false;
        }
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            MarkupTag tt = (MarkupTag)e.nextElement();
            if (tt.sameAddress(t)) {
                addresses.removeElement(tt);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Matches when query ends with an entry's describe() text; only the first such entry is
     * removed.
     */
    public boolean removeMatching(String query) {
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            MarkupTag tt = (MarkupTag)e.nextElement();
            if (query.endsWith(tt.describe())) {
                addresses.removeElement(tt);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Accepts NIL or a parenthesized list whose entries each read as '(' name, a skipped field,
     * mailbox, host ')'. Null fields become empty strings. Any other shape throws
     * IllegalArgumentException, and entries parsed before that point remain added.
     */
    void parseEntries(ResponseParser r) throws IllegalArgumentException {
	String ename = "";
	String euser = "";
	String ehost = "";
	String syntax = r.readWord();
	if (syntax.equalsIgnoreCase("NIL")) {
	    return;
	}
	if (!syntax.equals("(")) {
	    throw new IllegalArgumentException("no ( on address list");
	}
	syntax = r.readWord();
	while (!syntax.equals(")")) {
	    if (!syntax.equals("(")) {
		throw new IllegalArgumentException("no ( on address");
	    }
	    ename = r.readNil();
	    r.readNil();
	    euser = r.readNil();
	    if (euser == null) {
		euser = "";
	    }
	    ehost = r.readNil();
	    if (ehost == null) {
		ehost = "";
	    } else if (ehost.equalsIgnoreCase(".MISSING-HOST-NAME.")) {
		ehost = "";
	    }
	    if (ename == null) {
		ename = "";
	    } else {
		String html = "\"" + ename + "\" <" + euser + ehost + ">";
	    }
	    if (addresses.size() < maxSize) {
		MarkupTag tag = new MarkupTag(type, ename, euser, ehost);
		if (!containsAddress(tag)) {
		    try {
			addresses.addElement(tag);
		    } catch (ArrayIndexOutOfBoundsException _ex) {
		    }
		}
	    }
	    // Each entry must close with ')' before the next word is read.
	    r.expect(")");
	    syntax = r.readWord();
	}
    }
    
    /**
     * Each MarkupTag is cloned into a new CacheVector, so adding or removing entries on the copy
     * leaves the original list unchanged.
     */
    public Object clone() throws CloneNotSupportedException {
        AddressHeader c = (AddressHeader)super.clone();
        c.addresses = new CacheVector(addresses.size());
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            Object o = ((MarkupTag)e.nextElement()).clone();
            c.addresses.addElement(o);
        }
        return c;
    }
    
    /**
     * Writes type and then the list, and readFrom reads them in the same order. maxSize is not
     * written, so a header read back keeps the limit it was built with.
     */
    public void writeTo(DataOutputStream o) throws IOException {
        o.writeInt(type);
        addresses.writeTo(o);
    }
    
    public void readFrom(DataInputStream i, Object creationParameter) throws IOException {
        type = i.readInt();
        addresses = new CacheVector(i, this);
    }
    
    String formatWithFlags(boolean alias, boolean merge, boolean plain) {
	return formatWithFlags(alias, merge, plain, false);
    }

    /**
     * count tracks the width of the current output line. With merge on, a line already at least 8
     * wide wraps before an entry that would pass 80 columns, and the tab counts as 8. Example: at
     * count 70, an entry of 15 gives 85, so a newline and tab follow the ', ', count restarts at 8
     * and then becomes 23.
     */
    String formatWithFlags(boolean alias, boolean merge, boolean plain, boolean existing) {
        StringBuffer result = new StringBuffer("");
        int count = 0;
        String last = "";
        for (Enumeration e = addresses.elements(); e.hasMoreElements(); ) {
            MarkupTag tag = (MarkupTag)e.nextElement();
            if (result.length() > 0) {
                result.append(", ");
                count += 2;
            }
            String entry = tag.format(alias, plain, existing);
            if (merge && count >= 8 && count + entry.length() > 80) {
                result.append("\n\t");
                count = 8;
            }
            result.append(entry);
            count += entry.length();
        }
        return result.toString();
    }

    String formatDefault() {
	return formatWithFlags(false, false, false, false);
    }

    /**
     * Same as formatDefault except that the alias flag is passed to each tag's format call.
     */
    String formatAddresses() {
	return formatWithFlags(true, false, false, false);
    }

}
