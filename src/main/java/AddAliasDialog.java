/*
 * Collects a new alias name in a non-modal dialog with a label, a text field and OK/Cancel
 * buttons. OK, or Enter in the field, runs accept(), which rejects blank names, names the
 * AliasDialog already holds, and forbidden characters. A valid name hides the dialog and goes to
 * AliasDialog.newAlias; otherwise a warning appears over this dialog and it stays open.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 * Dialog of AliasDialog: allows names of new aliases to be entered.
 * When user presses OK, AliasDialog.newAlias(String) is called to
 * add the new alias to the list.
 **/

class AddAliasDialog extends Dialog {
   Label messageLabel;
   AliasDialog aliasDialog;
   MailFrame mainFrame;
   TextField aliasField;

   AddAliasDialog (MailFrame mf, AliasDialog ad) {
      // The false argument makes the dialog non-modal, so the constructor returns after show() and
      // the result arrives later through handleEvent.
      super (mf, "Add Alias", false);
      mainFrame = mf;
      aliasDialog = ad;
      aliasField = new TextField(20);
      messageLabel = new Label("Enter a new alias name ('\",;() are not allowed)");
      Panel p;
      setLayout(new GridBagLayout());
      p = new Panel();
      p.setLayout(new FlowLayout(FlowLayout.CENTER));
      p.add(new Button("OK"));
      p.add(new Button("Cancel"));
      UiUtil.addToGrid(this, messageLabel, null,  0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
	   GridBagConstraints.CENTER, 1.0, 0.0);
      UiUtil.addToGrid(this, aliasField,  null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
	   GridBagConstraints.CENTER, 1.0, 0.0);
      UiUtil.addToGrid(this, p,  null, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL,
	   GridBagConstraints.CENTER, 1.0, 0.0);
      move(250, 250);
      pack();
      show();
      aliasField.requestFocus();
    }

 void reset () {
    aliasField.setText("");
    Dimension d = size();
    // Each call makes the dialog 20 pixels taller than its current size before showing it again.
    resize(d.width, d.height + 20);
    show();
    aliasField.requestFocus();
 }

 void accept() {
    String name = aliasField.getText();
    String errMsg = "";
    // Checks run in order and only the first failure is reported; for example "a b" is not blank
    // and, if unused, fails the character check because of the space.
    if (name.equals("")) errMsg = "Alias names cannot be blank";
    else if (aliasDialog.containsAlias(name))
       errMsg = "That alias name is already in use.";
    else if (name.indexOf('\'') >= 0 || name.indexOf('"') >= 0 ||
       name.indexOf('(') >= 0 || name.indexOf(',') >= 0   ||
       name.indexOf(';') >= 0 || name.indexOf(' ') >= 0   || name.indexOf(')') >= 0 )
        errMsg = "Alias names cannot contain single/double quotes, " +
                 "parentheses, commas, semicolons, or blanks.";
    if (errMsg.length() == 0) {
       hide();
       aliasDialog.newAlias(name);
    }
    else {
       WarningDialog.showWarning(mainFrame, errMsg, this);
    }
 }

 public boolean handleEvent(Event evt) {
    switch (evt.id) {
         case Event.ACTION_EVENT:
            if (evt.target instanceof Button) {
               if (((String)(evt.arg)).equals("OK")) {
                  accept();
                  return true;
               }
               else if (((String)(evt.arg)).equals("Cancel")) {
                  hide();
                  return true;
               }
            }
            else if (evt.target instanceof TextField) {
               // Enter in the field validates like OK, but the event is not consumed and also
               // reaches super.handleEvent.
               accept();
            }
            break;
         case Event.WINDOW_DESTROY:
            hide();
            return true;
    }
 return super.handleEvent(evt);
 }

}
