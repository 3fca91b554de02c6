import java.awt.*;
import java.awt.event.*;
import java.util.function.BooleanSupplier;

/** Starts NetMail the way the browser stand-in does and drives its windows with AWT events. */
class NetMailHarness {

    static final String CODEBASE = "http://localhost:8080/";
    /** The mail user (password secret); another user keeps parallel runs apart. */
    static final String USER = System.getProperty("netmail.user", "test");

    MailFrame frame;

    /** Starts the applet in this JVM and answers the login dialog with test / the password. */
    static MailFrame start(String password, String... parameters) throws Exception {
        // Cleared so that AppletHost starts a new instance; stop clears it as well.
        NetMail.running = false;
        String[] args = new String[parameters.length + 1];
        // The codebase is always the first argument, followed by the applet parameters.
        args[0] = CODEBASE;
        System.arraycopy(parameters, 0, args, 1, parameters.length);
        AppletHost.main(args);
        MailFrame frame = NetMail.frame;
        CacheValidationDialog login = (CacheValidationDialog) waitForWindow("Login");
        login.userField.setText(USER);
        login.passwordField.setText(password);
        click(login, "OK");
        return frame;
    }

    static MailFrame login() throws Exception {
        MailFrame frame = start("secret");
        // (?s) lets the pattern match a status that spans several lines. Either text means INBOX
        // has been loaded.
        waitFor(() -> frame.isOnline() && frame.statusArea.getText().matches("(?s).*(Folder INBOX contains|INBOX is empty).*"));
        return frame;
    }

    /** Drops the window and connection without the exit dialogs, so the next test can start again. */
    static void stop(MailFrame frame) {
        if (frame == null) return;
        // This disconnects first, then disposes every window on the event thread. An interrupt
        // only cuts the wait short.
        frame.disconnectAndReset(true, false, "test done");
        EventQueue.invokeLater(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        try {
            waitFor(() -> !frame.isDisplayable());
        } catch (InterruptedException e) {
        }
        NetMail.running = false;
    }

    void waitStatus(String text) throws InterruptedException {
        waitFor(() -> frame.statusArea.getText().contains(text));
    }

    /** The message of the viewed folder with this subject, null if there is none. */
    MailMessage message(String subject) {
        MailFolder f = frame.messageList.folder;
        // This counts down from the highest number. Unloaded slots are null and are skipped, and
        // subjects are compared trimmed.
        for (int i = f.messageCount(); i > 0; i--)
            if (f.message(i) != null && subject.equals(f.message(i).subject.trim())) return f.message(i);
        return null;
    }

    /** Opens the folder dialog by its menu item, picks a folder and / or types a name, presses its first button. */
    void folderDialog(String item, String pick, String name) throws Exception {
        // The frame holds only one folder dialog, so a previous one must be gone first.
        waitFor(() -> frame.folderDialog == null);
        menu(frame, item);
        waitFor(() -> frame.folderDialog != null && frame.folderDialog.ready);
        FolderDialog d = frame.folderDialog;
        if (pick != null) d.folderList.select(java.util.Arrays.asList(d.folderList.getItems()).indexOf(pick));
        // The name field is the last text field of the dialog.
        if (name != null) fields(d)[fields(d).length - 1].setText(name);
        // The button to press carries the first word of the dialog's action.
        click(d, d.action.split(" ")[0]);
        waitFor(() -> frame.folderDialog == null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 150 ticks of 100 ms make 15 s. The condition is checked once more after the loop, so
        // success on the last tick still counts.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in 15 s");
    }

    static Window waitForWindow(String titlePart) throws InterruptedException {
        Window[] found = new Window[1];
        // A one-element array carries the window out of the lambda.
        waitFor(() -> (found[0] = window(titlePart)) != null);
        return found[0];
    }

    static Window window(String titlePart) {
        for (Window w : Window.getWindows()) {
            // Only frames and dialogs have titles, and only windows that are showing are matched.
            String title = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
            if (w.isShowing() && title != null && title.contains(titlePart)) return w;
        }
        return null;
    }

    /** The text fields of a container, in the order they were added. */
    static TextField[] fields(Container c) {
        java.util.List<TextField> list = new java.util.ArrayList<>();
        collect(c, TextField.class, list);
        return list.toArray(new TextField[0]);
    }

    static <T> void collect(Container c, Class<T> type, java.util.List<T> out) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            // The search is depth first, so nested fields keep the order in which they were added.
            if (child instanceof Container) collect((Container) child, type, out);
        }
    }

    static Button button(Container c, String label) {
        java.util.List<Button> list = new java.util.ArrayList<>();
        collect(c, Button.class, list);
        for (Button b : list) if (b.getLabel().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /** Presses a button as a user does: the event goes through the AWT event queue. */
    static void click(Container c, String label) {
        Button b = button(c, label);
        // Posting runs the handler on the event thread, as a real click does. This returns before
        // the click is handled.
        post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }

    /** Chooses a menu item of the frame's menu bar by its label. */
    static void menu(Frame frame, String label) {
        MenuBar bar = frame.getMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            MenuItem item = find(bar.getMenu(i), label);
            if (item != null) {
                post(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    static MenuItem find(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getLabel().equals(label)) return item;
            // Submenus are searched recursively, and the first match wins.
            if (item instanceof Menu && (item = find((Menu) item, label)) != null) return item;
        }
        return null;
    }

    /** Delivers a message to the user through postfix; waits until dovecot has it. */
    static void sendMail(String subject, String body) throws Exception {
        int before = count("INBOX");
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 25)) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            java.io.Writer out = new java.io.OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
            String[] lines = {"HELO localhost", "MAIL FROM:<sender@localhost>", "RCPT TO:<" + USER + "@localhost>", "DATA",
                "From: Sender <sender@localhost>\r\nTo: " + USER + "@localhost\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n.", "QUIT"};
            // The 220 greeting is read and discarded.
            in.readLine();
            for (String line : lines) {
                out.write(line + "\r\n");
                out.flush();
                String reply = in.readLine();
                // A 4xx or 5xx reply fails the test at the line that caused it.
                if (reply.startsWith("4") || reply.startsWith("5")) throw new AssertionError(line + ": " + reply);
            }
        }
        // Delivery to dovecot is asynchronous, so this waits until INBOX has grown.
        waitFor(() -> count("INBOX") > before);
    }

    /** Runs IMAP commands as the user on dovecot and returns everything the server said. */
    static String imap(String... commands) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 143)) {
            // A silent server raises an IOException after 15 s, which ends up as an
            // AssertionError.
            socket.setSoTimeout(15000);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            java.io.Writer out = new java.io.OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
            StringBuilder said = new StringBuilder(in.readLine());
            String[] all = new String[commands.length + 1];
            // Commands are tagged t0, t1, and so on, with the login as t0. Reading stops at each
            // tagged reply.
            all[0] = "login " + USER + " secret";
            System.arraycopy(commands, 0, all, 1, commands.length);
            for (int i = 0; i < all.length; i++) {
                out.write("t" + i + " " + all[i] + "\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null) {
                    said.append(line).append("\n");
                    if (line.startsWith("t" + i + " ")) break;
                }
            }
            return said.toString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static int count(String folder) {
        String status = imap("STATUS " + folder + " (MESSAGES)");
        int at = status.indexOf("MESSAGES ");
        // For example, "MESSAGES 3)" parses as 3, since 9 skips "MESSAGES ". The answer is -1 when
        // the STATUS reply has no count, such as for a missing folder.
        return at < 0 ? -1 : Integer.parseInt(status.substring(at + 9, status.indexOf(')', at)));
    }

    static void post(AWTEvent event) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /** Waits until the events posted so far have been handled. */
    static void flush() throws Exception {
        // The empty task runs only after every event queued before it.
        EventQueue.invokeAndWait(() -> { });
    }

    /** Opens a composer with the Compose button; mail goes out through postfix on localhost. */
    static MessageComposer compose(MailFrame frame) throws InterruptedException {
        // Every compose resets the server, so a test wanting another server must set it after this
        // call.
        frame.prefs.setValue("smtpmailserver", "localhost");
        int before = frame.composeWindows.size();
        click(frame, "Compose");
        // Waits until a new composer has been added to the list and is showing.
        waitFor(() -> frame.composeWindows.size() > before && ((Window) frame.composeWindows.lastElement()).isShowing());
        return (MessageComposer) frame.composeWindows.lastElement();
    }

    /** The text of the newest open warning dialog, which is then closed with its OK button. */
    static String warning() throws InterruptedException {
        waitFor(() -> WarningDialog.openDialogs != null && !WarningDialog.openDialogs.isEmpty()
            && ((Window) WarningDialog.openDialogs.lastElement()).isShowing());
        WarningDialog dialog = (WarningDialog) WarningDialog.openDialogs.lastElement();
        click(dialog, "OK");
        waitFor(() -> !dialog.isShowing());
        // The text canvas is the dialog's first component. Newlines become spaces so the whole
        // text compares as one line.
        return ((TextCanvas) dialog.getComponent(0)).text.replace('\n', ' ').trim();
    }

    /** Sequence numbers (comma list) of the messages in the folder that match an IMAP SEARCH. */
    static String search(String folder, String criteria) {
        String said = imap("SELECT " + folder, "SEARCH " + criteria);
        // Keeps the numbers of the SEARCH line, for example "3 5" becomes "3,5". No match gives
        // "".
        return said.replaceAll("(?s).*\\* SEARCH ?([0-9 ]*)\r?\n.*", "$1").trim().replace(' ', ',');
    }

    /** Removes the INBOX messages that match an IMAP SEARCH (mail a test sent itself). */
    static void purge(String criteria) {
        String uids = imap("SELECT INBOX", "UID SEARCH " + criteria).replaceAll("(?s).*\\* SEARCH ?([0-9 ]*)\r?\n.*", "$1").trim();
        // UID EXPUNGE removes only the matched messages, and nothing is sent when there is no
        // match.
        if (!uids.isEmpty()) imap("SELECT INBOX", "UID STORE " + uids.replace(' ', ',') + " +FLAGS.SILENT (\\Deleted)", "UID EXPUNGE " + uids.replace(' ', ','));
    }

    /** The flags and whole text of the messages in the folder that match an IMAP SEARCH ("" if none). */
    static String fetch(String folder, String criteria) {
        String numbers = search(folder, criteria);
        // Returns "" without a FETCH when nothing matches.
        return numbers.isEmpty() ? "" : imap("SELECT " + folder, "FETCH " + numbers + " (FLAGS BODY.PEEK[])");
    }
}
