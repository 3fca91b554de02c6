/*
 * Drives the preferences dialog and the help actions through posted AWT events. Each test checks
 * where accepted values land: stored preferences, static UiUtil fields, the message list and
 * windows that are already open. It also checks that refused, cancelled or previewed values do not
 * land there, and covers a login whose stored preferences are refused. stop resets the statics
 * each test may have changed.
 */
import java.awt.*;
import java.awt.event.ItemEvent;
import java.io.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J20 Session > Preferences... and J25 Help, driven through the program. */
class PreferencesDialogTest {

    MailFrame frame;

    @AfterEach
    void stop() {
        NetMailHarness.stop(frame);
        // These statics outlive the frame, and the preview test expects plain Courier 12 and
        // white, so a changed value would leak into later tests.
        UiUtil.messageFont = new Font("Courier", Font.PLAIN, 12);
        UiUtil.defaultTextColor = Color.black;
        UiUtil.defaultBackground = Color.white;
        ImapMonitor.checkIntervalMinutes = 5;
    }

    PreferencesDialog openPreferences() throws Exception {
        NetMailHarness.menu(frame, "Preferences...");
        NetMailHarness.waitForWindow("Preferences");
        return frame.prefsDialog;
    }

    static void choose(Choice choice, String item) {
        choice.select(item);
        // A Choice's select call posts no item event, so one is posted by hand for the dialog to
        // react as it does to a user's pick.
        NetMailHarness.post(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
    }

    /** Presses OK and waits for the status line the press gives. */
    void ok(Container dialog, String status) throws Exception {
        // Split with limit -1 gives one more piece than there are occurrences. Waiting for more
        // pieces than before catches the status line even when the same text is already showing;
        // one earlier occurrence gives 2 pieces, so the wait is for 3.
        int before = frame.statusArea.getText().split(status, -1).length;
        NetMailHarness.click(dialog, "OK");
        NetMailHarness.waitFor(() -> frame.statusArea.getText().split(status, -1).length > before);
    }

    @Test
    void okAppliesTheValuesToTheOpenWindowsAndWhereTheyAreRead() throws Exception {
        String subject = "Prefs " + System.nanoTime();
        NetMailHarness.sendMail(subject, "First line of the body.");
        frame = NetMailHarness.login();
        MessageListView list = frame.messageList;
        // Polls until the mailed message has a row, then makes it the only selection so that Read
        // opens it.
        NetMailHarness.waitFor(() -> {
            for (int i = 1; i <= list.getRowCount(); i++)
                if (list.getCellValue(1, i) instanceof MailMessage && subject.equals(((MailMessage) list.getCellValue(1, i)).subject)) {
                    list.clearSelection(false);
                    list.selectRow(i, true);
                    return true;
                }
            return false;
        });
        NetMailHarness.click(frame, "Read");
        NetMailHarness.click(frame, "Compose");
        NetMailHarness.waitFor(() -> frame.readWindows.size() == 1 && frame.composeWindows.size() == 1);
        MessageWindow reader = (MessageWindow) frame.readWindows.firstElement();
        MessageComposer composer = (MessageComposer) frame.composeWindows.firstElement();
        // The reader and composer are open before OK, so the checks below cover windows that
        // already existed.
        NetMailHarness.waitFor(() -> reader.bodyArea.getText().contains("First line of the body."));

        PreferencesDialog d = openPreferences();
        d.checkIntervalField.setText("7");
        d.initialHeadersField.setText("20");
        d.quotePrefixField.setText("| ");
        d.dateCheck.setState(true);
        d.styleChoice.select("bold");
        d.sizeChoice.select("16");
        choose(d.textColorChoice, "Blue");
        choose(d.backgroundChoice, "Orange");
        ok(d, "Preferences changed for the current login session.");
        assertFalse(d.isShowing());

        NetMailHarness.waitFor(() -> ImapMonitor.checkIntervalMinutes == 7);
        assertEquals(20, frame.prefs.getInt("initialheaders"));
        // The stored font joins the family, the chosen style and the chosen size with hyphens.
        assertEquals("Courier-bold-16", frame.prefs.getString("fixedfont"));
        assertEquals("Blue", frame.prefs.getString("textcolor"));
        Font font = new Font("Courier", Font.BOLD, 16);
        assertEquals(font, UiUtil.messageFont);
        assertEquals(font, list.getCellStyle(1, 0).font);
        assertEquals(Color.orange, frame.statusArea.getBackground());
        for (TextArea area : new TextArea[] { reader.bodyArea, composer.bodyArea }) {
            assertEquals(font, area.getFont());
            assertEquals(Color.blue, area.getForeground());
            assertEquals(Color.orange, area.getBackground());
        }

        NetMailHarness.click(reader, "Reply");
        // The reply quotes the body with the "| " prefix set above, and the checked date box adds
        // a quoted Date line.
        NetMailHarness.waitFor(() -> {
            TextArea reply = ((MessageComposer) frame.composeWindows.lastElement()).bodyArea;
            return frame.composeWindows.size() == 2 && reply != null && reply.getText().contains("| First line of the body.");
        });
        assertTrue(((MessageComposer) frame.composeWindows.lastElement()).bodyArea.getText().contains("| Date: "));
    }

    @Test
    void badNumbersAndLongSignaturesAreRefusedWithTheirMessages() throws Exception {
        frame = NetMailHarness.login();
        PreferencesDialog d = openPreferences();
        d.checkIntervalField.setText("4");
        ok(d, "Invalid time for checking new mail. Must be at least 5 minutes.");
        // Each refused number is replaced in its field by the smallest allowed value: 4 becomes 5,
        // and "none" becomes 1.
        assertEquals("5", d.checkIntervalField.getText());
        d.initialHeadersField.setText("none");
        ok(d, "Invalid amount of new headers to fetch. Must be at least 1 new header.");
        assertEquals("1", d.initialHeadersField.getText());
        choose(d.autoLoadChoice, "All");
        // The size limit field takes input only after autoload is All, and the item event is
        // handled later on the event queue.
        NetMailHarness.waitFor(() -> d.maxAttachField.isEnabled());
        d.maxAttachField.setText("ten");
        ok(d, "Size limit for attachments must be an integer.");
        NetMailHarness.waitFor(d::isShowing);
        // After these three refusals the stored preferences still hold their earlier values.
        assertEquals(5, frame.prefs.getInt("inactivityinterval"));
        assertEquals("None", frame.prefs.getString("autoload"));

        // The first text has 11 lines, one more than allowed; the second has one line of 81
        // characters, one more than allowed.
        String[] refused = { "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11", "x".repeat(81) };
        String[] messages = { "Signature must be 10 lines or less.", "Signature lines must be 80 characters or less." };
        NetMailHarness.click(d, "Edit Signature");
        NetMailHarness.waitFor(() -> d.signatureDialog != null && d.signatureDialog.isShowing());
        for (int i = 0; i < 2; i++) {
            d.signatureDialog.signatureArea.setText(refused[i]);
            NetMailHarness.click(d.signatureDialog, "OK");
            Window warning = NetMailHarness.waitForWindow("Warning!");
            java.util.List<TextCanvas> text = new java.util.ArrayList<>();
            NetMailHarness.collect(warning, TextCanvas.class, text);
            assertEquals(messages[i], text.get(0).text.trim());
            NetMailHarness.click(warning, "OK");
            NetMailHarness.waitFor(() -> !warning.isShowing());
            // After each warning the signature editor stays open for another try.
            assertTrue(d.signatureDialog.isShowing());
        }
        // This signature is exactly at both limits: 10 lines, with the second 80 characters long.
        String signature = "-- \n" + "y".repeat(80) + "\n2\n3\n4\n5\n6\n7\n8\n9";
        d.signatureDialog.signatureArea.setText(signature);
        SignatureDialog editor = d.signatureDialog;
        NetMailHarness.click(editor, "OK");
        NetMailHarness.waitFor(() -> !editor.isShowing() && signature.equals(d.signature));
        NetMailHarness.click(d, "Cancel");
        NetMailHarness.waitFor(() -> !d.isShowing());
        // Cancel drops the whole dialog, so the stored signature stays empty even though the
        // dialog held the new one.
        assertEquals("", frame.prefs.getString("signature"));
    }

    @Test
    void previewShowsResetAndCancelDropTheChosenFontAndColours() throws Exception {
        frame = NetMailHarness.login();
        PreferencesDialog d = openPreferences();
        d.styleChoice.select("italic");
        d.sizeChoice.select("20");
        choose(d.textColorChoice, "Red");
        choose(d.backgroundChoice, "Yellow");
        NetMailHarness.click(d, "Preview");
        NetMailHarness.waitFor(() -> Color.yellow.equals(d.sampleField.getBackground()));
        assertEquals(new Font("Courier", Font.ITALIC, 20), d.sampleField.getFont());
        assertEquals(Color.red, d.sampleField.getForeground());
        // Preview changes only the sample field; the font used for messages keeps its default.
        assertEquals(new Font("Courier", Font.PLAIN, 12), UiUtil.messageFont);

        NetMailHarness.click(d, "Reset");
        NetMailHarness.waitFor(() -> Color.white.equals(d.sampleField.getBackground()));
        assertEquals("plain", d.styleChoice.getSelectedItem());
        assertEquals("Black", d.textColorChoice.getSelectedItem());
        assertEquals(12, d.sampleField.getFont().getSize());

        choose(d.backgroundChoice, "Yellow");
        d.checkIntervalField.setText("9");
        NetMailHarness.click(d, "Cancel");
        // Cancel also returns the background choice to White, the stored value.
        NetMailHarness.waitFor(() -> !d.isShowing() && "White".equals(d.backgroundChoice.getSelectedItem()));
        assertEquals(Color.white, UiUtil.defaultBackground);
        assertEquals(5, frame.prefs.getInt("inactivityinterval"));
        assertEquals("White", frame.prefs.getString("backgroundcolor"));
    }

    @Test
    void helpMenuAndHelpButtonShowTheHelpPage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // Show-document requests are printed to standard output, so the output is captured and
        // restored in finally.
        System.setOut(new PrintStream(said, true));
        try {
            frame = NetMailHarness.login();
            String shown = "showDocument " + NetMailHarness.CODEBASE + "NetMail/help.html target NetMail Help";
            NetMailHarness.menu(frame, "Help");
            NetMailHarness.waitFor(() -> said.toString().contains(shown));
            NetMailHarness.click(openPreferences(), "Help");
            // Three pieces mean the line was printed twice: once from the menu and once from the
            // dialog's Help button.
            NetMailHarness.waitFor(() -> said.toString().split(shown, -1).length == 3);
            assertTrue(frame.statusArea.getText().contains("Displaying Help information for NetMail 2.2.3"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void storedPreferencesAreRefusedOnTheLicenceAndConnectingAgainIsRefusedToo() throws Exception {
        // Port 0 lets the server take any free port, which is then passed to the applet as the
        // prefsCGI parameter.
        SiteServer site = new SiteServer(0, new File("stubs/site"));
        try {
            NetMail.running = false;
            AppletHost.main(new String[] { NetMailHarness.CODEBASE, "prefsCGI=http://127.0.0.1:" + site.getPort() + "/prefs.cgi" });
            frame = NetMail.frame;
            String refusal = "License ERROR: no NetMail licence server on this site";
            for (int i = 1; i <= 2; i++) {
                CacheValidationDialog login = (CacheValidationDialog) NetMailHarness.waitForWindow("Login");
                Thread.sleep(1000);     // the user logs in on a window that has settled
                login.userField.setText(NetMailHarness.USER);
                login.passwordField.setText("secret");
                NetMailHarness.click(login, "OK");
                // Round i expects i refusals; the wait counts i+1 pieces, for example 3 pieces for
                // the second round after Connect.
                int refusals = i + 1;
                NetMailHarness.waitFor(() -> frame.statusArea.getText().split(refusal, -1).length == refusals);
                NetMailHarness.waitFor(() -> frame.connectItem.isEnabled());
                assertFalse(frame.isOnline());
                assertFalse(frame.prefs.isLoaded());
                assertFalse(frame.preferencesItem.isEnabled());
                NetMailHarness.menu(frame, "Connect");
            }
        } finally {
            // The path is a static field, so it is cleared to keep it from carrying over into
            // later tests in this JVM.
            Preferences.cgiPath = null;
            site.stop();
        }
    }
}
