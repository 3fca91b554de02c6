/*
 * Runs an IMAP session on one background thread. Callers queue tagged commands with
 * enqueueCommand. run sends them one at a time, reads the server's lines, including literal
 * blocks, and passes continuation, tagged and untagged responses to the owning MailFrame. Three
 * parallel queues hold each command's text, state number and tag, and they are always added to and
 * taken from together. commandInFlight holds back the next command until a tagged reply arrives.
 * While idle, the thread waits on the monitor's lock. It is woken by connect, enqueueCommand or
 * setCheckInterval, or by the interval timeout, which queues a NOOP while online. I/O failures
 * drop the connection through owner.disconnectAndReset, and close empties the queues.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ImapMonitor implements Runnable {
    CacheVector pendingCommands;
    CacheVector pendingStates;
    CacheVector pendingTags;

    DataInputStream reader;
    DataOutputStream writer;
    ProxyAwareSocket connection; // the socket that we communicate over
    Thread thread;

    MailFrame owner;

    /**
     * Static, so it is shared by every monitor. It is set after a command is written and cleared
     * when a tagged line is read.
     */
    static volatile boolean commandInFlight; // a command has been sent to server and we are waiting
    // for a response
    int tagCounter;
    /**
     * False until the first pass of the loop. While false, the loop skips waiting and goes
     * straight to reading.
     */
    boolean idle;
    /**
     * Keeps triggerIdleCheck from starting a second resync while one is running.
     */
    boolean checkScheduled; // set to true when a refresh is scheduled
    boolean stopped = false;
    /**
     * Static, in minutes. It is used as the wait timeout only while the owner is online.
     */
    static int checkIntervalMinutes = 5;

    /**
     * connects and sets the main loop in motion
     */
    void connect(String host) throws IOException, UnknownHostException {
        // Connects to the standard IMAP port 143.
        connection = new ProxyAwareSocket(host, 143);
        writer = new DataOutputStream(connection.getOutputStream());
        reader = new DataInputStream(connection.getInputStream());
        idle = false;
        stopped = false;

        // Only one thread is ever started per monitor; a later connect wakes that thread if it is
        // waiting.
        if (thread == null) {
            thread = new Thread(this, "PE IMAP Server");
            thread.start();
        } else
            synchronized (this) {
                notify();
            }
    }

    /**
     * sends the queued commands to the server and reads and dispatches its responses
     */

    public void run() {
        int seqNum = 0;

        mainLoop: while (!stopped) {
            triggerIdleCheck();

            String req;

            synchronized (this) {
                // The thread waits only while idle and either disconnected or with nothing to send
                // or await. Offline, the wait has no timeout and depends on a notify.
                while (idle && (!owner.isConnected() || (!commandInFlight && pendingCommands.size() == 0))) {
                    try {
                        if (owner.isOnline())
                            wait(60 * 1000 * checkIntervalMinutes); // wake up periodically to keep the session alive
                        else
                            wait();
                    } catch (InterruptedException ie) {
                        ;
                    }

                    // the NOOP is sent if there is no other pending commands
                    if (pendingCommands.size() == 0 && owner.isOnline()) {
                        try {
                            enqueueCommand("NOOP", 12);
                        } catch (IOException ie) {
                            // substring(4) drops "SE: ", so "SE: Usernames..." is reported as
                            // "Usernames...".
                            if (ie.getMessage().startsWith("SE:")) {
                                owner.disconnectAndReset(false, true, ie.getMessage().substring(4));
                            }
                            if (connection != null) {
                                connection = null;
                                owner.disconnectAndReset(false, false, "Error reading from server: " + ie.getMessage());
                            }
                            continue mainLoop;
                        }
                    }
                }
                if (stopped)
                    return;
                // From now on, passes through the loop may wait.
                idle = true;

                // The head of each queue is taken together, which keeps command, state and tag
                // aligned.
                if (!commandInFlight && pendingCommands.size() > 0) {
                    req = (String) pendingCommands.firstElement();
                    pendingCommands.removeElement(req);
                    Integer state = (Integer) pendingStates.firstElement();

                    pendingStates.removeElement(state);
                    String tag = (String) pendingTags.firstElement();

                    pendingTags.removeElement(tag);

                    try {
                        writer.writeBytes(req);
                        writer.flush();
                    } catch (NullPointerException ne) {
                        continue;
                    } catch (IOException ie) {
                        if (connection != null) {
                            connection = null;
                            owner.disconnectAndReset(false, false, "Error writing to server: " + ie.getMessage());
                        }
                        continue;
                    }
                    // The owner learns which command is in flight before its reply can be read.
                    owner.commandState = state;
                    owner.currentTag = tag;
                    commandInFlight = true;
                }
            }
            try {
                // Reading happens outside the lock, so enqueueCommand is not blocked while the
                // server is slow.
                req = reader.readLine();
            } catch (NullPointerException ne) {
                continue;
            } catch (IOException ie) {
                if (ie.getMessage().startsWith("SE:")) {
                    owner.disconnectAndReset(false, true, ie.getMessage().substring(4));
                }

                if (connection != null) {
                    connection = null;
                    // The proxy's AUTHFAIL here is treated as an expired session, and the owner
                    // asks the user to log in again.
                    if (ie.getMessage().startsWith("AUTHFAIL:")) {
                        // the proxy reports an expired session this way
                        owner.disconnectAndReset(false, false, "Session timeout. Re-login required.");
                        System.out.println("Timeout message: " + ie.getMessage());
                        owner.requireAuthentication();
                    } else {
                        owner.disconnectAndReset(false, false, "Error reading from server: " + ie.getMessage());
                    }
                }
                continue;
            }
            if (req == null) { // the server closed the connection
                if (connection != null) {
                    connection = null;
                    owner.disconnectAndReset(false, false, "Error reading from server: connection closed");
                }
                continue;
            }

            // A line ending in "{n}" is followed by n raw bytes and then the rest of the line. For
            // example, "* 1 FETCH (BODY[] {5}" reads 5 bytes plus the next line. The loop repeats
            // because that next line can end in another literal.
            while (req.endsWith("}")) // line contains a literal
            {
                int i = req.lastIndexOf('{') + 1;
                int rlength = 0;

                try {
                    // The count is the text between the last '{' and the final '}'. A non-numeric
                    // or negative count drops the whole response.
                    rlength = Integer.parseInt(req.substring(i, req.length() - 1));
                } catch (NumberFormatException ne) {
                    System.out.println("invalid IMAP response:" + req);
                    continue mainLoop;
                }

                if (rlength < 0) {
                    System.out.println("invalid IMAP response:" + req);
                    continue mainLoop;
                }

                // read the literal in chunks so that only the bytes actually received are held
                byte readBuffer[] = new byte[Math.min(rlength, 8192)];
                ByteArrayOutputStream literal = new ByteArrayOutputStream(readBuffer.length);

                try {
                    int remaining = rlength;

                    while (remaining > 0) {
                        int n = Math.min(remaining, readBuffer.length);

                        reader.readFully(readBuffer, 0, n);
                        literal.write(readBuffer, 0, n);
                        remaining -= n;
                    }
                    // Each byte becomes one char with a zero high byte.
                    req += new String(literal.toByteArray(), 0);

                    // The line after the literal is joined with no separator.
                    req += reader.readLine();
                } catch (NullPointerException ne) {
                    continue mainLoop;
                } catch (IOException ie) {
                    if (String.valueOf(ie.getMessage()).startsWith("SE:")) {
                        owner.disconnectAndReset(false, true, ie.getMessage().substring(4));
                    }

                    if (connection != null) {
                        connection = null;
                        owner.disconnectAndReset(false, false, "Error reading literal: " + ie.getMessage());
                    }

                    continue mainLoop;
                }
            }
            String tok;
            StringTokenizer st = new StringTokenizer(req);

            try {
                tok = st.nextToken();
            } catch (NoSuchElementException ne) {
                continue;
            }
            if (tok.equals("+")) {
                // continuation request from the server
                owner.appendMessageBody(writer, connection);
            } else if (!tok.equals("*")) // tagged transmission
            {
                try {
                    try {
                        tok = st.nextToken();
                    } catch (NoSuchElementException ne) {
                        continue;
                    }

                    if (st.hasMoreTokens()) {
                        String sub = st.nextToken();

                        if (sub.equalsIgnoreCase("[READ-WRITE]"))
                            owner.readOnly = false;
                        else if (sub.equalsIgnoreCase("[READ-ONLY]"))
                            owner.readOnly = true;
                    }
                    commandInFlight = false;
                    owner.handleTagged(req, tok);
                } catch (Throwable t) {
                    continue;
                }

            } else { // is an untagged transmission
                String tmp;

                try {
                    tmp = st.nextToken();
                } catch (NoSuchElementException ne) {
                    continue;
                }

                try {
                    // "* 3 EXISTS" calls handleSelectedUntagged("EXISTS", "3"), while a FETCH line
                    // is passed whole. A non-numeric token, as in "* OK ...", goes to
                    // handleUntagged with the full line.
                    seqNum = Integer.parseInt(tmp);
                } catch (NumberFormatException ne) {
                    owner.handleUntagged(tmp, req);
                    continue;
                }

                try {
                    tmp = st.nextToken();
                } catch (NoSuchElementException ne) {
                    continue;
                }

                if (!tmp.equalsIgnoreCase("FETCH")) {
                    owner.handleSelectedUntagged(tmp, String.valueOf(seqNum));
                } else {
                    owner.handleSelectedUntagged("FETCH", req);
                }
            }
        }
    }

    boolean isBusy() {
        return commandInFlight;
    }

    /**
     * enqueues a command in the imap queue
     */

    synchronized String enqueueCommand(String cmd, int state) throws IOException {
        // Tags run A0, A1, A2. The counter advances after the tag is built.
        String tag = "A" + String.valueOf(tagCounter);
        String req = tag + " " + cmd + "\r\n";

        pendingCommands.addElement(req);
        pendingStates.addElement(new Integer(state));
        pendingTags.addElement(tag);

        // While disconnected, commands just wait in the queue until connect wakes the thread.
        if (owner.isConnected())
            notify();
        tagCounter++;
        return tag;
    }

    /**
     * asks the owner to refresh its state when nothing is queued or in flight
     */
    void triggerIdleCheck() {
        boolean checknow = false;

        synchronized (this) {
            // The flag is claimed under the lock, while resync runs outside it so the reader
            // thread is not held up.
            if (owner.isConnected() && pendingCommands.size() == 0 && !commandInFlight && !checkScheduled) {
                checkScheduled = true;
                checknow = true;
            }
        }

        if (checknow) {
            owner.resync();
            checkScheduled = false;
        }
    }

    void abandon() {
        // Clearing the field first means closeConnection skips closing the socket.
        connection = null;
        close();
    }

    private void closeConnection() {
        reader = null;
        writer = null;

        if (connection == null)
            return;

        ProxyAwareSocket localSocket = connection;
        // The field is cleared before close, so other code sees no connection even if close
        // throws.
        connection = null;

        try {
            localSocket.close();
        } catch (IOException ie) {
            ;
        }
    }

    /**
     * clears the queues associated with connecting to the server
     */
    void close() {
        closeConnection();

        // Fresh queues drop every queued command, and clearing commandInFlight lets the next
        // connection send right away.
        pendingCommands = new CacheVector();
        pendingStates = new CacheVector();
        pendingTags = new CacheVector();
        commandInFlight = false;
    }

    /**
     * sets how many minutes the monitor waits while idle before contacting the server; at least 5
     */

    void setCheckInterval(int val) {
        // A value below 5 is raised to 5 after a status message. A changed value wakes the thread,
        // which waits again with the new timeout.
        if (val < 5) {
            owner.status("Invalid time for checking new mail. Must be at least 5 minutes.");
            val = 5;
        }
        if (checkIntervalMinutes != val) {
            checkIntervalMinutes = val;

            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * sets up the command queues and the check interval
     */
    ImapMonitor(MailFrame app) {
        idle = false;
        checkScheduled = false;
        pendingCommands = new CacheVector();
        pendingStates = new CacheVector();
        pendingTags = new CacheVector();
        owner = app;
        // The interval comes from the "inactivityinterval" preference.
        setCheckInterval(app.prefs.getInt("inactivityinterval"));
    }
}
