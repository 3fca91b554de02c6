/*
 * Shows a folder's messages as a sortable, filterable, multi-select table and keeps the selection
 * across rebuilds. refresh rebuilds the rows from the folder through the view filter, marks the
 * selected messages in their cacheId, sorts by the chosen column and then reselects the marked
 * messages in their new rows, while the model turns each row's message into text. Methods that
 * read or change rows synchronize on lock, which the constructor sets to the owning frame, and
 * mouse-move events skip that lock. fitColumns shares spare width between the address column and
 * the last column, and remembers size and visible rows so that it does nothing unless one of them
 * changed.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

class MessageListView extends TablePanel {
	// keep track of size and position to avoid uneeded resize events
	int lastBottomRow;
	private boolean selecting = false;
	/**
	 * Extra width per column, counted in widths of the letter 'o', added to the header label width
	 * when no saved widths exist.
	 */
	static final int[] columnCharWidths = { 1, 1, 1, 14, 3, 7, 25 };
	static final String[] columnHeaders = { "###", "Status", "C", "From",
			"Size", "Date", "Subject" };
	/**
	 * 1 for ascending and -1 for descending; a header click on the current sort column flips it.
	 */
	private int sortDirection2 = 1;
	/**
	 * Set by selectGroup so that the next refresh replaces the selection with the rows matching
	 * selectFilter.
	 */
	private boolean selectPending = false;
	static final String[] SORT_NAMES = { "IMAP Number", "Status", "Cached",
			"From", "Size", "Date", "Subject" };
	int lastTopRow;
	/**
	 * Filter number used by refresh, in the order of VIEW_NAMES.
	 */
	int viewKey;
	/**
	 * One-based column that shows the sender, or the recipient in the record folder.
	 */
	static int addressColumn = 4;
	int lastWidth;
	static final String[] VIEW_NAMES = { "All", "New", "Non-deleted", "Cached",
			"Non-cached", "Found", "Unread" };
	private MailFrame mailFrame;
	/**
	 * Alignment flags for each column, passed to setAlignFlags.
	 */
	static final int[] columnStyles = { 2, 1, 1, 1025, 2, 1025, 1025 };
	/**
	 * Zero-based column index; table calls take sortKey + 1.
	 */
	int sortKey;
	private MessageListModel tableModel;
	private boolean initialized = false;
	int lastHeight;
	private int selectFilter = -1;
	static final String[] SELECT_NAMES = { "All", "New", "Non-deleted", "Cached",
			"Non-cached", "Found", "Unread" };
	MailFolder folder;
	/**
	 * True while refresh runs, so selection events caused by the rebuild do not repaint the frame.
	 */
	private boolean refreshing = false;

	/**
	 * Used when no folder is given, so folder is never null.
	 */
	static MailFolder emptyFolder = new MailFolder("", null, false);

	void fitColumns(boolean force) {
		int bottomRow = getLastVisibleCell().y;
		int topRow = getFirstVisibleCell().y;
		Dimension d = size();
		if (force || d.width != lastWidth || d.height != lastHeight
				|| lastBottomRow != bottomRow || lastTopRow != topRow) {
			int c = getColumnCount();
			// The 16 pixels kept for a scrollbar are dropped only when every row is visible
			// starting from the first.
			int scrollWidth = ((bottomRow >= getRowCount() && topRow <= 1) ? 0 : 16);
			int freeSpace = d.width - scrollWidth - getColumnWidthSpan(1, c);
			// without force the free space is shared between the last and the "From" column
			int half = freeSpace / 2;
			// With force all free space goes to the last column; without it half goes to the
			// address column, so 100 free pixels with widths 150 and 200 give 200 and 250.
			int addressWidth = force ? 0 : (half + getColumnWidth(addressColumn));
			int lastColumnWidth = force ? (freeSpace + getColumnWidth(c))
					: (freeSpace - half + getColumnWidth(c));
			// Below 20 pixels for either target column, horizontal scrolling is used instead of
			// squeezing the columns.
			if (lastColumnWidth < 20 || (!force && addressWidth < 20)) {
				setScrollMode(1);
			}
			if (lastColumnWidth > 20 && (force || addressWidth > 20)) {
				setScrollMode(0);
				setColumnWidth(c, lastColumnWidth, true, false);
				if (!force) {
					setColumnWidth(addressColumn, addressWidth, true, false);
				}
			}
			try {
				repaint();
			} catch (NullPointerException e) {
			}
			// Size is read again after repainting so the next call compares against the current
			// values.
			Dimension d1 = size();
			lastBottomRow = bottomRow;
			lastTopRow = topRow;
			lastWidth = d1.width;
			lastHeight = d1.height;
		}
	}

	void setFolder(MailFolder f) {
		folder = f == null ? emptyFolder : f;

		// the sent folder shows the recipient instead of the sender
		if (folder.getName().equals(
				mailFrame.folderPrefix()
						+ mailFrame.prefs.getString("record"))) {
			setColumnLabel(addressColumn, "To", true);
			tableModel.altMode = 1;
		} else {
			setColumnLabel(addressColumn, columnHeaders[addressColumn - 1], true);
			tableModel.altMode = 0;
		}

		// Old rows are dropped here and are filled again only by refresh.
		deleteRows(1, getRowCount());
	}

	private MailMessage findMessage(int type) {
		/* from is used to search from a specific row. */
		int from = 0;
		// The search starts just after the single selected row, or at row 1 when zero or several
		// rows are selected.
		Vector selectedRows = getSelectedRows();
		if (selectedRows != null && selectedRows.size() == 1)
			from = ((Integer) selectedRows.firstElement()).intValue();
		for (int i = from + 1; i <= getRowCount(); i++) {
			MailMessage m = (MailMessage) getCellValue(1, i);
			if (m != null)
				switch (type) {
				case 0:
					return m;
				case 1:
					if (m.modified)
						return m;
					break;
				case 2:
					if (!m.seen)
						return m;
					break;
				}
		}
		return null;
	}

	public boolean action(Event e, Object arg) {
		if (e instanceof TableEvent) {
			TableEvent te = (TableEvent) e;
			// Codes match TableEvent.paramString: 57 column resized, 58 header sort click, 59
			// selection changed, 51 double click.
			switch (te.getEventCode()) {
			case 57:
				fitColumns(true);
				break;
			case 58:
				// The menu check mark moves from the old sort column to the new one.
				mailFrame.sortItems[sortKey].setState(false);
				int direction = 1;
				// A click on the current sort column flips the direction; a new column starts
				// ascending.
				if ((te.getColumn() - 1) == sortKey)
					direction = (sortDirection2 == 1) ? -1 : 1;
				sortDirection2 = direction;
				sortKey = te.getColumn() - 1;
				mailFrame.sortItems[sortKey].setState(true);
				refresh();
				mailFrame.repaintReaders(null);
				break;
			case 59:
				if (!refreshing)
					mailFrame.repaint();
				break;
			case 51:
				mailFrame.readSelected();
				break;
			}
			return true;
		}

		return super.action(e, arg);
	}

	MailMessage nextMessage() {
		return findMessage(0);
	}

	void setupColumns() {
		Font messageFont = UiUtil.messageFont;
		Color foreground = UiUtil.defaultTextColor;
		Color exposedBackground = UiUtil.defaultBackground;
		Font boldFont = new Font(UiUtil.messageFont.getName(), Font.BOLD, UiUtil.messageFont
				.getSize());
		FontMetrics fm = getFontMetrics(boldFont);
		Color headerForeground = Color.black;
		Color headerBackground = Color.lightGray;
		TextStyle headerStyle = getHeaderStyle();
		// The header uses a bold form of the message font, and the top margin is sized to that
		// font.
		headerStyle.setFont(boldFont);
		headerStyle.setForeground(headerForeground);
		headerStyle.setBackground(headerBackground);
		headerStyle.setAlignFlags(1);
		setHeaderStyle(headerStyle, false);
		setTopMargin(fm.getHeight() + 4);
		setDefaultColor(exposedBackground);

		for (int i = 1; i <= getColumnCount(); i++) {
			TextStyle columnStyle = this.getCellStyle(i, 0);
			columnStyle.setFont(messageFont);
			columnStyle.setForeground(foreground);
			columnStyle.setBackground(exposedBackground);
			columnStyle.setAlignFlags(columnStyles[i - 1]);
			setColumnStyle(i, columnStyle, false);
			// only set the width when no saved column widths exist
			if (mailFrame.savedColWidths.length() <= 0) {
				// Width is the label width plus columnCharWidths[i - 1] widths of 'o'.
				int columnWidth = fm.stringWidth(getColumnLabel(i));
				columnWidth += fm.charWidth('o') * columnCharWidths[i - 1];
				setColumnWidth(i, columnWidth, true, false);
			}
		}
		setHeaderHeight(-1);
		// The first call comes from the constructor before initialized is set, so the panel is
		// sized to all columns and 14 rows instead of being repainted.
		if (initialized) {
			repaint();
		} else {
			resize(getColumnWidthSpan(1, columnHeaders.length),
					14 * getRowHeight(0));
		}
	}

	private boolean matchesFilter(MailMessage message, int filter) {
		// Filter numbers follow VIEW_NAMES; 3 and 4 use the same cached test as column 3 of the
		// model, and unknown numbers match every message.
		switch (filter) {
		case 0:
			return true;
		case 1:
			if (message.recent && !message.seen)
				return true;
			else
				return false;
		case 2:
			if (message.deleted)
				return false;
			else
				return true;
		case 3:
			if (message.bodyLoaded || message.textPartId.length() == 0)
				return true;
			else
				return false;
		case 4:
			if (message.bodyLoaded || message.textPartId.length() == 0)
				return false;
			else
				return true;
		case 5:
			return message.modified;
		case 6:
			if (message.status != 3)
				return false;
			else
				return true;
		}
		return true;
	}

	boolean expunged(String s) {
		try {
			// A number closes that message's read window, notifies compose windows and removes the
			// message.
			int msgNum = Integer.parseInt(s);
			mailFrame.closeReadWindow(msgNum);
			mailFrame.notifyComposeWindows(msgNum);
			folder.removeMessage(msgNum);
			return true;
		} catch (NumberFormatException e) {
			// "ALL" removes every message flagged deleted, walking from the highest index down;
			// any other text returns false.
			if (s.equals("ALL")) {
				for (int i = folder.getHighestIndex(); i > 0; i--) {
					MailMessage m = folder.message(i);
					if(m!=null&&m.deleted){
					mailFrame.closeReadWindow(i);
					mailFrame.notifyComposeWindows(i);
					folder.removeMessage(i);
					}
				}
				return true;
			}
		}
		return false;

	}

	public boolean keyDown(Event e, int key) {
		if (e.id == Event.KEY_PRESS
				&& key == Event.DELETE) {
			// Delete marks the selected messages through the frame rather than removing rows here.
			mailFrame.setSelectedDeleted(selectedMessages(), true);
			return true;
		} else

			return super.keyDown(e, key);
	}

	MailMessage selectedMessage() {
		MailMessage[] s = selectedMessages();
		if (s.length == 1)
			return s[0];
		return null;
	}

	void refresh() {
		synchronized (lock) {
			refreshing = true;
			// One slot more than messageCount; matching messages fill it from the front, highest
			// index first.
			MailMessage[] m = new MailMessage[folder.messageCount() + 1];
			int c = 0;
			for (int i = folder.getHighestIndex(); i > 0; i--) {
				MailMessage message = folder.message(i);
				if (message == null)
					continue;
				if (matchesFilter(message, viewKey))
					m[c++] = message;
				// cacheId is reused as a mark: cleared for every message here, set to 1 for rows
				// selected now, and read after sorting to reselect the same messages in their new
				// rows.
				message.cacheId = 0;
			}
			if (selectPending) {
				// A pending group select replaces the current selection with the rows matching
				// selectFilter.
				clearSelection();
			}
			int tc = getRowCount();
			for (int i = 1; i <= tc; i++) {
				MailMessage message = (MailMessage) getCellValue(1, i);
				if (selectPending && matchesFilter(message, selectFilter))
					selectRow(i, false);
				if (isRowSelected(i)) {
					message.cacheId = 1;
				}
			}
			selectPending = false;
			// Rows past the new count are removed before the rest are overwritten.
			if (c < tc)
				deleteRows(c + 1, tc - c);
			for (int i = 1; i <= c; i++) {
				// setRow skips rows that already hold the same message.
				setRow(i, m[i - 1], false);
			}
			sortByColumn(sortKey + 1, false, sortDirection2);
			for (int i = 1; i <= c; i++) {
				MailMessage message = (MailMessage) getCellValue(1, i);
				if (message.cacheId == 1)
					selectRow(i, false);
			}

			fitColumns(false);
			try {
				repaint();
				mailFrame.repaint();
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			refreshing = false;
		}
	}

	public boolean handleEvent(Event e) {
		// avoid guarding mouse-moved events
		switch (e.id) {
		case Event.MOUSE_MOVE:
		case Event.MOUSE_DRAG:
		case Event.MOUSE_ENTER:
		case Event.MOUSE_EXIT:
			return super.handleEvent(e);
		default:
			synchronized (lock) {
				return super.handleEvent(e);
			}
		}
	}

	MailMessage nextFound() {
		return findMessage(1);
	}

	boolean selectMessage(MailMessage m) {
		if (m == null)
			return false;
		MailMessage[] ma = new MailMessage[1];
		ma[0] = m;
		return selectMessages(ma);
	}

	MailMessage selectNextAfter(MailMessage m) {
		// Selects m, then the message in the next row, which clears m, and returns it; if no row
		// follows, m stays selected and is returned, and null comes back when m is not in the
		// table.
		synchronized (lock) {
			if (!selectMessage(m))
				return null;
			// make sure no other messages are selected
			selectMessage(nextMessage());
			return selectedMessage();
		}
	}

	void clearFound() {
		folder.clearDirtyFlags();
		clearSelection();
	}

	
	void clearSelection() {
		clearSelection(true);
	}

	MessageListView(MailFrame mf) {
		super(0, columnHeaders.length);

		// lock, set below to the frame, is the object every synchronized block here uses;
		// initialized is set last so setupColumns sizes instead of repainting.
		mailFrame = mf;
		folder = emptyFolder;
		tableModel = new MessageListModel(0, columnHeaders.length);
		setModel(tableModel, false);
		setSelectionColor(Color.blue);
		setRowSelectable(true);
		setMultiSelectable(true);
		setCellsEditable(false);
		setCellSelectable(false);
		setNumberedRows(false);
		setBorderVisible(false);
		setHorizontalLines(false);
		setVerticalLines(false);
		setScrollMode(0);
		setCellPadding(new Point(2, 1));
		for (int i = 1; i <= columnHeaders.length; i++) {
			setColumnLabel(i, columnHeaders[i - 1], false);
		}
		this.setAllColumnsEnabled(true);
		sortByColumn(sortKey + 1, false, 1);
		setupColumns();
		lock = mf;
		initialized = true;
	}

	boolean selectMessages(MailMessage[] ma) {
		synchronized (lock) {
			// selecting makes selectFirstUnread ignore calls while this runs; nulls and messages
			// not in the table are skipped, and the result tells whether any row was selected.
			selecting = true;
			boolean b = false;
			clearSelection();
			for (int i = 0; i < ma.length; i++)
				if (ma[i] != null)
					for (int j = 1; j <= getRowCount(); j++) {
						if (ma[i] == getCellValue(1, j)) {
							selectRow(j, true);
							scrollToRow(j);
							b = true;
							break;
						}
					}
			selecting = false;
			return b;
		}
	}

	void selectFirstUnread() {
		// ignore the call while a selection is in progress
		if (selecting)
			return;
		MailMessage[] selected = selectedMessages();
		if (selected.length == 0)
			selectMessage(nextUnread());
	}

	String folderName() {
		return folder.getName();
	}

	MailMessage[] selectedMessages() {
		synchronized (lock) {
			// Selected row numbers map to the messages in column 1; with no selection the array is
			// empty.
			Vector selectedRows = getSelectedRows();
			if (selectedRows != null) {
				MailMessage[] s = new MailMessage[selectedRows.size()];
				Enumeration e = selectedRows.elements();
				int i = 0;
				while (e.hasMoreElements()) {
					int index = ((Integer) e.nextElement()).intValue();
					s[i++] = (MailMessage) getCellValue(1, index);
				}
				return s;
			}
			return new MailMessage[0];
		}
	}

	public void setRow(int row, MailMessage m, boolean force) {
		// The table grows when row lies past its end, and every column of the row gets the same
		// message.
		if (row > getRowCount())
			setRowCount(row, false);
		if (force || getCellValue(1, row) != m) {
			for (int i = 1; i <= getColumnCount(); i++) {
				setCellValue(i, row, m, false);
			}
		}
	}

	MailMessage nextUnread() {
		return findMessage(2);
	}

	int messageCount() {
		// This is the folder's highest index, not the number of rows shown.
		return folder.getHighestIndex();
	}

	void selectGroup(int type) {
		selectPending = true;
		selectFilter = type;
		refresh();
	}

	MailMessage[] messagesWith(int filterType) {
		synchronized (lock) {
			// One slot more than messageCount, filled from the front with matching messages; the
			// unused tail stays null.
			MailMessage[] m = new MailMessage[folder.messageCount() + 1];
			int c = 0;
			for (int i = folder.getHighestIndex(); i > 0; i--) {
				MailMessage mm = folder.message(i);
				if (mm != null&&matchesFilter(mm, filterType))
					m[c++] = mm;
			}
			return m;
		}
	}

}
