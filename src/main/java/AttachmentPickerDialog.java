/*
 * Shows a non-modal dialog that lists the titles of a Vector of AttachmentFetcher objects and
 * reports the user's choice to the parent frame. The constructor fills the list, lays it out and
 * shows the dialog. handleEvent then posts an ACTION_EVENT, with the dialog as its target, to the
 * parent on OK, double-click, Cancel or window close. The parent reads isCancelled and, if it is
 * false, calls selectedAttachment.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

public class AttachmentPickerDialog extends Dialog {
	
	private List attachmentList;
	private Button cancelButton;
	private boolean cancelled = false;
	private Vector attachments;
	private Button okButton;
	Frame parentFrame;

	AttachmentPickerDialog(Frame parent, Vector attachments) {
		// Non-modal, so the constructor returns after show and the choice arrives only through the
		// posted event.
		super(parent, "Select Attachment", false);
		this.parentFrame = parent;
		setFont(UiUtil.dialogFont);

		this.attachments = attachments;
		// Items are added in Vector order, so a list index is also the Vector index used by
		// selectedAttachment.
		attachmentList = new List(5, false);
		Enumeration myEnum = attachments.elements();
		while (myEnum.hasMoreElements()) {
			String title = ((AttachmentFetcher)myEnum.nextElement()).getTitle();
			attachmentList.addItem(title);
		}

		setLayout(new GridBagLayout());
		addNotify();

		// The padding spaces widen the label and so widen the packed dialog.
		Label topLabel = new Label("                    Select Attachment to be Added:                     ");
		UiUtil.addToGrid(this, topLabel, null, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		UiUtil.addToGrid(this, attachmentList, null, 0, 1, 1, 2, GridBagConstraints.BOTH,
			GridBagConstraints.CENTER, 1.0, 1.0);
		Container buttonBox = new Panel();
		buttonBox.setLayout(new FlowLayout(FlowLayout.CENTER));
		okButton = new Button("OK");
		buttonBox.add(okButton);
		cancelButton = new Button("Cancel");
		buttonBox.add(cancelButton);
		UiUtil.addToGrid(this, buttonBox, null, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		move(150, 150);
		pack();
		show();
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	public boolean handleEvent(Event event) {
		if (	(event.id == Event.WINDOW_DESTROY) ||
			((event.id==Event.ACTION_EVENT) && (event.target == cancelButton)) )
			{
			cancelled = true;
			// Cancel posts the same event as OK, so the parent can tell them apart only through
			// isCancelled.
			parentFrame.postEvent(new Event(this, Event.ACTION_EVENT, null));
			hide();
			return true;
		} else if	(
				(event.id==Event.ACTION_EVENT) &&
				((event.target==okButton)||(event.target==attachmentList))
			) {
			// With no row chosen, OK only moves focus to the list; nothing is posted and the
			// dialog stays open.
			if (attachmentList.getSelectedIndex() < 0) {
				attachmentList.requestFocus();
			} else {
				parentFrame.postEvent(new Event(this, Event.ACTION_EVENT, null));
				hide();
			}
			return true;
		}
		return super.handleEvent(event);
	}
	
	public AttachmentFetcher selectedAttachment() {
		// Needs a selected row; with none, getSelectedIndex gives -1 and elementAt throws.
		return (AttachmentFetcher)attachments.elementAt(attachmentList.getSelectedIndex());
	}
}
