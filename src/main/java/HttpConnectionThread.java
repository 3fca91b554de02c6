/*
 * Serves one accepted socket on its own thread, which the constructor starts. run wraps the
 * socket's streams and passes them with the server to RequestHandler.serve, then drops its
 * references and closes the socket. Errors are printed to standard output rather than thrown.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class HttpConnectionThread extends Thread{
    protected Socket socket;
    protected DataInputStream input;
    protected DataOutputStream output;
    protected RequestHandler handler;
    WebServer server;

    HttpConnectionThread(Socket s,WebServer server) {
        socket = s;
        this.server=server;
        // Fields are assigned before start, so run sees them.
        start();
    }

    public void run() {
        try{
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                if (output == null || input == null) {
                    if (output == null) {
                        System.out.println("WebServer error (1)");
                    }
                    if (input == null) {
                        System.out.println("WebServer error (2)");
                    }
                    try {
                        socket.close();
                    } catch (Exception e) {
                        System.out.println("WebServer Error (3): " + e);
                    }
                    socket = null;
                    return;
                }

            handler = new RequestHandler(input, output,server);
            // Any exception from serve is printed, and the socket is still closed afterwards.
            try {
                handler.serve();
            } catch (Exception e) {
                System.out.println("WebServer error (0): " + e);
            }
            handler = null;
            input = null;
            output = null;
            try {
                socket.close();
            } catch (Exception e) {
                System.out.println("WebServer Error (3): " + e);
            }
            socket = null;
    }catch(IOException io){
            System.out.println("WebServer Error (io3): " + io);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

}
