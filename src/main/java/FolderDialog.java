/*
 * Lets the user pick a folder name from a sorted list, type a new one, or both, depending on which
 * labels the constructor receives. Every close, whether cancel, window close, confirmation or an
 * unusable directory, hides the dialog and posts an ACTION_EVENT with the dialog as target to the
 * main frame. The outcome is available through isCancelled, selectedFolder, newName and the static
 * lastSelected. Names ending in the frame's delimiter are treated as directories; they can be
 * expanded by asking the server for their children, and refresh() rebuilds and reshows the list
 * from mainFrame.folders.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.TextField;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Dialog for choosing an existing folder from a list or for entering a new name.
 **/

class FolderDialog extends Dialog {
   private boolean cancelled = false;
   MailFrame mainFrame;
   boolean ready = false;
   boolean hasInputField = false;
   String action;
   Panel panel;
   private TextField nameField;
   List folderList;
   /**
    * Shared by all instances, so a later dialog reopens with the previous choice selected; it
    * holds either a list item or the prefixed text typed in the field.
    */
   static String lastSelected = null; //Remembers list selection betw. calls
   private Button okButton, cancelButton;
   FolderDialog(MailFrame mf, String title, String message,
                    String listLabel, String inputLabel) {
       super(mf, title + " Folder", false);
       mainFrame = mf;
       action = title;
       setFont(UiUtil.dialogFont);
       GridBagLayout lo = new GridBagLayout();
       setLayout(lo);
       addNotify();
       int gy = 0;
       panel = new Panel();
       panel.setLayout(new FlowLayout(FlowLayout.LEFT));
       if (message != null) UiUtil.addToGrid(this,
          new Label(message), null,  0, gy++, 1, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER, 1.0, 0.0);
       if (listLabel != null) {
          // The trailing spaces widen the label's preferred size, so pack() leaves room for long
          // folder names.
          UiUtil.addToGrid(this,
            new Label(listLabel + "                                       "), null,
             0, gy++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
          folderList = new List(10, false);
          populateList();
          UiUtil.addToGrid(this, folderList,  null, 0, gy++, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
       }
       if (inputLabel != null) {
          hasInputField = true;
          if (listLabel != null)
             UiUtil.addToGrid( this,  new Label(""), null, 0, gy++, 1, 1,
             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
          UiUtil.addToGrid(this, new Label(inputLabel), null, 0, gy++, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
            // When the frame has a folder prefix, it is shown read-only before the input field,
            // and newName() puts the same prefix in front of the typed text.
            if (mainFrame.folderPrefix().length() > 0) {
               TextComponent tc = new TextField(mainFrame.folderPrefix() + " ");
               tc.setEditable(false);
               panel.add(tc);
            }
            nameField = new TextField(40);
            panel.add(nameField);
            UiUtil.addToGrid( this,  panel, null, 0, gy++, 1, 1,
               GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
             nameField.requestFocus();
          }
          // The OK button takes the first word of the title, so "Move to" gives a "Move" button; a
          // blank title has no token and the whole title is used instead.
          String firstWord;
          StringTokenizer st = new StringTokenizer(title);
          try {
             firstWord = st.nextToken();
          }
          catch (NoSuchElementException e) {
             firstWord = title;
          }
          okButton = new Button(firstWord);
          cancelButton = new Button("Cancel");
          panel = null;
          panel = new Panel();
          panel.setLayout(new FlowLayout(FlowLayout.CENTER));
          panel.add(okButton);
          panel.add(cancelButton);
          UiUtil.addToGrid(this,  panel, null, 0, gy++, 1, 1,
             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
          // A saved position is used only when both coordinates are positive; otherwise the dialog
          // opens at 150,150.
          if (mainFrame.folderWinPos.x > 0 && mainFrame.folderWinPos.y > 0)
             move(mainFrame.folderWinPos.x, mainFrame.folderWinPos.y);
          else
             move(150, 150);
          pack();
          // Only list-only dialogs reuse the saved size, and only if it is over 150 high and 20
          // wide; dialogs with an input field keep their packed size.
          if ( ! hasInputField) {
             Dimension d = mainFrame.folderWinSize;
             if (d.height > 150 && d.width > 20)
                this.resize(d);
          }
          show();
          ready = true;
   }

       /**
        * Once the constructor has finished, every layout pass of a list-only dialog records its
        * bounds in the main frame.
        */
       public void validate() {
          if (! hasInputField && ready) {
             mainFrame.rememberWindowBounds(this);
          }
          super.validate();
       }

       String selectedFolder() {
          if (folderList == null) return null;
          else return folderList.getSelectedItem();
       }
       /**
        * Returns an empty string, not null, when there is no input field; typed text is trimmed
        * and then prefixed.
        */
       String newName() {
          if (nameField == null) return "";
          else return mainFrame.folderPrefix() + nameField.getText().trim();
       }
       /**
        * True if the dialog was closed and an event was posted to the
        * main frame without the chosen folder being used (cancel, close,
        * or a directory that could not be handled).
        **/
       boolean isCancelled() { return cancelled; }
       public boolean handleEvent(Event e) {
          // Cancel and window close both set cancelled before the event is posted, and still save
          // the current list selection in lastSelected.
          if (e.id == Event.WINDOW_DESTROY ||
              (e.id == Event.ACTION_EVENT && e.target == cancelButton)) {
             cancelled = true;
             mainFrame.postEvent(new Event(this, Event.ACTION_EVENT, null));
             if (folderList != null && folderList.getSelectedIndex() >= 0)
                lastSelected = folderList.getSelectedItem();
             if (! hasInputField && ready) {
                mainFrame.rememberWindowBounds(this);
             }
             hide();
             return true;
          }
          boolean usingText = false;
          if (e.id == Event.ACTION_EVENT &&
              (e.target == okButton || e.target == folderList ||
               e.target == nameField))
           {
              // With a list present, a real selection is required even when text was typed; a
              // missing one, or the three-space entry, only moves focus to the list.
              if (folderList != null &&  (folderList.getSelectedIndex() < 0 ||
                  (folderList.getSelectedItem().equals("   ")))) {
                  folderList.requestFocus();
                  return true;
            }
            else if ( nameField != null &&
            	(e.target == okButton || e.target == nameField))
            {
                usingText = true;
                if (nameField.getText().length() == 0) {
                    nameField.requestFocus();
                    return true;
                }
                // Typed text takes precedence: once it is set here, the list branch below leaves
                // it in lastSelected.
                lastSelected = mainFrame.folderPrefix() +
	          nameField.getText().trim(); //return text on Enter or OK
	        }
            if (folderList != null && folderList.getSelectedIndex() >= 0)
            {
	          int pos = folderList.getSelectedIndex();
	          String name = folderList.getSelectedItem();
	          if (! usingText) {
	        	 lastSelected = name; //return the selected string
	        	 usingText = true;
	             }
                  // A directory is expanded instead of chosen when it was activated in the list
                  // itself or when the dialog is a View dialog.
                  if ( name.endsWith(mainFrame.delimiter ) &&
		           (e.target == folderList || action.equals("View"))) {
	              //Expand branch link in list (must be connected)
		          if (mainFrame.isConnected()) {
		            // The list command asks for the directory's children with the % wildcard; the
		            // entry is removed and the list stays hidden until refresh() repopulates and
		            // shows it.
		            mainFrame.send("list " + ResponseParser.quote(name) +
			                          " \"%\"", 25);
                    folderList.hide();
                    folderList.delItem(pos);
                  }
                  else {
	               hide();
	               cancelled = true;
	               mainFrame.postEvent(
	                  new Event(this, Event.ACTION_EVENT, null));
                   mainFrame.alert("Data not available while disconnected");
                 }
	            return true;
		         }
                  if ( name.endsWith(mainFrame.delimiter ) ) {
                       //Directories themselves cannot be opened
                       hide();
                       cancelled = true;
                       mainFrame.postEvent(
		          new Event(this, Event.ACTION_EVENT, null));
                       // With the title "Delete Folder", the alert reads "Cannot delete folder
                       // directory X.  Not supported."
                       mainFrame.alert("Cannot " + getTitle().toLowerCase()
                       + " directory " + name + ".  Not supported.");
                       return true;
                    }
             }
             // Reached on confirmation only; cancelled stays false, so isCancelled() reports
             // false.
             mainFrame.postEvent(new Event(this, Event.ACTION_EVENT, null));
             hide();
             if (! hasInputField && ready) {
                mainFrame.rememberWindowBounds(this);
             }
             return true;
          }
          return super.handleEvent(e);
   }
   private void populateList() {
      // Holds the mainFrame.folders monitor while the list is cleared and refilled.
      synchronized (mainFrame.folders) {
          Vector tmpNames = new Vector();  //temp array for sorting
          if (mainFrame.folders != null) {
            String s;
            int j;
            // Deleting from the last index down keeps the remaining indexes valid.
            for (int i = folderList.countItems()-1; i >= 0; i--) {
                //clear the list first
                folderList.delItem(i);
            }
            for (Enumeration e = mainFrame.folders.keys();
                     e.hasMoreElements(); ) {
                s = (String)e.nextElement();
                String t = s.toUpperCase();  //for sorting, use upper case
                // Insertion sort: tmpNames holds the upper-case form of each list item at the same
                // index, so order ignores case; "inbox" then "Drafts" yields Drafts, inbox. An
                // equal key goes before the existing entry.
                for (j = 0; j < folderList.countItems(); j++) {
                    if (t.compareTo((String)tmpNames.elementAt(j)) <= 0) {
                        folderList.addItem(s, j);
                        //add sorted string to temp array also
                        tmpNames.insertElementAt(t, j);
                        break;
                    }
                }
                if (j >= folderList.countItems()) {
                    folderList.addItem(s);
                    //add sorted string to temp array also
                    tmpNames.addElement(t);
                }
            }
            // Reselects the remembered folder only on an exact, case-sensitive match, and scrolls
            // it into view.
            if (lastSelected != null) {
               for (j = 0; j < folderList.countItems(); j++) {
                  if (lastSelected.equals(folderList.getItem(j))) {
                     folderList.select(j);
                     folderList.makeVisible(j);
                     break;
                  }
               }
            }
         }
         else {
            System.out.println("Nothing in mailboxes");
         }
      }
   }
   void refresh() {
      populateList();
      folderList.show();
      Dimension d = size();
      resize(d.width+5, d.height+1);
   }
}
