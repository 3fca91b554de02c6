/*
 * Lets the user edit mail aliases, each a name mapped to a comma-joined string of addresses.
 * reopen copies the aliases in prefs into a working table and fills a case-insensitively sorted
 * list through insertAlias. Add, Delete and Apply change only that copy until OK runs saveAliases,
 * which copies it back into prefs. handleEvent keeps the buttons in step with an edit state, and
 * hasUnsavedChanges blocks moving to another alias until the edit is applied or reset.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class AliasDialog extends Dialog {
	Button okButton;
	Button applyButton;
	Button resetButton;
	Button addButton, deleteButton;
	AddAliasDialog addDialog;
	TextArea addressText;
	Label statusLabel;
	List aliasList;
	/**
	 * Index of the alias whose addresses are shown in the text area, or -1 before the first
	 * reopen; hasUnsavedChanges compares against this entry rather than the current list
	 * selection.
	 */
	int lastSelected;
	/**
	 * Working copy of the aliases, from alias name to addresses joined with commas; prefs is
	 * written from it only in saveAliases.
	 */
	SerializableHashtable aliases;
	Preferences prefs;
	MailFrame frame;

	/**
	 * Compares the address text with the stored entries of the last shown alias, ignoring order:
	 * the counts must match and every stored entry must appear among the typed ones. For stored
	 * "x,y" and text "y\nx", both give two entries and each is found, so the result is false. No
	 * alias shown, or no stored entry for it, also gives false.
	 */
	private
	boolean hasUnsavedChanges() {
		if (lastSelected == -1) return false;
		String cur = aliasList.getItem(lastSelected);
		if (cur == null) return false;
		String curaddr = (String) aliases.get(cur);
		if (curaddr == null) return false;
		String itext = addressText.getText();
		Vector entered = new Vector();
		StringTokenizer t = new StringTokenizer(itext, ",;\n"); // entries as Apply splits them: "Name <addr>" holds a blank
		while (t.hasMoreTokens())
			entered.addElement(t.nextToken());
		Vector stored = new Vector();
		t = new StringTokenizer(curaddr, ",");
		while (t.hasMoreTokens())
			stored.addElement(t.nextToken());
		if (stored.size() != entered.size())
			return true;
		Enumeration en = stored.elements();
		while (en.hasMoreElements()) {
			String field = (String) en.nextElement();
			boolean found = false;
			Enumeration vn = entered.elements();
			while (vn.hasMoreElements()) {
				String s2 = (String) vn.nextElement();
				if (field.equals(s2))
					found = true;
			}
			if (!found)
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds the dialog from prefs each time it is shown by clearing the list, the text and the
	 * working table and then refilling them, so edits left over from an earlier Cancel are
	 * dropped.
	 */
	public void reopen() {
		lastSelected = 0;
		aliases = null;
		aliases = new SerializableHashtable();
		deleteButton.disable();
		aliasList.delItems(0, aliasList.countItems() - 1);
		addressText.setText("");
		if (prefs.aliases != null) {
			aliases = (SerializableHashtable) prefs.aliases.clone();
			Enumeration en = aliases.keys();
			while (en.hasMoreElements()) {
				String alias = (String) en.nextElement();
				insertAlias(alias);
			}
			if (aliasList.countItems() > 0) {
				deleteButton.enable();
				aliasList.select(0);
				showAddresses((String) aliases.get(aliasList.getItem(0)));
			}
		}
		statusLabel.setText("Alias adding, deleting, editing");
		pack();
		Dimension d = size();
		resize(d.width, d.height + 20);
		show();
		aliasList.requestFocus();
	}
	/**
	 * Dropping the reference makes the next Add build a new AddAliasDialog instead of reusing a
	 * disposed one.
	 */
	void closeAddDialog() {
		if (addDialog != null) {
			addDialog.hide();
			addDialog.dispose();
			addDialog = null;
		}
	}

	/**
	 * Shows a comma-joined address string with one entry per line. The tokenizer starts with
	 * whitespace delimiters, so an empty or blank string gives no lines, and the first nextToken
	 * call switches it to comma and semicolon. For "a@x, b@y" the text becomes "a@x\nb@y\n".
	 */
	void showAddresses(String addrs) {
		addressText.setText("");
		StringTokenizer st = new StringTokenizer(addrs);
		while (st.hasMoreTokens()) {
			String s = st.nextToken(",;");
			while (s.startsWith(" ")) {
				s = s.trim();
			}
			addressText.appendText(s + "\n");
		}
	}
	/**
	 * Copies the working table into prefs. It calls frame.storePreferences when prefs.hasCgi() is
	 * true and otherwise only reports that the change holds for this session. It then posts an
	 * action event from this dialog to the frame and asks the frame to close the dialog.
	 */
	void saveAliases() {
		prefs.aliases = null;
		prefs.aliases = (SerializableHashtable) aliases.clone();
		if (prefs.hasCgi()) {
			frame.storePreferences();
		} else {
			frame.status("Preferences changed for the current session.");
		}
		frame.postEvent(new Event(this, Event.ACTION_EVENT, null));
		frame.closeAliases();
	}
	/**
	 * Builds a non-modal dialog with a status row, the alias list with Add and Delete beside the
	 * address field with Apply and Reset, and a row of OK, Cancel and Help. handleEvent matches
	 * buttons by label, so Cancel and Help need no fields. reopen comes last because it uses the
	 * components made here, and it shows the dialog.
	 */
	AliasDialog(MailFrame f, Preferences p) {
		super(f, "Aliases", false);
		frame = f;
		prefs = p;
		lastSelected = -1;
		setLayout(new GridBagLayout());
		setFont(UiUtil.dialogFont);
		statusLabel = new Label("Alias adding, deleting, editing");
		aliasList = new List(9, false);
		addressText = new TextArea(10, 50);
		deleteButton = new Button("Delete");
		deleteButton.disable();
		addButton = new Button("Add");
		addButton.enable();
		applyButton = new Button("Apply");
		applyButton.disable();
		resetButton = new Button("Reset");
		resetButton.disable();
		aliases = null;
		okButton = new Button("OK");
		addDialog = null;
		UiUtil.addToGrid(this, statusLabel, null, 0, 0, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		Panel lc = new Panel();
		lc.setLayout(new GridBagLayout());
		UiUtil.addToGrid(lc, new Label("Aliases"), null, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		UiUtil.addToGrid(lc, aliasList, null, 0, 1, 1, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		Panel lbb = new Panel();
		lbb.setLayout(new FlowLayout(FlowLayout.CENTER));
		lbb.add(addButton);
		lbb.add(deleteButton);
		UiUtil.addToGrid(lc, lbb, null, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		UiUtil.addToGrid(this, lc, null, 0, 1, 1, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 1.0, 0.0);
		Panel rc = new Panel();
		rc.setLayout(new GridBagLayout());
		UiUtil.addToGrid(rc, new Label("Address(es) -- Comma or line separated"), null, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		UiUtil.addToGrid(rc, addressText, null, 0, 1, 2, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		Panel rcb = new Panel();
		rcb.setLayout(new FlowLayout(FlowLayout.CENTER));
		rcb.add(applyButton);
		rcb.add(resetButton);
		UiUtil.addToGrid(rc, rcb, null, 1, 3, 1, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		UiUtil.addToGrid(this, rc, null, 1, 1, 2, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		Panel bb = new Panel();
		bb.setLayout(new FlowLayout(FlowLayout.CENTER));
		bb.add(okButton);
		bb.add(new Button("Cancel"));
		bb.add(new Button("Help"));
		UiUtil.addToGrid(this, bb, null, 0, 4, 3, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		move(150, 150);
		reopen();
	}
	/**
	 * Handles keys only while the alias list has focus and returns true for all of them. Tab moves
	 * focus to the address field, and Up and Down move the selection within bounds. For three
	 * items with index 2 selected, Down leaves it at 2.
	 */
	public boolean keyDown(Event e, int key) {
		if (e.target == aliasList) {
			if (key == Event.TAB) {
				if (e.target == aliasList)
					addressText.requestFocus();
			} else {
				int cnt = aliasList.countItems();
				int si = aliasList.getSelectedIndex();
				if (key == Event.DOWN) { // down
					if (si < cnt - 1 && si >= 0)
						aliasList.select(si + 1);
				} else if (key == Event.UP && si > 0) { // up
					if (si <= cnt)
						aliasList.select(si - 1);
				}
				handleEvent(new Event(aliasList, Event.LIST_SELECT, null)); // as a click: show its addresses
			}
			return true;
		}
		return false;
	}
	/**
	 * Inserts the name before the first item that is not less than it, ignoring case, and returns
	 * its index. With [apple, Cherry], "banana" sorts after APPLE and before CHERRY, so it goes in
	 * at index 1. An equal name goes before the existing one, and a name after all items is
	 * appended.
	 */
	int insertAlias(String alias) {
		String testCh = alias.toUpperCase();
		int cnt;
		for (cnt = 0; cnt < aliasList.countItems(); cnt++) {
			int c = testCh.compareTo(aliasList.getItem(cnt).toUpperCase());
			if (c <= 0) {
				aliasList.addItem(alias, cnt);
				return cnt;
			}
		}
		if (cnt >= aliasList.countItems())
			aliasList.addItem(alias);
		return aliasList.countItems() - 1;
	}
	public boolean handleEvent(Event e) {
		int si = aliasList.getSelectedIndex();
		switch (e.id) {
		case Event.WINDOW_DESTROY :
			closeAddDialog();
			frame.closeAliases();
			return true;
		case Event.KEY_PRESS :
			// Typing in the address field starts an edit of the selected alias
			if (e.target instanceof TextArea) {
				if (aliasList.countItems() == 0) {
					statusLabel.setText(" Create new entries by pressing 'Add' ");
					return true;
				}
				if (si == -1) {
					statusLabel.setText(" You must select an alias to edit ");
					return true;
				}
				// Enters edit mode, in which Add, Delete and OK stay disabled until Apply or Reset
				// ends the edit.
				applyButton.enable();
				resetButton.enable();
				addButton.disable();
				deleteButton.disable();
				okButton.disable();
			}
			break;
		case Event.LIST_SELECT : {
			if (si == lastSelected) {
				return super.handleEvent(e);
			}
			// Puts the selection back on the shown alias so the pending edit is not lost.
			if (hasUnsavedChanges()) {
				WarningDialog.showWarning(frame, "Addresses have changed. Select 'Apply' to save or 'Reset' to discard changes.", this);
				aliasList.select(lastSelected);
				break;
			}
			String selectedAlias = aliasList.getSelectedItem();
			if (selectedAlias == null)
				return super.handleEvent(e);
			String addrs = (String) aliases.get(selectedAlias);
			if (addrs == null)
				return super.handleEvent(e);
			showAddresses(addrs);
			statusLabel.setText("Select 'Add', 'Delete', or edit the Address(es) field.");
			lastSelected = si;
			deleteButton.enable();
			addButton.enable();
			applyButton.disable();
			resetButton.disable();
			return super.handleEvent(e);
		}

		case Event.ACTION_EVENT :
			// A double-click on the list sends a List action event, which goes through the same
			// checks as a selection change.
			if (e.target instanceof List) {
				if (si == -1)
					statusLabel.setText(" You must select an alias to edit ");
				else {
					if (hasUnsavedChanges()) {
						WarningDialog.showWarning(frame, "Addresses have changed. Select 'Apply' to save or 'Reset' to discard changes.", this);
						if (lastSelected == -1) lastSelected = 0;
						aliasList.select(lastSelected);
						return true;
					}
					String selectedAlias = aliasList.getSelectedItem();
					if (selectedAlias == null)
						return false;
					String addrs = (String) aliases.get(selectedAlias);
					if (addrs == null)
						return false;
					showAddresses(addrs);
					lastSelected = si;
					statusLabel.setText("Select 'Add', 'Delete', or edit the Address(es) field.");
					addButton.enable();
					deleteButton.enable();
					applyButton.disable();
					resetButton.disable();
				}
			} else if (e.target instanceof Button) {
				// A button action carries its label as the argument, so the dispatch below depends
				// on the exact button texts.
				String b = (String) e.arg;
				if (b.equals("Add")) {
					if (si >= 0 && hasUnsavedChanges()) {
						WarningDialog.showWarning(frame, "Addresses have changed. Select 'Apply' to save or 'Reset' to discard changes.", this);
						return true;
					}
					if (addDialog == null)
						addDialog = new AddAliasDialog(frame, this);
					else
						addDialog.reset();
				} else
					if (b.equals("Delete")) {
						if (si == -1)
							statusLabel.setText(" You must select an alias to delete ");
						else {
							String s = aliasList.getItem(si);
							if (s == null) return false;
							aliases.remove(s);
							aliasList.delItem(si);
							applyButton.disable();
							resetButton.disable();
							okButton.enable();
							addButton.enable();
							statusLabel.setText("Clicking 'OK' will remove alias from server.");
							int cnt = aliasList.countItems();
							if (cnt == 0) {
								deleteButton.disable();
								showAddresses("");
							} else {
								// Keeps the selection at the same position, or on the new last
								// item when the last one was removed. Deleting index 2 of three
								// leaves two items, so index 1 is selected.
								if (cnt <= si)
									si = cnt - 1;
								deleteButton.enable();
								aliasList.select(si);
								showAddresses((String) aliases.get(aliasList.getItem(si)));
								lastSelected = si;
							}
						}
					} else if (b.equals("Apply")) {
						if (si >= 0) {
							// Normalizes the text into the stored form by splitting on comma,
							// semicolon or newline, trimming each entry and joining them with
							// commas. For "a@x\n b@y;c@z" the alias maps to "a@x,b@y,c@z", and the
							// field is then redrawn from that value.
							StringTokenizer st = new StringTokenizer(addressText.getText());
							StringBuffer sb = new StringBuffer();
							while (st.hasMoreTokens()) {
								String s = st.nextToken(",;\n");
								if (s.length() > 0) {
									while (s.startsWith(" ")) {
										s = s.trim();
									}
									if (sb.length() > 0)
										sb.append(",");
									sb.append(s);
								}
							}
							aliases.put(aliasList.getSelectedItem(), sb.toString());
							showAddresses(sb.toString());
							applyButton.disable();
							resetButton.disable();
							addButton.enable();
							deleteButton.enable();
							statusLabel.setText("Alias updated.");
						} else
							statusLabel.setText("You must select an alias to update.");
						okButton.enable();
					} else
						if (b.equals("Reset")) {
							closeAddDialog();
							// Restores the stored addresses of the selected alias, or clears the
							// field when the table has no entry for it.
							if (si >= 0 && !aliases.containsKey(aliasList.getSelectedItem()))
								addressText.setText("");
							else
								showAddresses((String) aliases.get(aliasList.getSelectedItem()));
							applyButton.disable();
							resetButton.disable();
							okButton.enable();
							addButton.enable();
							deleteButton.enable();
						} else
							if (b.equals("Cancel")) {
								closeAddDialog();
								frame.closeAliases();
							} else
								if (b.equals("OK")) {
									closeAddDialog();
									saveAliases();
								} else
									if (b.equals("Help")) {
										frame.showHelp();
									}
				return true;
			}
			break;
		}
		return super.handleEvent(e);
	}
	/**
	 * Does an exact, case-sensitive scan of the list items, unlike the case-insensitive ordering
	 * in insertAlias, so "Bob" and "bob" count as different aliases.
	 */
	boolean containsAlias(String alias) {
		int cnt = aliasList.countItems();
		for (int i = 0; i < cnt; i++) {
			String s = aliasList.getItem(i);
			if (s.equals(alias))
				return true;
		}
		return false;
	}
	/**
	 * Adds the alias with an empty address string and selects it. lastSelected becomes its index,
	 * and both an empty text and an empty stored string yield no entries, so hasUnsavedChanges is
	 * false until the user types.
	 */
	void newAlias(String alias) {
		int ind = insertAlias(alias);
		aliases.put(alias, "");
		addressText.setText("");
		int oldsel = aliasList.getSelectedIndex();
		if (oldsel >= 0)
			aliasList.deselect(oldsel);
		aliasList.select(ind);
		lastSelected = ind;
		deleteButton.enable();
		statusLabel.setText("Enter address(es) to expand to.");
		addressText.requestFocus();
	}
}
