/*
 * Starts a single mail window per class from an applet page and sends it back to an exit page.
 * init reads page parameters into static settings on MailFrame, ProxyAwareSocket,
 * AttachmentFetcher, MessageComposer and Preferences. It also decides whether the applet runs
 * locally, then creates the MailFrame last. showExitPage clears the shared frame and running flag
 * so a later init can start again.
 */
import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.security.PrivilegeManager;

public class NetMail extends Applet {

  public	String productName = "NetMail";
  public	String version = "2.2.3";
  String		host = "";
  boolean		local = true;

  static MailFrame	frame = null;
  static boolean	addFileAllowed = true;
  String		exitUrl;
  /**
   * Static, so every instance of this class shares it; set in init and cleared only by
   * showExitPage.
   */
  static boolean	running;

  public NetMail() {
	MailFrame.debugEnabled = false;
  }

  public void createFrame() {
	frame = null;
	frame = new MailFrame(this);
  }

  public boolean isLocal() {
	return local;
  }

  public String getHost() {
	return host;
  }

  public String getAppletInfo() {
	return
	  productName + " is a Java applet that\n " +
	  " transmits email to and from an IMAP server ";
  }

  public void init() {
	// Locking on the class object makes the check and set of running one step across instances.
	synchronized (getClass()) {
	  // only a single instance of netmail can be running at a time
	  if (running) {
		System.out.println(productName + " applet is already running.");
		if (frame != null)
		  frame.toFront();
		return;
	  }
	  running = true;
	}
	String	p;

	if ((p = getParameter("appletName")) != null)
	  productName = p;
	if ((p = getParameter("versionName")) != null)
	  version = p;

	// cgi paths and other miscellaneous goodies
	MailFrame.cachePath = getParameter("cachepath");
	MailFrame.authPage = getParameter("authURL");

	ProxyAwareSocket.proxyUrl = null;

	// A missing or empty value becomes "none", so only "yes" in any case, such as "YES", turns on
	// the proxy through the code base URL.
	if ((p = getParameter("proxy")) == null || p.length() == 0)
	  p = "none";
	if (p.equalsIgnoreCase("yes")) {
	  URL	proxy = getCodeBase();
	  String		prxcgi = getParameter("proxyCGI");

	  ProxyAwareSocket.proxyUrl = proxy;
	  ProxyAwareSocket.proxyCgiPath = prxcgi;
	}

	String viewattach = getParameter("viewattachCGI");
	if (viewattach != null)
	  AttachmentFetcher.attachCgiPath = viewattach;
	p = getParameter("addfileCGI");
	if (p != null)
	  MessageComposer.addFileCgi = p;
	Preferences.cgiPath = getParameter("prefsCGI");
	if (getParameter("noaddfile") != null)
	  addFileAllowed = false;
	exitUrl = getParameter("exitURL");

	p = getParameter("demo");
	if (p != null && p.equalsIgnoreCase("yes"))
	  MailFrame.demoVersion = true;

	host = getCodeBase().getHost();
	// A code base with no host, as a file URL has, counts as local.
	if (host != null && host.length() > 0) {
	  local = false;
	} else {
	  host = "";
	  local = true;
	}

	// if running as a local applet, must get various privileges
	// from the browser to allow unrestricted network, file i/o...
	if (local &&
		System.getProperty("os.name").toUpperCase().startsWith("MAC OS") &&
		System.getProperty("java.vendor").toUpperCase().
		  startsWith("NETSCAPE")) {
	  // LinkageError covers a runtime without the Netscape privilege classes, and a refused grant
	  // arrives as SecurityException.
	  try {
          PrivilegeManager.enablePrivilege("UniversalConnect");
          PrivilegeManager.enablePrivilege("UniversalAccept");
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
          } catch (LinkageError e) {
			// privilege API not usable here; carry on without it
          } catch (SecurityException e) {
          System.out.println("User did not grant permissions.");
          }
	}

	ProxyAwareSocket.requestPrivileges = local;

	// The frame is built after every static setting above is in place.
	createFrame();
  }

  public void showExitPage() {
	frame = null;
	running = false;

	if (exitUrl != null) {
	  try {
		// A relative exitUrl resolves against the page's own URL.
		URL url = new URL(getDocumentBase(), exitUrl);

		getAppletContext().showDocument(url);
	  } catch (MalformedURLException e) {
		System.out.println("cannot show URL " + exitUrl + ":" + e);
	  }
	}
  }
}
