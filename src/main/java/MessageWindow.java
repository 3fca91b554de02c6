/*
 * Displays one mail message in a frame with action buttons, an optional attachment list, a
 * read-only body area and a pager for text the TextArea will not hold. The constructor builds the
 * layout, adds the window to controller.readWindows and calls loadMessage, which binds the message
 * and controller, sets button states and rebuilds the attachment list. refreshBody renders the
 * header and wrapped body, splitting them into pages that turnPage walks. handleEvent routes
 * clicks to controller methods, composers, attachment viewers or the browser, and update
 * re-derives button states on each repaint. The registered flag keeps window bounds from being
 * saved until the first refreshBody.
 */
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * MessageWindow is the window for reading a message.
 */
public class MessageWindow extends Frame {

	// Top Panel
	Button closeButton;
	Button deleteButton;
	Button nextButton;
	Button deleteNextButton;
	Button replyButton;
	Button replyAllButton;
	Button forwardButton;
	Button openUrlButton;
	Button printButton;
	// Body Panel
	Button viewAttachButton;
	List	attachmentList;
	TextArea bodyArea;
	// Bottom Panel
	Panel bottomPanel;
	Checkbox fullHeaderCheckbox;
	Checkbox wrapCheckbox;

	// pager stuff
	Panel pagerPanel;
	Button nextPageButton;
	Button prevPageButton;
	/**
	 * True when the TextArea kept only part of the text, so the pager is in use.
	 */
	boolean paged = false;
	/**
	 * Zero-based index of the last page; the label shows lastPage+1 pages.
	 */
	int lastPage;
	/**
	 * Zero-based index of the page now shown.
	 */
	int pageIndex;
	/**
	 * Characters per page: the length the TextArea kept, minus 150.
	 */
	int pageSize;
	Label pageLabel;
	/**
	 * Set by refreshBody; while false, bounds are never passed to controller.rememberWindowBounds.
	 */
	boolean registered;

	// other stuff
	Preferences prefs;		// preferences
	MailFrame controller;
	TextWrapper bodyText;			// the body of the message
	MailMessage message;			// MailMessage containing message body and headers
	String serverName;
	/**
	 * True while a full-header FETCH is pending; Print/Save is refused until header text arrives.
	 */
	private boolean loadingHeader = false;

	public void refreshBody() {
		// The placeholder is used only when a text part exists but its body is not loaded; an
		// empty textPartId goes to the normal branch.
		if (!message.bodyLoaded&&(message.textPartId.length()>0)) {
			setTitle(" Data not available ");
			if (! controller.isConnected()) {
				bodyArea.setText("\n\n\n\n\n               -- Data not in cache --");
			} else {
				bodyArea.setText("\n\n\n\n\n    -- Mailbox containing this message is not selected --");
			}
			// Reply quotes bodyText, which loadMessage leaves null until the other branch builds
			// it, so these stay disabled here.
			replyButton.disable();
			replyAllButton.disable();
			forwardButton.disable();
		} else {
			replyButton.enable();
			replyAllButton.enable();
			// Forward uses the same test that loadMessage uses to disable it: a non-empty
			// attachCgiPath and a proxyUrl.
			forwardButton.enable(AttachmentFetcher.attachCgiPath != null && AttachmentFetcher.attachCgiPath.length() > 0 && ProxyAwareSocket.proxyUrl != null);   // Forward needs the site
			setTitle(" Read Message");
			bodyArea.hide();
			bodyArea.setText("");

			StringBuffer msgText = new StringBuffer();
			msgText.append(headerText());
			bodyText = new TextWrapper(message.decodedText, 80);
			if (!wrapCheckbox.getState()) bodyText.restoreSpaces();
			msgText.append(bodyText.toString());
			bodyArea.setText(msgText.toString());
	
			// displayedPortion is how much the TextArea actually kept after setText, which may be
			// less than it was given. index is the cut point used if the text must be shortened.
			int msgTextLen = msgText.length();
			int displayedPortion = bodyArea.getText().length();
			int index = msgTextLen;
	
			// Under Windows 95, at most 40000 characters are shown.
			if (	(controller.osName.indexOf("WINDOWS 95") != -1)&&
				(msgTextLen > 40000)) {
				bodyArea.setText(msgText.toString().substring(0, 40000));
				displayedPortion = bodyArea.getText().length();
				index = 40000;
			}
			// If the area kept nothing, the text is cut and retried: by 10000 while the cut point
			// is above 100000, otherwise by 5000. Example: 120000 tries 110000, 100000, then
			// 95000, 90000 and so on.
			while (displayedPortion <= 0) {
				if (index > 100000) {
					index -= 10000;
				} else
					index -= 5000;
				bodyArea.setText(msgText.toString().substring(0, index));
				displayedPortion = bodyArea.getText().length();
			}
	
			// Example: 200000 characters with 32150 kept give pageSize 32000 and lastPage
			// floor(6.25)=6, labelled " 1 of 7".
			if (displayedPortion < msgTextLen) {
				paged = true;
				pageSize = displayedPortion - 150;
				double d = Math.floor((double)msgTextLen/pageSize);
				lastPage = (int) d;
				nextPageButton.enable();
				pageLabel.setText(" 1 of "+(lastPage+1));
	
				// Only in this setup is the first page trimmed to exactly pageSize characters;
				// elsewhere it shows everything the area kept.
				if (	(controller.osName.indexOf("MAC OS") != -1) && 
					(controller.javaVendor.indexOf("NETSCAPE") != -1) ) {
					String pageText = msgText.toString();
					bodyArea.setText(pageText.substring(0, pageSize));
				}
			} else paged = false;
	
			bodyArea.show();
			pagerPanel.show(paged);
			// From here on, validate, WINDOW_MOVED, Close and Delete save bounds to the
			// controller.
			registered = true;
			if (!isValid()) validate();
			repaint();
		}
	}

	/**
	 * Once registered, every layout pass also saves the window bounds to the controller.
	 */
	public void validate() {
		super.validate();
		if (registered)	controller.rememberWindowBounds(this);
	}
	
	/**
	 * Indices are into bodyText, which holds no header. The method does nothing when the text is
	 * not paged or it is already at the first or last page.
	 */
	void turnPage(boolean next) {
		if (!paged) return;

		int startIndex;
		int endIndex;
		String headerText = "";

		// Moving forward, the start is pulled back 150 characters so the page repeats the tail of
		// the previous one. Example: with pageSize 32000, page 1 shows 31850 to 64000.
		if (next && pageIndex<lastPage) {
			pageIndex++;
			startIndex = pageIndex * pageSize;
			endIndex = startIndex + pageSize;
			startIndex -= 150;
		} else if (!next && pageIndex>0) {
			pageIndex--;
			startIndex = pageIndex * pageSize;
			endIndex = startIndex + pageSize;
			if (pageIndex==0) headerText = headerText();
			endIndex+=(150-headerText.length());
		} else return;

		if (startIndex<0) startIndex = 0;
		else if (startIndex>bodyText.length()) startIndex = bodyText.length()-pageSize;

		if (endIndex<0) endIndex = 0;
		else if (endIndex>bodyText.length()) endIndex = bodyText.length();

		try {
			if (next) {
				bodyArea.setText(headerText+bodyText.toString().substring(startIndex, endIndex));
				// Inserting and removing a space, then selecting 0,0, leaves the caret at the
				// start of the new page.
				bodyArea.insertText(" ", 0);
				bodyArea.replaceText("", 0, 1);
				bodyArea.select(0,0);
			} else {
				bodyArea.setText("");
				bodyArea.appendText(headerText+bodyText.toString().substring(startIndex, endIndex));
			}
		} catch (StringIndexOutOfBoundsException e) {};
		
		prevPageButton.enable(pageIndex>0);
		nextPageButton.enable(pageIndex<lastPage);
		pageLabel.setText(" "+(pageIndex+1)+" of "+(lastPage+1));
	}

	public void applyFonts() {
		fullHeaderCheckbox.setFont(UiUtil.smallFont);
		wrapCheckbox.setFont(UiUtil.smallFont);
		bodyArea.setFont(UiUtil.messageFont);
		bodyArea.setForeground(UiUtil.defaultTextColor);
		bodyArea.setBackground(UiUtil.defaultBackground);
		// Resizes the frame to the preferred sizes of the new fonts; the constructor may then
		// replace this size with readWinSize.
		pack();
	}

	// MessageWindow constructor
	MessageWindow(MailFrame controller, MailMessage message, Point windowCorner) {

		// create window
		super();
		// Stays false until refreshBody runs, so building and loading do not save bounds.
		registered = false;
		setFont(UiUtil.dialogFont);

		// create layout
		setLayout(new GridBagLayout());

		Container topPanel = new Panel();
		topPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		closeButton = new Button("Close");
		topPanel.add(closeButton);
		deleteButton = new Button(" Delete ");
		topPanel.add(deleteButton);
		nextButton = new Button("Next");
		topPanel.add(nextButton);
		deleteNextButton = new Button("Delete/Next");
		topPanel.add(deleteNextButton);
		replyButton = new Button("Reply");
		topPanel.add(replyButton);
		replyAllButton = new Button("Reply All");
		topPanel.add(replyAllButton);
		forwardButton = new Button("Forward");
		topPanel.add(forwardButton);
		openUrlButton = new Button("Open URL");
		topPanel.add(openUrlButton);
		printButton = new Button("Print/Save");
		topPanel.add(printButton);
		if (message.embedded) nextButton.disable();

		viewAttachButton = new Button("View Attachment");
		bodyArea = new TextArea(20, 80);
		bodyArea.setEditable(false);

		bottomPanel = new Panel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		pagerPanel = new Panel();
		prevPageButton = new Button("<<");
		prevPageButton.disable();
		pagerPanel.add(prevPageButton);
		pageLabel = new Label(" 1 of 1");
		pagerPanel.add(pageLabel);
		nextPageButton = new Button(">>");
		nextPageButton.disable();
		pagerPanel.add(nextPageButton);
		pagerPanel.add(new Label(""));
		// Hidden until refreshBody finds the text paged.
		pagerPanel.hide();

		bottomPanel.add(pagerPanel);

		fullHeaderCheckbox = new Checkbox("Complete Header");
		fullHeaderCheckbox.setState(false);
		bottomPanel.add(fullHeaderCheckbox);
		wrapCheckbox = new Checkbox("Wrap Body");
		wrapCheckbox.setState(true);
		bottomPanel.add(wrapCheckbox);

		// Row 0 holds the buttons, row 1 the body and row 2 column 1 the bottom panel. loadMessage
		// uses row 2 column 0 and row 3 for the attachment controls.
		UiUtil.addToGrid(this, topPanel, null, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, 
				GridBagConstraints.CENTER, 1.0, 0.0);
		UiUtil.addToGrid(this, bodyArea, null, 0, 1, 2, 1, GridBagConstraints.BOTH, 
				GridBagConstraints.CENTER, 1.0, 1.0);
		UiUtil.addToGrid(this, bottomPanel, null, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL, 
				GridBagConstraints.EAST, 0.0, 0.0);

		controller.readWindows.addElement(this);
		move(windowCorner.x, windowCorner.y);
		applyFonts();
		// Must follow the creation of the buttons and checkboxes, which it changes. The saved
		// readWinSize is applied after applyFonts has packed, so it wins over the packed size.
		loadMessage(controller, message);
		if ((controller.readWinSize.width>0)&&(controller.readWinSize.height>0)) {
			resize(controller.readWinSize);
		}
		show();

	}

	public boolean handleEvent(Event e) {
		switch (e.id) {
		
		case Event.ACTION_EVENT:
		
			if (e.target == printButton) {
				// Blocks printing only while a header fetch is pending and no header text has
				// arrived yet.
				if (loadingHeader && message.headerText.length() == 0) {
					WarningDialog.showWarning(this, "Cannot Print/Save while loading full header. " +
						"Please try again after full header is finished loading.", null);
					return true;
				}
				// Label and state change around view(), which runs on this thread, and are
				// restored once it returns.
				printButton.setLabel("Loading...");
				printButton.disable();
				Attachment messageAttachment = new Attachment(message, this, fullHeaderCheckbox.getState());
				messageAttachment.view();
				printButton.setLabel("Print/Save");
				printButton.enable();
				return true;
			} else if (e.target == wrapCheckbox) {
				refreshBody();
				return true;
			} else if (e.target == fullHeaderCheckbox) {
				// Checking the box with no cached header while connected sends an IMAP FETCH and
				// does not redraw the body here. Otherwise the body is redrawn with the header or
				// summary.
				if (	(fullHeaderCheckbox.getState()) && (message.headerText.length() == 0) &&
					controller.isConnected() ) {
					loadingHeader = true;
					String prefix = "";
					// partNumber "0" gives BODY[HEADER] on IMAP4rev1, or BODY[0] otherwise;
					// partNumber "2" gives BODY[2.HEADER] or BODY[2.0].
					if (! message.partNumber.equals("0")) {
						prefix = message.partNumber+".";
					}
					String headerPart = prefix + (controller.hasImap4Rev1 ? "HEADER" : "0");
					controller.send("FETCH "+message.number()+" BODY[" + headerPart +
						"]", 6);
				} else {
					refreshBody();
					loadingHeader = false;
				}
				return true;
			} else if ((e.target == attachmentList)||(e.target == viewAttachButton)) {
				viewAttachButton.setLabel("Loading...       ");
				viewAttachButton.disable();
				try {
					// The list was filled in message.parts order, so its index maps straight to a
					// part. With no selection, elementAt(-1) throws and the catch skips viewing.
					int attachmentIndex = attachmentList.getSelectedIndex();
					AttachmentFetcher attachmentFetcher = (AttachmentFetcher)message.parts.elementAt(attachmentIndex
					);
					attachmentFetcher.view();
				} catch (ArrayIndexOutOfBoundsException aiobe) {}
				viewAttachButton.setLabel("View Attachment");
				viewAttachButton.enable();
				return true;
			} else if (e.target == deleteButton) {
				if (registered) controller.rememberWindowBounds(this);
				MailMessage msg[] = new MailMessage[1];
				msg[0] = message;
				// Toggles the message's deleted flag through the controller, so the same button
				// also undeletes.
				if (message.deleted) controller.setSelectedDeleted(msg, false);
				else controller.setSelectedDeleted(msg, true);
				return true;
			} else if (e.target == closeButton) {
				if (registered) controller.rememberWindowBounds(this);
				controller.removeReadWindow(this);
				return true;
			} else if (e.target == nextButton) {
				// Works through the controller's list selection: selectNextAfter moves it and
				// readSelected acts on it. A null or unchanged result closes this window.
				MailMessage newMsg = controller.messageList.selectNextAfter(message);
				if ((newMsg==null)||(newMsg==message)) controller.removeReadWindow(this);
				else controller.readSelected();
				return true;
			} else if (e.target == deleteNextButton) {
				MailMessage msg[] = new MailMessage[1];
				msg[0] = message;
				// This window is reused for the next message. msg still holds the old message, so
				// the delete that follows hits the old message, not the newly loaded one.
				MailMessage newMsg = controller.messageList.selectNextAfter(message);
				if ((newMsg!=null)&&(newMsg!=message)) {
					loadMessage(controller, newMsg);
					newMsg.open(this);
				}
				controller.setSelectedDeleted(msg, true);
				return true;
			} else if ((e.target == replyButton) || (e.target == replyAllButton)){
			
				String quote;
				String subject = message.subject.trim();
				// Compares case-insensitively, so "re: hi" is kept as it is and "hi" becomes "Re:
				// hi".
				if (!subject.regionMatches(true, 0, "Re:", 0, 3)) subject = "Re: "+subject;
				// The body is quoted only when the replyfields preference contains "body".
				if (prefs.getString("replyfields").indexOf("body") != -1)
					quote = bodyText.toString();
				else quote = "";

				String title;
				if (e.target == replyButton) title = "Reply";
				else title = "Reply All";
				MessageComposer composer = new MessageComposer(
					controller,
					prefs,
					title,
					subject,
					quote,
					message,
					this
				);
				if (paged)
					composer.showError("Due to length of message body, entire message may not have been quoted.");
				return true;
			} else if (e.target == forwardButton) {
				new MessageComposer(
					controller,
					prefs,
					"Forward",
					message, 
					"Fwd: "+message.subject,
					this
				);
				return true;
			} else if (e.target == openUrlButton) {
				openUrlButton.setLabel("Loading...");
				openUrlButton.disable();
				String urlText = "";
				try {
					// Selection offsets come from the TextArea. end is clamped to the text length
					// before slicing.
					int start = bodyArea.getSelectionStart();
					int end = bodyArea.getSelectionEnd();
					int selectLength = end - start;
					int textLength = bodyArea.getText().length();
					if (end > textLength) end = textLength;
					String theText = bodyArea.getText().substring(0, end);
					// In these Windows runtimes, start is reduced by one for each CR or LF before
					// it, and the URL is taken as selectLength characters from there. Elsewhere
					// the offsets are used directly.
					if (	(controller.osName.indexOf("WINDOWS") != -1) &&
						((controller.javaVendor.indexOf("NETSCAPE") != -1) ||
						 (controller.javaVendor.indexOf("SUN MICRO") != -1)) &&
						((controller.javaVersion.indexOf("1.1.4") != -1)||
						 (controller.javaVersion.indexOf("1.1.5") != -1))) {
					
						for (int i=0; i<start; i++) {
							if ((theText.charAt(i) == '\r') || (theText.charAt(i) == '\n'))
								start--;
						}
						urlText = theText.substring(start, start+selectLength);
					} else {
						urlText = theText.substring(start, end);
					}
					if (urlText.length() == 0) {
						WarningDialog.showWarning(
							this, "You must highlight a URL in the message body.", null);
						openUrlButton.setLabel("Open URL");
						openUrlButton.enable();
						return true;
					}
					urlText.toLowerCase();

					if (urlText.length() > 2) {
						if (	(urlText.startsWith("<") && urlText.endsWith(">")) ||
							(urlText.startsWith("(") && urlText.endsWith(")")) ||
							(urlText.startsWith("[") && urlText.endsWith("]")) )
							urlText = urlText.substring(1, urlText.length()-1);
					}

					if (urlText.length() > 2) {
						if (urlText.endsWith("."))
							urlText = urlText.substring(0, urlText.length()-1);
					}
				} catch (StringIndexOutOfBoundsException sioote) {
					controller.status("Open URL failed.");
					System.out.println("OpenURL failed:"+sioote.toString());
					openUrlButton.setLabel("Open URL");
					openUrlButton.enable();
					return true;
				}
				AppletContext appletContext = controller.applet.getAppletContext();
				try {
					appletContext.showDocument(new URL(urlText), "_blank");
				} catch (MalformedURLException mue) {
					try {
						appletContext.showDocument(
							new URL("http://" + urlText), "_blank");
					} catch (MalformedURLException mue2) {
						WarningDialog.showWarning(this, "Invalid URL selection: "+
							urlText, null);
					}
				}
				openUrlButton.setLabel("Open URL");
				openUrlButton.enable();
				return true;
			} else if (e.target == nextPageButton) {
				turnPage(true);
				return true;
			} else if (e.target == prevPageButton) {
				turnPage(false);
				return true;
			}
			break;   // end of action events
		case Event.LIST_SELECT:  // fall through
		case Event.LIST_DESELECT:
			// View Attachment is enabled only while a list row is selected.
			if (e.target == attachmentList) viewAttachButton.enable((e.id==Event.LIST_SELECT));
			return true;
		case Event.KEY_PRESS:
			// The '>' and '<' keys turn pages just as the pager buttons do.
			if (e.key=='>') {
				turnPage(true);
				return true;
			} else if (e.key=='<') {
				turnPage(false);
				return true;
			}
			break;
		case Event.WINDOW_DESTROY:
			controller.removeReadWindow(this);
			return true;
		case Event.WINDOW_MOVED:
			if (registered) controller.rememberWindowBounds(this);
			return true;
		}
		return super.handleEvent(e);
	}

	/**
	 * Can be called again on an open window, as Delete/Next does, so it resets old state: bodyText
	 * goes to null, wrap is checked again, the header box is cleared and any old attachment list
	 * is removed.
	 */
	public void loadMessage(MailFrame controller, MailMessage message) {
		this.setTitle("Retrieving message...");
		this.controller = controller;
		prefs = controller.prefs;
		serverName = controller.serverName();
		this.message = message;
		bodyText = null;
		wrapCheckbox.setState(true);
		boolean doValidate = false;

		if ( (AttachmentFetcher.attachCgiPath == null) ||
			(AttachmentFetcher.attachCgiPath.length() <= 0) ) {
			printButton.disable();
		}
		if ( (AttachmentFetcher.attachCgiPath == null) ||
			(AttachmentFetcher.attachCgiPath.length() <= 0) ||
			(ProxyAwareSocket.proxyUrl == null) ) {
			forwardButton.disable();
		}
		if (controller.messageList.findLastSelectedRow() == controller.messageList.getRowCount()) {
			nextButton.disable();
			deleteNextButton.disable();
		}
		// Buttons are only disabled here; update enables them again on repaint from its own tests.
		if (message.embedded || controller.readOnly) {
			deleteNextButton.disable();
			deleteButton.disable();
		}
		if (message.embedded) nextButton.disable();

		bodyArea.setText("");
		fullHeaderCheckbox.setState(false);

		// The old list and button are removed so a reload does not stack components in the grid.
		if (attachmentList != null) {
			remove(viewAttachButton);
			remove(attachmentList);
			attachmentList = null;
			doValidate = true;
		}
		int numAttachments = message.parts.size();
		// Rows shown: 3 for one or two attachments, count+1 for 3 to 10, and 10 above that.
		// Example: 5 attachments give 6 rows, 12 give 10.
		if (numAttachments > 0) {
			int displayedAttachments;
			if (numAttachments > 10) displayedAttachments = 10;
			else if (numAttachments < 3) displayedAttachments  = 3;
			else displayedAttachments = numAttachments+1;
			attachmentList = new List(displayedAttachments, false);
			attachmentList.setBackground(UiUtil.defaultBackground);
			attachmentList.setForeground(UiUtil.defaultTextColor);
			Enumeration attachmentEnum = message.parts.elements();
			while (attachmentEnum.hasMoreElements()) {
				AttachmentFetcher attachment =
					(AttachmentFetcher)attachmentEnum.nextElement();
				String attachmentTitle = attachment.getTitle();
				attachmentList.addItem(attachmentTitle);
			}
			UiUtil.addToGrid(this, viewAttachButton, null, 0, 2, 1, 1, 
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
			UiUtil.addToGrid(this, attachmentList, null, 0, 3, 2, 1, 
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
			// The first attachment is preselected, so View Attachment works at once.
			attachmentList.select(0);
			doValidate = true;
		}
		// validate runs only when attachment components were added or removed.
		if (doValidate) {
			validate();
		}
		repaint();
	
	}

	/**
	 * Used by refreshBody for the whole text and by turnPage when it returns to page 0.
	 */
	String headerText() {
		String headerText;
		if (fullHeaderCheckbox.getState()) {
			if (message.headerText.length() == 0)
				headerText = "    -- Complete header not in cache --\n"; 
			else headerText = message.headerText;
		} else {
			headerText = message.getHeaderSummary();
		}
		return headerText;
	}

	// refreshes the button states before repainting
	public void update(Graphics g) {
 		// isLast is true when selectedSummary starts with this message's number, ignoring a
 		// trailing '*'. Example: summary "42*" and message 42 compare "42" with "42", giving true.
 		boolean isLast;
 		int numberLength = controller.selectedSummary.length();
 		if (	(controller.selectedSummary.endsWith("*"))&&
	      		(controller.selectedSummary.length() > 0)) {
	      		numberLength--;
 		}
 		isLast = controller.selectedSummary.regionMatches(0,
			Integer.toString(message.number()), 0, numberLength);

		// Enable states are worked out again on every repaint from the message, readOnly and
		// isLast.
		deleteButton.enable(!message.embedded&&!controller.readOnly);
 		deleteNextButton.enable(!message.embedded && !controller.readOnly && !isLast);
		nextButton.enable(!isLast&&!message.embedded);
		String deleteLabel;
		if (message.deleted) deleteLabel = "Undelete";
		else deleteLabel = " Delete ";
		if (!deleteLabel.equals(deleteButton.getLabel()))
			deleteButton.setLabel(deleteLabel);
		super.update(g);
	}
}
