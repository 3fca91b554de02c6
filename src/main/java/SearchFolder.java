import java.net.URLEncoder;

/**
 * Class for searching in a remote folder through a search URL.
 */
class SearchFolder extends SenderFactory 
{	NetMail mail;
    String baseUrl;

    public Thread createThread(MessageComposer dest, String how, 
    String from, int recipients) 
    {	if (NetMail.frame.isConnected() == false) {
        dest.onSearchResults(null, "Cannot search " + name
                + " while disconnected.");
        return null;
    }
    String urlString = baseUrl + "search=" + URLEncoder.encode(how) 
            + "&count=" +
            recipients + "&how=" + from;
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
