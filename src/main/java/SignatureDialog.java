/*
 * Opens a non-modal dialog for editing the signature held by a PreferencesDialog, filled with that
 * dialog's current text. OK runs validateSignature: on failure it shows a warning and keeps the
 * dialog open, and on success it closes the dialog and writes the text back to
 * prefsDialog.signature. Cancel and closing the window drop the edits. Every close brings the
 * preferences dialog to the front.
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
import java.awt.Panel;
import java.awt.TextArea;
import java.util.StringTokenizer;

/** **************************************************************************
*   This class creates a dialog for inputing a user's signature. Instances of
*   SignatureDialog take a PreferencesDialog as a parameter and store the
*   completed signature in that object's signature-String.
* ***************************************************************************/
class SignatureDialog extends Dialog
{
    TextArea  signatureArea;
    MailFrame  owner;

    PreferencesDialog prefsDialog;

    

	SignatureDialog(MailFrame m, PreferencesDialog id)
	{
		super(m, "Edit Signature", false);
		owner = m;
		
		prefsDialog = id;
		
		// Six rows by 81 columns, one column wider than the 80-character line limit in
		// validateSignature.
		signatureArea = new TextArea(6, 81);
		signatureArea.setFont(UiUtil.messageFont);
		signatureArea.insertText(prefsDialog.signature, 0);
		
		setLayout(new GridBagLayout());
		
		final Container buttonPanel = new Panel();
		
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(new Button("OK"));
		buttonPanel.add(new Button("Cancel"));

		int row = 0;
		
		UiUtil.addToGrid(this, new Label("Enter signature to be appended to outgoing messages:"), null,   0, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		
		UiUtil.addToGrid(this, signatureArea,                                                     null,   0, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		
		UiUtil.addToGrid(this, buttonPanel,                                                       null,   0, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		
		move(100, 200);
		pack();
        Dimension sz = size();
        // Adds 20 pixels to the packed height.
        resize(sz.width, sz.height+20);

		show();
	}

    

	public boolean handleEvent(Event evt)
	{
	    switch (evt.id)
	    {
	        case Event.ACTION_EVENT:
	        
	        	if (evt.target instanceof Button)
	        	{
		        		// Buttons are told apart by their label text in evt.arg, so a changed
		        		// label no longer matches here.
		        		if (((String) evt.arg).equals("OK"))
		        		{
		        			String s = validateSignature(signatureArea.getText());
				        	if (!s.equals(""))
				        	{
				        		WarningDialog.showWarning(owner, s, this);
				        	}
				        	else
				        	{
				        		// A failed check leaves both the dialog and prefsDialog.signature
				        		// unchanged; on success the text is stored after the dialog is
				        		// disposed.
				        		closeDialog();
					        	prefsDialog.signature = signatureArea.getText();
					        }
				        	return true;
		        		}
			        	if (((String) evt.arg).equals("Cancel"))
			        	{
			        		closeDialog();
			        		return true;
			        	}
			      }
				break;
			case Event.WINDOW_DESTROY:
		        closeDialog();
		        return true;
	      }

		return (super.handleEvent(evt));
    }

        /** -------------------------------------------------------------------
		 *  Returns an error message, or "" if the signature is acceptable.
		 */
	String validateSignature(String sig)
	{
		// Line lengths are checked on tokens split at CR or LF, which skip empty lines. The line
		// count uses split on LF, which keeps inner blank lines but drops trailing ones, so ten
		// lines followed by extra newlines still count as ten.
		StringTokenizer lines = new StringTokenizer(sig, "\r\n");
		if (sig.split("\n").length > 10) // blank lines count too
			return "Signature must be 10 lines or less.";
			
		while (lines.hasMoreTokens())
			if (lines.nextToken().length() > 80)
				return "Signature lines must be 80 characters or less.";
		return "";
	}

	void closeDialog()
	{
		// Brings the preferences dialog forward before disposing, so it is the window left in
		// front.
		prefsDialog.toFront();
		dispose();
	}

}
