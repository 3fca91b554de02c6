/*
 * Checks the message list's sorting, view filters and group selection, plus two helper structures,
 * using a frame built without its constructor. setUp gives the frame only the fields the test
 * sets, puts four messages with different status, flags, sizes, dates and subjects into one
 * folder, and hands that folder to the list. Each test sets sortKey or viewKey, calls refresh, and
 * reads the rows back through column 1.
 */
import java.awt.CheckboxMenuItem;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

// Needs a display (xvfb-run): the list's sort menu items are AWT menu items.
class MessageListTest {

    private MailFrame frame;
    private MessageListView list;

    // MailFrame's only constructor starts the whole applet, so the test takes an unconstructed one
    // and gives it just the fields the list uses.
    private static MailFrame bareFrame() throws Exception {
        // sun.misc.Unsafe is reached by reflection, and allocateInstance creates the object
        // without running any constructor, so every field stays null, zero or false until setUp
        // sets it.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return (MailFrame) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, MailFrame.class);
    }

    private static MailMessage message(MailFolder folder, int number, int status, boolean recent, boolean seen,
            boolean deleted, boolean cached, boolean found, int size, long date, String subject) {
        MailMessage m = new MailMessage(null, folder, number, null);
        m.status = status;
        m.recent = recent;
        m.seen = seen;
        m.deleted = deleted;
        // The cached and found arguments are stored in textPartId and modified; putMessage then
        // adds the message to the folder.
        m.textPartId = cached ? "" : "1";
        m.modified = found;
        m.size = size;
        m.date = new Date(date);
        m.subject = subject;
        folder.putMessage(m);
        return m;
    }

    @BeforeEach
    void setUp() throws Exception {
        frame = bareFrame();
        frame.savedColWidths = "";
        frame.selectedSummary = "";
        frame.readWindows = new Vector();
        frame.sortItems = new CheckboxMenuItem[MessageListView.SORT_NAMES.length];
        for (int i = 0; i < frame.sortItems.length; i++) {
            frame.sortItems[i] = new CheckboxMenuItem(MessageListView.SORT_NAMES[i]);
        }
        list = new MessageListView(frame);
        frame.messageList = list;
        list.resize(600, 300);
        MailFolder folder = new MailFolder("INBOX", null, true);
        // Sorted ascending, the statuses give 3, 2, 1, 4, the sizes give 2, 4, 1, 3 and the dates
        // give 3, 1, 4, 2. These are the orders expected below for keys 1, 4 and 5.
        message(folder, 1, 3, true, false, false, false, true, 3000, 2000L, "Re: beta");
        message(folder, 2, 1, false, true, false, true, true, 100, 4000L, "alpha");
        message(folder, 3, 0, false, true, true, true, false, 20000, 1000L, "delta");
        message(folder, 4, 4, true, false, false, true, false, 500, 3000L, "charlie");
        list.folder = folder;
    }

    private int[] rows() {
        int[] numbers = new int[list.getRowCount()];
        for (int i = 0; i < numbers.length; i++) {
            // Rows start at 1, and column 1 holds the message object itself.
            numbers[i] = ((MailMessage) list.getCellValue(1, i + 1)).number();
        }
        return numbers;
    }

    private int[] selected() {
        MailMessage[] messages = list.selectedMessages();
        int[] numbers = new int[messages.length];
        for (int i = 0; i < messages.length; i++) {
            numbers[i] = messages[i].number();
        }
        // Sorting makes the check independent of the order in which selectedMessages returns the
        // messages.
        Arrays.sort(numbers);
        return numbers;
    }


    @Test
    void rowsComeInTheOrderOfEachSortKey() {
        MessageListModel model = (MessageListModel) list.getModel();
        // Keys 2 and 3 have no fixed order here, so only the pairwise check runs for them; the
        // model's compare takes the key plus one. Key 6 gives 2, 1, 4, 3, which is alphabetical
        // once the "Re: " of message 1 is left out.
        int[][] expected = { {1, 2, 3, 4}, {3, 2, 1, 4}, null, null, {2, 4, 1, 3}, {3, 1, 4, 2}, {2, 1, 4, 3} };
        for (int key = 0; key < MessageListView.SORT_NAMES.length; key++) {
            list.sortKey = key;
            list.refresh();
            assertEquals(4, list.getRowCount());
            if (expected[key] != null) {
                assertArrayEquals(expected[key], rows(), "sort key " + key);
            }
            for (int row = 1; row < 4; row++) {
                assertTrue(model.compare(list.getCellValue(1, row), list.getCellValue(1, row + 1), key + 1) <= 0, "sort key " + key);
            }
        }
        // The loop ends on key 6, so row 1 holds message 2 and column 7 shows its subject.
        assertEquals("alpha", list.getCellText(7, 1));
    }

    @Test
    void viewFiltersAndSelectGroupsPickTheMatchingMessages() {
        // Entry i is both the set shown by view i and the set picked by select group i. View 1
        // keeps the two messages made recent, view 2 the three not deleted, and view 5 the two
        // made with found true.
        int[][] expected = { {1, 2, 3, 4}, {1, 4}, {1, 2, 4}, {2, 3, 4}, {1}, {1, 2}, {1} };
        for (int view = 0; view < MessageListView.VIEW_NAMES.length; view++) {
            list.viewKey = view;
            list.refresh();
            int[] shown = rows();
            Arrays.sort(shown);
            assertArrayEquals(expected[view], shown, "view " + MessageListView.VIEW_NAMES[view]);
        }
        // View 0 shows all four messages, so every group is picked from the whole folder.
        list.viewKey = 0;
        list.refresh();
        for (int group = 0; group < MessageListView.SELECT_NAMES.length; group++) {
            list.selectGroup(group);
            assertArrayEquals(expected[group], selected(), "select " + MessageListView.SELECT_NAMES[group]);
        }
    }

    @Test
    void settingRowsThatMergeRunsKeepsTheRowsBefore() {
        // rows 0-4 hold 0,1,0,1,1: row 2 joins both neighbours, row 3 then lies in the run before it
        RunList marks = new RunList(5, 0);
        marks.setValueAt(1, 1);
        marks.setValueAt(3, 1);
        marks.setValueAt(4, 1);
        // After this call, rows 1 to 4 all hold 1 in one run, and row 0 keeps 0.
        marks.setRange(2, 1, 2, 1);
        assertEquals(0, marks.getValue(0));
        assertEquals(1, marks.startOfValue(1));
        assertEquals(4, marks.lastRowOfValue(1));
    }

    @Test
    void aGridBuiltEmptyTakesRowsAndColumns() {
        HeaderedGrid grid = new HeaderedGrid();
        grid.insertRows(1, 2);
        grid.insertColumns(1, 3);
        grid.setCell(3, 2, "cell");
        assertEquals("cell", grid.getCellText(3, 2));
    }
}
