/*
 * Gives callers one socket-like object that connects directly through java.net.Socket, or through
 * HttpProxySocket with the static CGI path and privilege flag when the static proxyUrl is set. The
 * choice is made once in the constructor, so the static fields must be set before construction.
 * Afterwards exactly one of socket and impl is non-null, and every method delegates to that one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public class ProxyAwareSocket {
    private Socket socket;
    private HttpProxySocket impl;
    static URL proxyUrl = null;
    static String proxyCgiPath = "";
    static boolean requestPrivileges;
    
    public ProxyAwareSocket(InetAddress addr, int port) throws IOException {
	this(addr, port, true);
    }
    
    /**
     * In the java.net.Socket constructor, stream selects a stream socket when true and a datagram
     * socket when false; the proxy receives the same flag.
     */
    public ProxyAwareSocket(InetAddress addr, int port, boolean stream) throws IOException {
	if (proxyUrl == null) {
	    socket = new Socket(addr, port, stream);
	} else {
	    impl = new HttpProxySocket(proxyUrl, addr, port, proxyCgiPath, stream, requestPrivileges);
	}
    }
    
    public ProxyAwareSocket(String host, int port) throws UnknownHostException, IOException {
	this(host, port, true);
    }
    
    public ProxyAwareSocket(String host, int port, boolean stream) throws UnknownHostException, IOException {
	if (proxyUrl == null) {
	    socket = new Socket(host, port, stream);
	} else {
	    impl = new HttpProxySocket(proxyUrl, host, port, proxyCgiPath, stream, requestPrivileges);
	}
    }
    
    public InputStream getInputStream() throws IOException {
	if (socket != null) {
	    return socket.getInputStream();
	}
	return impl.getInputStream();
    }
    
    public OutputStream getOutputStream() throws IOException {
	if (socket != null) {
	    return socket.getOutputStream();
	}
	return impl.getOutputStream();
    }
    
    public int getLocalPort() {
	if (socket != null) {
	    return socket.getLocalPort();
	}
	return impl.getLocalPort();
    }
    
    /**
     * Only a proxied connection can write a file; noDot is passed straight through.
     */
    public int writeFile(String path, boolean noDot) throws IOException {
	if (impl != null) {
	    return impl.writeFile(path, noDot);
	}
	throw new IOException("writeFile unsupported for normal Sockets");
    }
    
    public String toString() {
	if (socket != null) {
	    return socket.toString();
	}
	return impl.toString();
    }
    
    public void close() throws IOException {
	if (socket != null) {
	    socket.close();
	    return;
	}
	impl.close();
    }
}
