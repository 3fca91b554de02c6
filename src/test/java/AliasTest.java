/*
 * Drives the alias dialog and the composer with posted AWT events to check that alias names are
 * validated, that addresses are stored, reset and deleted, that the composer's address search
 * finds them, and that aliases expand into recipient addresses. The first two tests log in and
 * keep the window in frame so the after-each hook can stop it. The last test builds its own
 * Preferences and swaps it into AddressHeader's static config, putting the old one back in a
 * finally block.
 */
import java.awt.*;
import java.awt.event.*;
import org.junit.jupiter.api.*;
import static org.junit.jupiter.api.Assertions.*;

/** J19 the alias dialog, J18 the composer's address search in the Aliases, and how aliases expand. */
class AliasTest extends NetMailHarness {


    /**
     * Runs after every test, failed ones included, so no test's window is left open for the next.
     */
    @AfterEach
    void stop() {
        stop(frame);
    }

    /** Types new addresses for the selected alias (a key press starts the edit). */
    static void edit(AliasDialog d, String text) {
        d.addressText.setText(text);
        // The posted key press, not setText, is what the dialog takes as the start of an edit, so
        // it comes after the text is in place.
        post(new KeyEvent(d.addressText, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
    }

    /** Presses an arrow key in the alias list. */
    static void arrow(AliasDialog d, int key) throws Exception {
        d.aliasList.requestFocus();
        // Focus changes arrive asynchronously, so the list must own focus before the arrow key is
        // posted to it.
        waitFor(() -> d.aliasList.isFocusOwner());
        post(new KeyEvent(d.aliasList, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        // Lets the selection change and the address area refresh before the caller reads them.
        flush();
    }

    /** Adds an alias by name through Add; returns the warning it gave, or null. */
    static String add(AliasDialog d, String name) throws Exception {
        click(d, "Add");
        flush();   // the click has cleared the name field
        AddAliasDialog add = (AddAliasDialog) waitForWindow("Add Alias");
        add.aliasField.setText(name);
        click(add, "OK");
        // Stops when the add dialog has closed, which means the name was accepted, or when the
        // newest WarningDialog is showing; a null or empty openDialogs list counts as no warning.
        waitFor(() -> !add.isShowing() || WarningDialog.openDialogs != null
            && WarningDialog.openDialogs.size() > 0 && ((Window) WarningDialog.openDialogs.lastElement()).isShowing());
        // An add dialog still showing means the name was refused, so the warning text is returned;
        // null means success.
        return add.isShowing() ? warning() : null;
    }

    @Test
    void aliasesAreAddedAppliedDeletedResetAndUsed() throws Exception {
        frame = login();
        menu(frame, "Aliases...");
        AliasDialog d = (AliasDialog) waitForWindow("Aliases");
        assertEquals("Alias names cannot be blank", add(d, ""));
        for (String bad : new String[] {"my team", "a,b"})
            assertTrue(add(d, bad).startsWith("Alias names cannot contain"), bad);
        assertNull(add(d, "team"));
        // The comma-separated input ends up stored one address per line, as the reads of the
        // address area below show.
        edit(d, "x@localhost, Why <y@localhost>\n");
        click(d, "Apply");
        waitFor(() -> d.statusLabel.getText().equals("Alias updated."));
        assertEquals("That alias name is already in use.", add(d, "team"));
        assertNull(add(d, "gone"));
        arrow(d, KeyEvent.VK_DOWN);
        // The down arrow from the newly added alias selects team, whose addresses come back one
        // per line.
        assertEquals("team: x@localhost\nWhy <y@localhost>\n", d.aliasList.getSelectedItem() + ": " + d.addressText.getText());
        arrow(d, KeyEvent.VK_UP);
        click(d, "Delete");
        flush();
        // Delete drops the selected alias from the list at once, leaving one item, while the
        // status says the server copy goes only on OK.
        assertEquals(1, d.aliasList.countItems());
        assertEquals("Clicking 'OK' will remove alias from server.", d.statusLabel.getText());
        edit(d, "junk@localhost");
        click(d, "Reset");
        // Reset throws away the unapplied junk edit and restores team's applied addresses.
        waitFor(() -> d.addressText.getText().equals("x@localhost\nWhy <y@localhost>\n"));
        click(d, "OK");
        waitFor(() -> !d.isShowing());
        // After OK only team is left in the preferences, its addresses stored comma-joined.
        assertEquals("{team=x@localhost,Why <y@localhost>}", frame.prefs.aliases.toString());
        MessageComposer c = compose(frame);
        ComposeTest.address(c, 0, "team");
        // Typing the alias name into To expands it into both addresses, with the display name
        // quoted.
        assertEquals("<x@localhost>, \"Why\" <y@localhost>", c.toList.formatAddresses());
    }

    /** Selects the first search result as a click does and presses one of the To / Cc / Bcc buttons. */
    static void pick(MessageComposer c, String button) throws Exception {
        flush();
        c.searchResultList.select(0);
        // List.select fires no ItemEvent, so one is posted by hand to make the composer react as
        // it does to a click.
        post(new ItemEvent(c.searchResultList, ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.SELECTED));
        click(c, button);
        flush();
    }

    @Test
    void addressSearchInAliasesAddsToCcAndBcc() throws Exception {
        frame = login();
        // team holds three localhost addresses and far one elsewhere, so the search below has more
        // matches than the cap allows.
        frame.prefs.aliases.put("team", "x@localhost,Why <y@localhost>,z@localhost");
        frame.prefs.aliases.put("far", "w@elsewhere.org");
        MessageComposer c = compose(frame);
        // Aliases is the scope the composer starts with.
        assertEquals("Aliases", c.searchScopeChoice.getSelectedItem());
        c.searchField.setText("LOCALHOST");
        c.maxResultsField.setText("x");
        click(c, "Start Search");
        // A non-numeric maximum count is refused with a warning before any search runs.
        assertEquals("Illegal maximum count for seach result.", warning());
        c.maxResultsField.setText("2");
        click(c, "Start Search");
        flush();
        // The cap of 2 holds back team's third match.
        assertEquals(2, c.searchResultList.countItems());
        pick(c, " To  ");
        // The expected headers show that a pick removes its result: the second pick at index 0
        // puts Why into Cc.
        pick(c, " Cc  ");
        c.searchField.setText("elsewhere");
        click(c, "Start Search");
        pick(c, " Bcc ");
        assertEquals("<x@localhost>|\"Why\" <y@localhost>|<w@elsewhere.org>",
            c.toList.formatAddresses() + "|" + c.ccList.formatAddresses() + "|" + c.bccList.formatAddresses());
    }

    @Test
    void aliasesExpandInEachAliasAndALoopEnds() {
        // Every AddressHeader shares the static config, so the test saves it and puts it back when
        // done.
        Preferences was = AddressHeader.config;
        try {
            Preferences p = new Preferences(null);
            p.aliases.put("a", "b, x@h.org");
            // a and b name each other, a loop the expansion has to end.
            p.aliases.put("b", "a; \"Why\" <y@h.org>");
            p.setValue("defaultdomain", "d.org");
            AddressHeader.config = p;
            AddressHeader h = new AddressHeader(0);
            h.setAddresses("a, c");
            assertEquals("<a@d.org>, \"Why\" <y@h.org>, <x@h.org>, <c@d.org>", h.formatAddresses());
            p.aliases.put("t", "n, x@h.org");
            p.aliases.put("u", "n");
            p.aliases.put("n", "z@h.org");
            h = new AddressHeader(0);
            h.setAddresses("t, u");
            assertEquals("<z@h.org>, <x@h.org>", h.formatAddresses());
        } finally {
            AddressHeader.config = was;
        }
    }
}
