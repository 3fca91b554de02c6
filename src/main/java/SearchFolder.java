/*
 * Searches a site address book by appending the encoded word, the result count and the match mode
 * to baseUrl, and runs a SearchThread that reports to the composer. While disconnected, it sends
 * the composer an error message and returns null.
 */
import java.net.URLEncoder;

/**
 * Address book of the site, searched through its search URL.
 */
class SearchFolder extends AddressBook 
{	NetMail mail;
    String baseUrl;

    public Thread search(MessageComposer dest, String word, 
    String how, int max) 
    {	if (NetMail.frame.isConnected() == false) {
        dest.onSearchResults(null, "Cannot search " + name
                + " while disconnected.");
        return null;
    }
    String urlString = baseUrl + "search=" + URLEncoder.encode(word) 
            + "&count=" +
            max + "&how=" + how;
    Thread thread = new SearchThread(this, urlString, dest);
    thread.start();
    return thread;
}

SearchFolder(NetMail m, String name, String url) 
{	mail = m;
    this.name = name;
    baseUrl = url;
}
}
