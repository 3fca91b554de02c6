// Stand-in for the web browser's Java plug-in that hosted the NetMail applet.
// It does the host's part and no more: it hands NetMail the page's <applet> parameters, its codebase and
// document base, and an AppletContext whose showDocument prints the URL and target and, for an http URL,
// saves the page it gets to a file in the download folder (property netmail.downloads, default ./downloads).
// Usage: java AppletHost <codebase URL> [name=value ...]

import java.applet.*;
import java.awt.Image;
import java.io.*;
import java.net.URL;
import java.util.*;

public class AppletHost implements AppletStub, AppletContext {

    URL codeBase;
    Properties parameters = new Properties();
    Applet applet;

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost();
        host.codeBase = new URL(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            host.parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        host.applet = new NetMail();
        host.applet.setStub(host);
        host.applet.init();
        host.applet.start();
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return parameters.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " target " + target);
        if (!url.getProtocol().equals("http")) {
            return;
        }
        try {
            File folder = new File(System.getProperty("netmail.downloads", "downloads"));
            folder.mkdirs();
            File file = File.createTempFile("page", ".html", folder);
            try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            System.out.println("saved " + file.getAbsolutePath());
        } catch (IOException e) {
            System.out.println("cannot load " + url + ": " + e);
        }
    }

    public void showStatus(String status) { System.out.println(status); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applet)); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
