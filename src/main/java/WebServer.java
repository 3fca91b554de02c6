/*
 * A listening thread whose handlers table maps request paths to ResponseSource content. Each
 * accepted connection goes to a new HttpConnectionThread together with this server. startAndWait
 * starts the thread and blocks until run has either bound its socket or given up, because every
 * exit path in run sets started and notifies the lock.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

class WebServer extends Thread {
	protected Object lock;
	protected ServerSocket serverSocket;
	protected int port;
	protected boolean started = false;
	MailFrame frame;
	Hashtable handlers;
	boolean enabled = true;

	/**
	 * start is called while the lock is held, so run cannot notify before wait releases it.
	 * started is set first, so later calls return at once even if the server failed.
	 */
	void startAndWait() {
		if (started) return;
		started = true;
		synchronized (lock) {
			this.start();
			try { lock.wait(); } catch (InterruptedException e) {}
		}
	}

	int getPort() {
		return port;
	}
	boolean hasHandler(String path) {
		if (handlers.containsKey(path)) return true;
		return false;
	}
	WebServer(MailFrame f) {
		handlers = new Hashtable();
		lock = new Object();
		frame = f;
		// This entry is a String, not a ResponseSource, so the values in the table are not all of
		// one type.
		handlers.put("ERROR", "No entry for requested path");
	}
	Hashtable getHandlers() { return handlers; }
	synchronized void addHandler(String path, ResponseSource src) {
		try {
			handlers.put(path, src);
		} catch (Exception e) {
			System.out.println("WebServer error (6): " + e);
		}
	}
	void removeHandler(String path) {
		if (handlers.containsKey(path))
			handlers.remove(path);
	}
	public
	void run () {
		// A LinkageError, raised where these privilege classes are absent, is ignored so the
		// server still starts.
		try {
			PrivilegeManager.enablePrivilege("UniversalAccept");
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}
		catch (LinkageError e) { } // Ignore it
		catch (SecurityException e) {
			frame.status("User did not grant permission to add or view attachments.");
			synchronized (lock) {
				started = true;
				lock.notify();
			}
			return;
		}
		catch (ForbiddenTargetException e) {
			frame.status("User did not grant permission to add or view attachments.");
			synchronized (lock) {
				started = true;
				lock.notify();
			}
			return;
		}
		catch (Exception e) {} // Ignore it
		try {
			// When port is 0 the system picks a free port, and getLocalPort stores the port
			// actually bound for getPort.
			serverSocket = new ServerSocket(port);
			port = serverSocket.getLocalPort();
		} catch (Exception e) {
			e.printStackTrace();
			frame.status("This browser cannot add or view attachments while disconnected.");
			synchronized (lock) {
				started = true;
				lock.notify();
			}
			return;
		}
		try {
			synchronized (lock) {
				started = true;
				lock.notify();
			}
			while (true) {
				Socket sock = serverSocket.accept();
				if (sock != null) {
					new HttpConnectionThread(sock, this);
				}
			}
		} catch (Exception e) {
			System.out.println("WebServer error (5): " + e);
		}
	}
}
