/*
 * Shows a non-modal, four-tab dialog and turns the user's choices into an IMAP SEARCH command,
 * which it hands to the main window's search method. Find Next then steps through found messages
 * through the main window's message list. buildSearchCriteria collects the criteria, each starting
 * with a newline, and uses appendCriterion to quote a value or send it as a literal. The Find
 * handler then flattens the string to one line, except inside literals. The shared inputs array
 * lets focus on any input disable Find Next, and lets the advanced checkbox disable or enable
 * every input at once.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;

// A dialog with user interface elements for generating
// an IMAP search command.  After a search, the "Find Next"
// button steps through the found messages.

public class FindDialog extends Dialog {

   /**
    * Owning frame: the dialog repaints it, calls its search and status methods, and steps through
    * its message list.
    */
   MailFrame mainWindow;

   /**
    * Disabled at construction, when any registered input gains focus, on New Search, on Find, and
    * when no found message is left; enableFindNext is the only method here that turns it on.
    */
   Button findNextButton;

   TabPanel tabs;  // the tab panel in the top half of the dialog

   // Contents of "Advanced" panel
   Checkbox useImapSearchCheckbox;
   /**
    * Its text is appended raw, neither quoted nor made a literal, as the last criterion.
    */
   TextField imapNumberField;
   /**
    * Enabled only while useImapSearchCheckbox is on; Find then sends its text as typed, after
    * "search ".
    */
   TextArea advancedText;

   // Contents of "Text & Status" panel.
   TextField findText;
   /**
    * Order matters: buildSearchCriteria switches on the selected index, 0 through 3, in this
    * order.
    */
   static String [] searchInOptions = {
      "Subject and Body", "Subject Only", "Body Only",
      "Complete Header and Body"
   };
   Choice searchInChoice;
   /**
    * Parallel by index to statusSearchKeys, so both arrays must keep the same length and order.
    */
   static String [] statusOptions = {
      "Any", "New", "Seen", "Answered", "Unread", "Deleted"
   };
   /**
    * Index 0 ("Any") maps to an empty key, which adds no status criterion; "Unread" maps to a
    * compound of four NOT keys.
    */
   static String [] statusSearchKeys = {
      "", "NEW", "SEEN", "ANSWERED",
      "NOT DELETED NOT ANSWERED NOT SEEN NOT RECENT", "DELETED"
   };
   Choice statusChoice;

   // Contents of "Address" panel
   TextField toField, ccField, bccField, fromField;

   // Contents of "Date & Size" panel
   Checkbox receivedCheckbox, datedCheckbox;
   TextField beforeField, afterField, dateOnField;
   Choice sizeChoice;
   /**
    * Parallel to sizeChoice's three items; the blank item at index 0 adds no size criterion.
    */
   static String [] sizeComparators = { "", "LARGER", "SMALLER" };
   TextField sizeField;

   Button findButton, cancelButton, newSearchButton;

   /**
    * Filled in creation order by the constructor's inputCounter; the four tabs register exactly 15
    * controls, so a new input needs a bigger array or the constructor throws
    * ArrayIndexOutOfBoundsException.
    */
   Component [] inputs = new Component[15];

   public void show()
   {
      // Repaints the main window after showing the dialog; the constructor's show call runs this
      // override too.
      super.show();
      mainWindow.repaint();
   }

   // Construct an IMAP search command from the criteria set by the user.
   private String buildSearchCriteria()
   {
      // Each criterion starts with "\n", so a non-empty result always begins with a newline, which
      // callers either strip or turn into the space after "search". The order is status, text,
      // addresses, dates, size and number.
      StringBuffer criteria = new StringBuffer();

      String selectedStatusSearch =
                statusSearchKeys[statusChoice.getSelectedIndex()];
      // An empty key, from "Any", adds nothing.
      if (selectedStatusSearch.length() > 0)
         criteria.append("\n" + selectedStatusSearch);

      String phrase = findText.getText();
      if (phrase.length() > 0)
      {
         switch (searchInChoice.getSelectedIndex())
         {
 // "Subject and Body" yields "\nOR SUBJECT <p> BODY <p>", matching either field, where <p> is the
 // phrase as appendCriterion renders it.
 case 0:  appendCriterion(criteria, "\nOR SUBJECT ", phrase);
          appendCriterion(criteria, " BODY ", phrase);
          break;
 case 1:  appendCriterion(criteria, "\nSUBJECT ", phrase);
          break;
 case 2:  appendCriterion(criteria, "\nBODY ", phrase);
          break;
 case 3:  appendCriterion(criteria, "\nTEXT ", phrase);
          break;
         }
      }

      // appendCriterion skips blank fields, so only filled-in addresses add criteria.
      appendCriterion(criteria, "\nTO ", toField.getText());
      appendCriterion(criteria, "\nCC ", ccField.getText());
      appendCriterion(criteria, "\nBCC ", bccField.getText());
      appendCriterion(criteria, "\nFROM ", fromField.getText());

      // "received" gives the keys BEFORE, SINCE and ON, and "dated" gives SENTBEFORE, SENTSINCE
      // and SENTON. Only receivedCheckbox is read, since the two share a CheckboxGroup.
      String sentPrefix = (receivedCheckbox.getState() ? "\n" : "\nSENT");
      appendCriterion(criteria, sentPrefix+"BEFORE ", beforeField.getText());
      appendCriterion(criteria, sentPrefix+"SINCE ", afterField.getText());
      appendCriterion(criteria, sentPrefix+"ON ", dateOnField.getText());

      int selectedSizeComparator = sizeChoice.getSelectedIndex();
      // Needs both a chosen comparator and a size. For example, index 1 with "5000" appends
      // "\nLARGER 5000"; the size text is not quoted.
      if (selectedSizeComparator > 0 && sizeField.getText().length() > 0)
      {
         criteria.append("\n" + sizeComparators[selectedSizeComparator]
                              + " " + sizeField.getText());
      }

      if (imapNumberField.getText().length() > 0)
         criteria.append("\n" + imapNumberField.getText());

      return criteria.toString();
   }

   private void appendCriterion(StringBuffer criteria,
                                String key, String value)
   {
      // Blank values add neither key nor value.
      if (value.length() == 0)
         return;

      criteria.append(key);

      // Strings with embedded quotes are sent as IMAP literals instead
      // of being passed to ResponseParser.quote.
      if (value.indexOf('"') != -1)
      {
         // Sends the value as a literal prefixed with its char count. For example, the 3-char
         // value a"b becomes {3}, a newline, then a"b; the Find handler later inserts a CR before
         // that newline.
         criteria.append("{"+Integer.toString(value.length())
                          +"}\n"+value);
      }
      else
         criteria.append(ResponseParser.quote(value));
   }

   public boolean handleEvent(Event e)
   {
      // Hides the dialog without clearing its inputs, then repaints the main window.
      if ( (e.id == Event.ACTION_EVENT && e.target == cancelButton)
        || (e.id == Event.WINDOW_DESTROY) )
      {
         // The cancel/window destroyed button was hit.
         hide();
         mainWindow.repaint();
         return true;
      }
      else if (e.id == Event.GOT_FOCUS)
      {
         // Look to see if we need to disable Find Next button.
         for (int i = 0; i < inputs.length; i++)
         {
            // Focus on any registered input disables Find Next; returning false lets the focus
            // event go on to normal processing.
            if (e.target == inputs[i])
            {
               findNextButton.disable();
               return false;
            }
         }
      }
      else if (e.id == Event.ACTION_EVENT && e.target == useImapSearchCheckbox)
      {
         // User clicked on "Use IMAP SEARCH command" checkbox.
         // Toggle state of the inputs above the checkbox.
         if (useImapSearchCheckbox.getState())
         {  // Checkbox on.  Show search string.
            String criteria = buildSearchCriteria();
            // substring(1) drops the leading newline, so the text area shows one criterion per
            // line.
            advancedText.setText(criteria.length() > 0 ? criteria.substring(1) : "");
            advancedText.enable();
            // Also disables imapNumberField. The checkbox itself is not in inputs, so it stays
            // usable to switch back.
            for (int i = 0; i < inputs.length; i++)
            {
               if (inputs[i] != null)
                  inputs[i].disable();
            }
            return true;
         }
         else
         {  // User turned off the checkbox.
            // Enable the other input controls.
            advancedText.setText("");
            advancedText.disable();
            for (int i = 0; i < inputs.length; i++)
            {
               if (inputs[i] != null)
                  inputs[i].enable();
            }
            return true;
         }
      }
      else if (e.id == Event.ACTION_EVENT && e.target == newSearchButton)
      {
         // Clear all the input fields.
         findText.setText("");
         // Resets every input to its constructor default and leaves advanced mode.
         searchInChoice.select(0);
         statusChoice.select(0);
         toField.setText("");
         ccField.setText("");
         bccField.setText("");
         fromField.setText("");
         beforeField.setText("");
         afterField.setText("");
         dateOnField.setText("");
         sizeChoice.select(0);
         sizeField.setText("");
         // Setting received to true reselects "received" within its group.
         receivedCheckbox.setState(true);
         datedCheckbox.setState(false);
         imapNumberField.setText("");
         useImapSearchCheckbox.setState(false);
         advancedText.setText("");
         advancedText.disable();
         for (int i = 0; i < inputs.length; i++)
         {
            if (inputs[i] != null)
               inputs[i].enable();
         }
         findNextButton.disable();
         return true;
      }
      else if (e.id == Event.ACTION_EVENT && e.target == findButton)
      {
         // Build and invoke IMAP search
         StringBuffer criteria = new StringBuffer("search");

         // In advanced mode the typed text follows a space; otherwise the criteria's leading
         // newline becomes that space once the string is flattened.
         if (useImapSearchCheckbox.getState())
         {
            criteria.append(" " + advancedText.getText());
         }
         else
         {
            criteria.append(buildSearchCriteria());
         }

         // The IMAP search string is sent as a single line, even if it
         // contains literals: newlines outside literals become spaces,
         // and each literal prefix "{n}\n" gets a CR before its newline.
         for (int i = 0; i < criteria.length(); i++)
         {
            // (?s) lets ".*" span the newlines in the rest of the string, so a literal prefix is
            // recognised anywhere. Trace for {3}, a newline, then a"b: the digit loop also
            // consumes the closing brace, leaving i on the newline. The CR goes in there, i += 2
            // skips the CR and newline, and i += 3 lands just past the literal.
            if (criteria.charAt(i) == '{' && criteria.substring(i).matches("(?s)\\{[0-9]+}\n.*"))
            {
               // Skip the digits, insert the CR, then skip the literal.
               try
               {
               i++;
               StringBuffer lengthStr = new StringBuffer();
               char c;
               while (Character.isDigit(c = criteria.charAt(i++)))
                  lengthStr.append(c);
               criteria.insert(i, '\r');
               i += 2;
               i += Integer.parseInt(lengthStr.toString());
               // Stops when the literal runs to the end, so charAt is never called past the end.
               if (i >= criteria.length()) break;
               } catch(NumberFormatException ignored) { }
            }

            // Also runs on the character just after a skipped literal, turning the next
            // criterion's leading newline into a space.
            if (criteria.charAt(i) == '\n')
            {
               criteria.setCharAt(i, ' ');
            }
         }

         // Find Next stays disabled until enableFindNext is called.
         findNextButton.disable();
         mainWindow.search(criteria.toString());
         return true;
      }
      else if (e.id == Event.ACTION_EVENT && e.target == findNextButton)
      {
         // nextFound's result is passed straight to selectMessage; a false return ends stepping
         // with a status message.
         if (! mainWindow.messageList.selectMessage(
                            mainWindow.messageList.nextFound()) )
         {
            mainWindow.status("No more found messages.");
            findNextButton.disable();
         }
         return true;
      }

      // Events not handled above fall through to Dialog's default handling.
      return super.handleEvent(e);
   }

   public FindDialog(MailFrame parentFrame)
   {
      // Non-modal, so the main window stays usable while Find Next steps through messages.
      super(parentFrame, "Find In Current Folder", false /* not modal */);
      mainWindow = parentFrame;
      setLayout(new GridBagLayout());
      // Creates the native peer before the font is set and the components are added and sized.
      addNotify();
      setBackground(Color.lightGray);
      setFont(UiUtil.dialogFont);

      tabs = new TabPanel(true);
      tabs.resize(400, 225);

      // Bottom button bar
      Panel buttonBar = new Panel();
      buttonBar.setLayout(new FlowLayout(FlowLayout.CENTER));
      findButton = new Button("Find");
      buttonBar.add(findButton);
      cancelButton = new Button("Cancel");
      buttonBar.add(cancelButton);
      findNextButton = new Button("Find Next");
      buttonBar.add(findNextButton);
      // Find Next starts disabled, since no search has run yet.
      findNextButton.disable();
      newSearchButton = new Button("New Search");
      buttonBar.add(newSearchButton);

      // Top of dialog is divided into a TabPanel
      {
         // Next free slot in inputs; each registered control increments it once.
         int inputCounter = 0;

         {  // Tab 1: Text
            Panel p = new Panel();
            p.setLayout(new GridBagLayout());
            p.resize(400, 225);
            // Empty label spanning both columns serves as a top spacer row.
            UiUtil.addToGrid(p, new Label(""), null,
                      0, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   Find text:"), null,
                      0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);
            findText = new TextField(30);
            inputs[inputCounter++] = findText;
            UiUtil.addToGrid(p, findText, null,
                      1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   Search in:"), null,
                      0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0);
            searchInChoice = new Choice();
            for (int i = 0; i < searchInOptions.length; i++)
            {
               searchInChoice.addItem(searchInOptions[i]);
            }
            inputs[inputCounter++] = searchInChoice;
            UiUtil.addToGrid(p, searchInChoice, null,
                      1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0);

            UiUtil.addToGrid(p, new Label("   Message Status:"), null,
                      0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);
            statusChoice = new Choice();
            for (int i = 0; i < statusOptions.length; i++)
               statusChoice.addItem(statusOptions[i]);
            inputs[inputCounter++] = statusChoice;
            UiUtil.addToGrid(p, statusChoice, null,
                      1, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0);

            // absorb any residual pixels
            UiUtil.addToGrid(p, new Label(""), null,
                      0, 4, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1, 1);
            tabs.addTab("Text & Status", p);
         }
         {  // Tab 2: Address
            Panel p = new Panel();
            p.setLayout(new GridBagLayout());
            p.resize(400, 225);
            UiUtil.addToGrid(p, new Label(""), null,
                      0, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   To contains:"), null,
                      0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1, 0);
            toField = new TextField(30);
            inputs[inputCounter++] = toField;
            UiUtil.addToGrid(p, toField, null,
                      1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   Cc contains:"), null,
                      0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1, 0);
            ccField = new TextField(30);
            inputs[inputCounter++] = ccField;
            UiUtil.addToGrid(p, ccField, null,
                      1, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   Bcc contains:"), null,
                      0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1, 0);
            bccField = new TextField(30);
            inputs[inputCounter++] = bccField;
            UiUtil.addToGrid(p, bccField, null,
                      1, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   From contains:"), null,
                      0, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1, 0);
            fromField = new TextField(30);
            inputs[inputCounter++] = fromField;
            UiUtil.addToGrid(p, fromField, null,
                      1, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            // absorb any residual pixels
            UiUtil.addToGrid(p, new Label(""), null,
                      0, 5, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1, 1);

            tabs.addTab("Address", p);
         }
         {  // Tab 3: Date/Size
            Panel p = new Panel();
            p.setLayout(new GridBagLayout());
            p.resize(400, 225);

            UiUtil.addToGrid(p, new Label(""), null,
                      0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   Find messages"), null,
                      0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);
            CheckboxGroup dateChecks = new CheckboxGroup();
            receivedCheckbox = new Checkbox("received", dateChecks, true);
            inputs[inputCounter++] = receivedCheckbox;
            datedCheckbox = new Checkbox("dated", dateChecks, false);
            inputs[inputCounter++] = datedCheckbox;
            Panel cbPanel = new Panel();
            cbPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            cbPanel.add(receivedCheckbox);
            cbPanel.add(datedCheckbox);
            UiUtil.addToGrid(p, cbPanel, null,
                      1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0);

            UiUtil.addToGrid(p, new Label("   Before:"), null,
                      0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1, 0);
            beforeField = new TextField(20);
            inputs[inputCounter++] = beforeField;
            UiUtil.addToGrid(p, beforeField, null,
                      1, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);
            // The hint is only a label; date text is passed on as typed, through appendCriterion.
            UiUtil.addToGrid(p, new Label("e.g. 1-Jan-1970"), null,
                      2, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0);

            UiUtil.addToGrid(p, new Label("   After:"), null,
                      0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0);
            afterField = new TextField(20);
            inputs[inputCounter++] = afterField;
            UiUtil.addToGrid(p, afterField, null,
                      1, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   On:"), null,
                      0, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0);
            dateOnField = new TextField(20);
            inputs[inputCounter++] = dateOnField;
            UiUtil.addToGrid(p, dateOnField, null,
                      1, 4, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);

            UiUtil.addToGrid(p, new Label("   Size is"), null,
                      0, 5, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 0);
            sizeChoice = new Choice();
            // These three items must stay in the same order as sizeComparators.
            sizeChoice.addItem(" ");
            sizeChoice.addItem("larger than");
            sizeChoice.addItem("smaller than");
            inputs[inputCounter++] = sizeChoice;
            UiUtil.addToGrid(p, sizeChoice, null,
                      1, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0, 0);
            sizeField = new TextField(8);
            inputs[inputCounter++] = sizeField;
            Panel szPanel = new Panel();
            szPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            szPanel.add(sizeField);
            szPanel.add(new Label("bytes"));
            UiUtil.addToGrid(p, szPanel, null,
                      2, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0);

            // absorb any residual pixels
            UiUtil.addToGrid(p, new Label(""), null,
                      0, 6, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1, 1);
            tabs.addTab("Date & Size", p);
         }
         {  // Tab 4: Advanced
            Panel p = new Panel();
            p.setLayout(new GridBagLayout());
            p.resize(400, 225);
            Panel numberLine = new Panel();
            numberLine.setLayout(new FlowLayout(FlowLayout.LEFT));
            numberLine.add(new Label("  IMAP message number:"));
            imapNumberField = new TextField(8);
            numberLine.add(imapNumberField);
            inputs[inputCounter++] = imapNumberField;
            UiUtil.addToGrid(p, numberLine, null,
                      0, 0, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0, 0);
            // Deliberately left out of inputs, so it stays enabled while the other inputs are
            // disabled.
            useImapSearchCheckbox = new Checkbox("Use IMAP SEARCH command below");
            UiUtil.addToGrid(p, useImapSearchCheckbox, null,
                      0, 1, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);
            advancedText = new TextArea(6, 40);
            // Stays disabled until useImapSearchCheckbox is turned on.
            advancedText.disable();
            UiUtil.addToGrid(p, advancedText, null,
                      0, 2, 2, 2, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1, 1);

            tabs.addTab("Advanced", p);
         }

         // Select first tab
         tabs.setSelectedIndex(0);
      }

      setResizable(false);
      UiUtil.addToGrid(this, tabs, null,
                0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1, 1);
      UiUtil.addToGrid(this, buttonBar, null,
                0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1, 0);
      // Places the dialog 100 pixels right of and 20 pixels below the parent's top-left corner, at
      // a fixed 500 by 325 size; constructing the dialog also shows it.
      Rectangle parentBounds = mainWindow.bounds();
      move(parentBounds.x + 100, parentBounds.y + 20);
      resize(500, 325);
      validate();
      show();
      toFront();
   }

   public void enableFindNext()
   {
      // The only call in this class that re-enables Find Next.
      findNextButton.enable();
   }
}
