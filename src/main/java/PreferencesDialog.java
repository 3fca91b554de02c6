/*
 * Runs a non-modal AWT dialog that edits a mail client's Preferences across tabs for servers,
 * reading, sending, cache and appearance. The constructor builds each tab and adds a row only for
 * keys that settings.isNoPref does not exclude; a tab is added only when it holds at least one
 * such row. loadSettings copies stored values into the widgets and shows the dialog. OK or Enter
 * runs savePreferences, which validates the numeric fields, writes every value back, pushes font
 * and color changes through UiUtil and the main frame, and then posts an ACTION_EVENT to the main
 * frame. Cancel, Reset and closing the window reload the font choices from the saved values and
 * rebuild the appearance tab.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.StringTokenizer;

class PreferencesDialog extends Dialog {
	/**
	 * Owner frame; it receives status messages, geometry resets, color reapplication, folder
	 * reloads and the final ACTION_EVENT from savePreferences.
	 */
	MailFrame mainFrame;
	/**
	 * The Preferences being edited; each loadSettings call replaces it.
	 */
	Preferences settings;

	TextField imapServerField;
	TextField imapUserField;
	TextField imapPasswordField;
	TextField smtpServerField;

	TextField imapFolderField;
	TextField sentFolderField;
	TextField checkIntervalField;
	TextField initialHeadersField;
	TextField maxAttachField;
	Checkbox logCheck = new Checkbox();
	Checkbox multiReadCheck = new Checkbox();
	/**
	 * The three reply-field boxes map to the substrings "author", "date" and "body", which are
	 * joined into the replyfields value.
	 */
	Checkbox authorCheck = new Checkbox("Author");
	Checkbox dateCheck = new Checkbox("Date");
	Checkbox bodyCheck = new Checkbox("Body");
	Checkbox purgeCheck = new Checkbox();
	Checkbox autoSaveCheck = new Checkbox();
	Choice autoLoadChoice = new Choice();
	Checkbox autoFolderLoadCheck = new Checkbox();
	Checkbox signatureCheck = new Checkbox();
	Button signatureButton = new Button("Edit Signature");
	/**
	 * Working copy of the signature text; it is read from settings in the constructor and in
	 * loadSettings, and written back on save.
	 */
	String signature;
	/**
	 * Open signature editor, or null when none is open; it is closed before any button action and
	 * on window close.
	 */
	SignatureDialog signatureDialog;

	TextField replyToField;
	TextField fromField;
	TextField quotePrefixField;

	Font sampleFont;
	TextField sampleField;
	Choice styleChoice;
	Choice sizeChoice;
	Choice textColorChoice;
	Choice backgroundChoice;
	/**
	 * Working colors picked in the choices; they become the UiUtil defaults only on save, and only
	 * when the chosen name differs from the stored one.
	 */
	Color textColor;
	Color backgroundColor;
	/**
	 * Font spec in the form family-style-size, for example "Courier-bold-12"; every parser splits
	 * it on '-', so it must have at least three parts.
	 */
	String fixedFontSpec;

	/**
	 * Cleared in showDialog, so the main frame geometry is reset only on a save that follows
	 * ticking this box during the same showing.
	 */
	Checkbox resetSizeCheck = new Checkbox();

	/**
	 * Position of the Appearance tab, or -1 when that panel has no rows; it equals the number of
	 * tabs added before it.
	 */
	int appearanceTabIndex = -1;

	TabPanel tabs;

	Panel serversPanel;
	Panel readPanel;
	Panel sendPanel;
	Panel cachePanel;
	Panel appearancePanel;

	/**
	 * True while the dialog is showing; set in showDialog and cleared on save, cancel and window
	 * close.
	 */
	boolean shown = false;

	/**
	 * Always uses the Courier family, whatever family the loaded spec had; style "bold" with size
	 * "12" gives "Courier-bold-12". Lowercasing matches the style item names and the style tests
	 * in buildAppearancePanel.
	 */
	void buildFixedFontSpec() {
		fixedFontSpec = "Courier-" + styleChoice.getSelectedItem()
							.toLowerCase() + "-" + sizeChoice
								.getSelectedItem();
	}

	/**
	 * Restores the working font and colors to the saved state: the spec comes from settings, while
	 * the colors come from the current UiUtil defaults.
	 */
	void loadFontChoices() {
		fixedFontSpec = settings.getString("fixedfont");
		textColor = UiUtil.defaultTextColor;
		backgroundColor = UiUtil.defaultBackground;
		StringTokenizer st = new StringTokenizer(fixedFontSpec, "-");
		// Skips the family token; the style is the second token and the size the third, and both
		// are selected by item text.
		st.nextToken();
		styleChoice.select(st.nextToken());
		sizeChoice.select(st.nextToken());
		// Index i is used for both arrays, which pairs colorValues[i] with choice item
		// colorNames[i] (the order the choices were filled in); the match is by object identity,
		// and a choice with no match keeps its current selection.
		for (int i = 0; i < UiUtil.colorValues.length; i++) {
			if (UiUtil.colorValues[i] == textColor)
				textColorChoice.select(i);
			if (UiUtil.colorValues[i] == backgroundColor)
				backgroundChoice.select(i);
		}
	}

	/**
	 * Clears the reset box on every showing, then brings the dialog to the front.
	 */
	void showDialog() {
		resetSizeCheck.setState(false);
		show();
		shown = true;
		toFront();
	}

	/**
	 * Hides the dialog first; if a check fails, it shows the dialog again with the field corrected
	 * and returns before any setting is written. The appearance rebuild and geometry reset still
	 * happen before validation.
	 */
	private void savePreferences() {
		hide();
		shown = false;

		// buildFixedFontSpec must run before buildAppearancePanel, because the rebuild parses
		// fixedFontSpec. The tab is re-added at the end, and since Appearance was the last tab its
		// index stays valid.
		if (appearanceTabIndex >= 0) {
			tabs.removeTab(appearanceTabIndex);
			buildFixedFontSpec();
			buildAppearancePanel();
			tabs.addTab("Appearance", appearancePanel);
		}

		if (resetSizeCheck.getState())
			mainFrame.resetGeometry();

		boolean applyNewColors = false;
		int minutes = 0;
		// Non-numeric text leaves minutes at 0, which fails the minimum check: "abc" gives 0,
		// which is below 5, so the field is set to "5" and the dialog reopens.
		try {
			minutes = Integer.parseInt(checkIntervalField.getText());
		} catch (NumberFormatException e) {
		}
		if (minutes < 5) {
			// Flash warning.
			checkIntervalField.setText("5");
			mainFrame.status("Invalid time for checking new mail. Must be at least 5 minutes.");
			showDialog();
			checkIntervalField.requestFocus();
			return;
		}

		// Same pattern as the interval: empty or non-numeric text gives 0, which fails the minimum
		// of 1.
		int initial = 0;
		try {
			initial = Integer.parseInt(initialHeadersField.getText());
		} catch (NumberFormatException e) {
		}
		if (initial < 1) {
			// Flash warning.
			initialHeadersField.setText("1");
			mainFrame.status("Invalid amount of new headers to fetch. Must be at least 1 new header.");
			showDialog();
			initialHeadersField.requestFocus();
			return;
		}

		// Only non-integer text is rejected here; any integer, including a negative one, is
		// accepted.
		int maxAtt = 0;
		try {
			maxAtt = Integer.parseInt(maxAttachField.getText());
		} catch (NumberFormatException e) {
			mainFrame.status("Size limit for attachments must be an integer.");
			maxAttachField.setText("0");
			showDialog();
			maxAttachField.requestFocus();
			return;
		}


		// Strip surrounding spaces from servers, addresses and folder.
		imapServerField.setText(imapServerField.getText().trim());
		smtpServerField.setText(smtpServerField.getText().trim());
		replyToField.setText(replyToField.getText().trim());
		fromField.setText(fromField.getText().trim());
		imapFolderField.setText(imapFolderField.getText().trim());

		// The user name is stored before the reply-to check below, so a derived reply-to address
		// uses the newly entered name.
		settings.setValue("imapinboxserver", imapServerField.getText());
		settings.setValue("imapusername", imapUserField.getText());
		settings.setValue("imappassword", imapPasswordField.getText());

		// If the SMTP server changed but the reply-to address did not,
		// derive the reply-to address from the user name and new server.
		if ((settings.getSource("replytoaddress") != 1 &&
			 !settings.getString("smtpmailserver")
				.equals(smtpServerField.getText())) &&
			settings.getString("replytoaddress")
				.equals(replyToField.getText())) {
			// Reached only when the reply-to source is not 1, the SMTP field differs from the
			// stored server, and the reply-to field still equals the stored address. User name U
			// and new server S give "U@S".
			replyToField.setText(settings.getString("imapusername")
				+ "@" + smtpServerField.getText());
			mainFrame.status("Changing Reply To Address to: " + replyToField
									.getText());
		}

		// The folder comparison reads the old stored value, so it must happen before imapfolder is
		// overwritten; a change triggers the folder reload further down.
		boolean invalidateFolders = false;
		settings.setValue("smtpmailserver", smtpServerField.getText());
		settings.setValue("replytoaddress", replyToField.getText());
		settings.setValue("fromaddress", fromField.getText());
		if (!settings.getString("imapfolder")
			.equals(imapFolderField.getText()))
			invalidateFolders = true;
		settings.setValue("imapfolder", imapFolderField.getText());
		settings.setValue("record", sentFolderField.getText().trim());
		settings.setValue("indentprefix", quotePrefixField.getText());
		// The interval is stored from the parsed int, so "07" is saved as "7"; initialheaders is
		// saved as the raw field text.
		settings.setValue("inactivityinterval", String.valueOf(minutes));
		settings.setValue("initialheaders", initialHeadersField.getText());
		settings.setValue("logmessages", logCheck.getState());
		settings.setValue("multiplereadwindows", multiReadCheck.getState());
		settings.setValue("autopurge", purgeCheck.getState());
		settings.setValue("autosave", autoSaveCheck.getState());
		settings.setValue("autoload", autoLoadChoice.getSelectedItem());
		settings.setValue("autofolderload", autoFolderLoadCheck.getState());
		// Stored from the parsed value, so the text is normalized in the same way as the interval.
		settings.setValue("maxattlen", String.valueOf(maxAtt));
		// Joined without separators: author and body ticked give "authorbody". loadSettings reads
		// the value back with indexOf.
		settings.setValue("replyfields", (authorCheck.getState() ? "author" : "") +
			(dateCheck.getState() ? "date" : "") +
			(bodyCheck.getState() ? "body" : ""));
		settings.setValue("addsig", signatureCheck.getState());
		settings.setValue("signature", signature);

		// The spec is compared with the stored value before it is overwritten; a change also sets
		// applyNewColors, so the frame is repainted and repacked.
		if (!settings.getString("fixedfont").equals(fixedFontSpec)) {
			UiUtil.setFixedFont(fixedFontSpec);
			settings.setValue("fixedfont", fixedFontSpec);
			applyNewColors = true;
		}

		// Colors are compared by choice name against the stored name, not by Color value.
		if (!settings.getString("textcolor")
			.equals(textColorChoice.getSelectedItem())) {
			UiUtil.defaultTextColor = textColor;
			settings.setValue("textcolor", textColorChoice.getSelectedItem());
			applyNewColors = true;
		}
		if (!settings.getString("backgroundcolor")
			.equals(backgroundChoice.getSelectedItem())) {
			settings.setValue("backgroundcolor", backgroundChoice
						.getSelectedItem());
			UiUtil.defaultBackground = backgroundColor;
			applyNewColors = true;
		}

		// Applied once, however many of the font and color settings changed.
		if (applyNewColors) {
			mainFrame.applyColors();
			mainFrame.pack();
		}

		if (invalidateFolders)
			mainFrame.reloadFolders(25);

		// Preferences are persisted through the main frame only when settings.hasCgi() is true;
		// otherwise they last for the current session only.
		if (settings.hasCgi())
			mainFrame.storePreferences();
		else
			mainFrame.status("Preferences changed for the current login session.");

		// Notify the main frame that the preferences were changed.
		mainFrame.postEvent(new Event(this, Event.ACTION_EVENT, null));
	}

	/** Preferences changes dialog. */
	PreferencesDialog(MailFrame mainFrame, Preferences preferences) {
		// false makes the dialog non-modal, so the main frame stays usable while it is open.
		super(mainFrame, "Preferences", false);
		this.mainFrame = mainFrame;
		this.settings = preferences;

		setLayout(new GridBagLayout());
		// Creates the native peer before the components are built and the font is set.
		addNotify();
		setFont(UiUtil.dialogFont);

		tabs = new TabPanel(true);
		tabs.resize(400, 255);

		// Counts the tabs added so far; it becomes appearanceTabIndex, because Appearance is added
		// last.
		int tabCount = 0;

		//// Server configuration ////
		imapServerField = new TextField(30);
		imapUserField = new TextField(30);
		// The password field gets its initial text here, and loadSettings sets it again.
		imapPasswordField = new TextField(preferences.getString("imappassword"), 30);
		imapPasswordField.setEchoCharacter('*');
		smtpServerField = new TextField(30);
		serversPanel = new Panel();
		serversPanel.setLayout(new GridBagLayout());
		serversPanel.resize(400, 255);
		int y = 0;
		// Leading spacer at row 0, so y starts at 1. With the trailing spacer also counted, y > 2
		// means at least one real row: no rows gives y = 2 and the tab is skipped, while one row
		// gives 3.
		UiUtil.addToGrid(serversPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		if (!settings.isNoPref("imapinboxserver")) {
			UiUtil.addToGrid(serversPanel, new Label(" Incoming mail (IMAP) server:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(serversPanel, imapServerField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("imapusername")) {
			UiUtil.addToGrid(serversPanel, new Label(" IMAP user name:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(serversPanel, imapUserField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("imappassword")) {
			UiUtil.addToGrid(serversPanel, new Label(" IMAP password:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(serversPanel, imapPasswordField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("smtpmailserver")) {
			UiUtil.addToGrid(serversPanel, new Label(" Outgoing mail (SMTP) server:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(serversPanel, smtpServerField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		// Trailing spacer with weighty 1.0 takes up the extra height, which keeps the rows at the
		// top of the panel.
		UiUtil.addToGrid(serversPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
		if (y > 2) {
			tabs.addTab("Servers", serversPanel);
			++tabCount;
		}

		//// Reading ////
		imapFolderField = new TextField(30);
		checkIntervalField = new TextField(10);
		initialHeadersField = new TextField(10);
		readPanel = new Panel();
		readPanel.setLayout(new GridBagLayout());
		readPanel.resize(400, 255);
		y = 0;
		UiUtil.addToGrid(readPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		if (!settings.isNoPref("imapfolder")) {
			UiUtil.addToGrid(readPanel, new Label(" IMAP folder directory:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(readPanel, imapFolderField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("inactivityinterval")) {
			UiUtil.addToGrid(readPanel, new Label(" Check for new mail every (minutes):"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(readPanel, checkIntervalField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("initialheaders")) {
			UiUtil.addToGrid(readPanel, new Label(" Initial headers:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(readPanel, initialHeadersField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("multiplereadwindows")) {
			UiUtil.addToGrid(readPanel, new Label(" Multiple read windows?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(readPanel, multiReadCheck, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("resetsize")) {
			UiUtil.addToGrid(readPanel, new Label(" Reset Message Window Sizes?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(readPanel, resetSizeCheck, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.0, 0.0);
		}
		// Cleared here as well, so the box starts unticked before the first showDialog.
		resetSizeCheck.setState(false);
		if (!settings.isNoPref("autopurge")) {
			// The heading spans both columns and takes its own row, so the purge option adds 2 to
			// y.
			UiUtil.addToGrid(readPanel, new Label(" When Exiting or Disconnecting:"), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
				UiUtil.addToGrid(readPanel, new Label("     Purge deleted msgs from INBOX?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
				UiUtil.addToGrid(readPanel, purgeCheck, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.0, 0.0);
		}
		UiUtil.addToGrid(readPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
		if (y > 2) {
			tabs.addTab("Read", readPanel);
			++tabCount;
		}

		//// Sending ////
		quotePrefixField = new TextField(10);
		replyToField = new TextField(30);
		fromField = new TextField(30);
		sentFolderField = new TextField(30);
		sendPanel = new Panel();
		sendPanel.setLayout(new GridBagLayout());
		sendPanel.resize(400, 255);
		y = 0;
		UiUtil.addToGrid(sendPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		if (!settings.isNoPref("replytoaddress")) {
			UiUtil.addToGrid(sendPanel, new Label(" Reply-To address:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(sendPanel, replyToField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("fromaddress")) {
			UiUtil.addToGrid(sendPanel, new Label(" From address:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(sendPanel, fromField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("indentprefix")) {
			UiUtil.addToGrid(sendPanel, new Label(" Quote prefix for replies:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(sendPanel, quotePrefixField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("replyfields")) {
			UiUtil.addToGrid(sendPanel, new Label(" Include in reply:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			Panel p = new Panel();
			p.setLayout(new FlowLayout(FlowLayout.CENTER));
			p.add(authorCheck);
			p.add(dateCheck);
			p.add(bodyCheck);
			UiUtil.addToGrid(sendPanel, p, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("logmessages")) {
			UiUtil.addToGrid(sendPanel, new Label(" Keep copy of sent messages?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(sendPanel, logCheck, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("record")) {
			UiUtil.addToGrid(sendPanel, new Label(" Sent messages folder:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(sendPanel, sentFolderField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		// The signature is loaded even when its row is hidden, so saving writes it back unchanged.
		signature = settings.getString("signature");
		if (!settings.isNoPref("signature")) {
			UiUtil.addToGrid(sendPanel, new Label(" Append signature to outgoing email?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			Panel p = new Panel();
			p.setLayout(new FlowLayout(FlowLayout.CENTER));
			p.add(signatureCheck);
			p.add(signatureButton);
			// NONE fill keeps the checkbox and button at their natural size instead of stretching
			// them across the cell.
			UiUtil.addToGrid(sendPanel, p, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		UiUtil.addToGrid(sendPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
		if (y > 2) {
			tabs.addTab("Send", sendPanel);
			++tabCount;
		}

		//// Caching ////
		maxAttachField = new TextField(10);
		cachePanel = new Panel();
		cachePanel.setLayout(new GridBagLayout());
		cachePanel.resize(400, 255);
		y = 0;
		UiUtil.addToGrid(cachePanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		// The autosave row appears only when the main frame reports a cache.
		if (mainFrame.hasCache() && !settings.isNoPref("autosave")) {
			UiUtil.addToGrid(cachePanel, new Label(" Save cache to disk at Exit?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(cachePanel, autoSaveCheck, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.0, 0.0);
		}
		// This heading is always added, so y is already 2 after it; the y > 3 test below therefore
		// still means at least one option row.
		UiUtil.addToGrid(cachePanel, new Label(" At Disconnect, automatically select INBOX and:"), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		if (!settings.isNoPref("autofolderload")) {
			UiUtil.addToGrid(cachePanel, new Label("     Cache entire folder list?"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(cachePanel, autoFolderLoadCheck, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		// Item texts are saved as the autoload value and selected again by text in loadSettings;
		// "None" also disables the attachment size field.
		autoLoadChoice.addItem("All");
		autoLoadChoice.addItem("None");
		autoLoadChoice.addItem("New");
		autoLoadChoice.addItem("Unread");
		autoLoadChoice.addItem("New and Unread");
		autoLoadChoice.addItem("Found");
		if (!settings.isNoPref("autoload")) {
			UiUtil.addToGrid(cachePanel, new Label("     Cache messages of type:"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(cachePanel, autoLoadChoice, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		if (!settings.isNoPref("maxattlen")) {
			UiUtil.addToGrid(cachePanel, new Label("     Load attachments smaller than (KB):"), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
			UiUtil.addToGrid(cachePanel, maxAttachField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		UiUtil.addToGrid(cachePanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
		if (y > 3) {
			tabs.addTab("Cache", cachePanel);
			++tabCount;
		}

		// The working colors and font spec must be set before buildAppearancePanel, which parses
		// fixedFontSpec and applies the colors to the sample field.
		backgroundColor = UiUtil.defaultBackground;
		textColor = UiUtil.defaultTextColor;
		fixedFontSpec = preferences.getString("fixedfont");
		if (buildAppearancePanel()) {
			tabs.addTab("Appearance", appearancePanel);
			// Because Appearance is added last, its index equals the number of tabs added before
			// it.
			appearanceTabIndex = tabCount;
			++tabCount;
		}

		tabs.setSelectedIndex(0);

		// Tabs go in row 0 and the button row in row 1 of the dialog's grid.
		UiUtil.addToGrid(this, tabs, null, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);

		Panel p = new Panel();
		p.setLayout(new FlowLayout(FlowLayout.CENTER));
		// handleEvent matches these labels through evt.arg, so renaming a button requires changing
		// that comparison too.
		p.add(new Button("OK"));
		p.add(new Button("Cancel"));
		p.add(new Button("Help"));
		UiUtil.addToGrid(this, p, null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);

		move(150, 150);
	}

	/**
	 * Creates a new panel on every call but reuses the sample field and the choices, so their
	 * selections survive rebuilds. Returns true only when a font or color row is shown.
	 * "Courier-bolditalic-14" gives style BOLD+ITALIC at size 14, and a non-numeric size makes
	 * parseInt throw.
	 */
	boolean buildAppearancePanel() {
		boolean needPanel = false;
		appearancePanel = new Panel();
		appearancePanel.setLayout(new GridBagLayout());
		appearancePanel.resize(350, 255);
		int y = 0;

		StringTokenizer st = new StringTokenizer(fixedFontSpec, "-");
		String fontFamily = st.nextToken();
		String fontStyle = st.nextToken();
		// A style text that matches none of the names falls back to PLAIN.
		int style = fontStyle.equalsIgnoreCase("bold") ? Font.BOLD :
				fontStyle.equalsIgnoreCase("italic") ? Font.ITALIC :
				fontStyle.equalsIgnoreCase("bolditalic") ?
				Font.BOLD + Font.ITALIC : Font.PLAIN;
		String fontSize = st.nextToken();
		sampleFont = new Font(fontFamily, style, Integer.parseInt(fontSize));
		Panel p = new Panel();
		p.setLayout(new FlowLayout(FlowLayout.CENTER));
		p.add(new Button("Preview"));
		p.add(new Button("Reset"));
		// Created once and then restyled on each rebuild, which lets Preview show the current
		// choices.
		if (sampleField == null)
			sampleField = new TextField("   AaBbCc 123", 20);
		sampleField.setFont(sampleFont);
		sampleField.setForeground(textColor);
		sampleField.setBackground(backgroundColor);

		// The style choice is built under the same guard, so both choices are created together on
		// the first call.
		if (sizeChoice == null) {
			sizeChoice = new Choice();
			sizeChoice.addItem("8");
			sizeChoice.addItem("10");
			sizeChoice.addItem("12");
			sizeChoice.addItem("14");
			sizeChoice.addItem("16");
			sizeChoice.addItem("18");
			sizeChoice.addItem("20");
			sizeChoice.addItem("24");
			sizeChoice.addItem("28");

			styleChoice = new Choice();
			styleChoice.addItem("plain");
			styleChoice.addItem("bold");
			styleChoice.addItem("italic");
			styleChoice.addItem("bolditalic");
		}

		UiUtil.addToGrid(appearancePanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);

		UiUtil.addToGrid(appearancePanel, new Label("   Text sample:"), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
		UiUtil.addToGrid(appearancePanel, sampleField, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
		if (!settings.isNoPref("fixedfont")) {
			UiUtil.addToGrid(appearancePanel, new Label("   Text style:"), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
			UiUtil.addToGrid(appearancePanel, styleChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
			UiUtil.addToGrid(appearancePanel, new Label("   Text size:"), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
			UiUtil.addToGrid(appearancePanel, sizeChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
			needPanel = true;
		}

		// Both color choices list the same names, in UiUtil.colorNames order.
		if (textColorChoice == null) {
			textColorChoice = new Choice();
			backgroundChoice = new Choice();
			for (int i = 0; i < UiUtil.colorNames.length; i++) {
				textColorChoice.addItem(UiUtil.colorNames[i]);
				backgroundChoice.addItem(UiUtil.colorNames[i]);
			}
		}

		if (!settings.isNoPref("textcolor")) {
			UiUtil.addToGrid(appearancePanel, new Label("   Text color:"), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
			UiUtil.addToGrid(appearancePanel, textColorChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
			needPanel = true;
		}
		if (!settings.isNoPref("backgroundcolor")) {
			UiUtil.addToGrid(appearancePanel, new Label("   Background color:"), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
			UiUtil.addToGrid(appearancePanel, backgroundChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
			needPanel = true;
		}
		// The Preview and Reset row is added even when needPanel is false; in that case the panel
		// is not used as a tab.
		UiUtil.addToGrid(appearancePanel, p, null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 0.5, 0.0);
		UiUtil.addToGrid(appearancePanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.5, 1.0);

		return needPanel;
	}

	/**
	 * Enter saves from any component whose key events reach the dialog. Tab cycles focus within
	 * each tab's own group of fields, and it returns true even for components outside those
	 * chains, so the key is consumed there too.
	 */
	public boolean keyDown(Event ev, int key) {
		if (key == '\n') {
			savePreferences();
			return true;
		}
		if (key == '\t') {
			if (ev.target == imapServerField)
				imapUserField.requestFocus();
			else if (ev.target == imapUserField)
				imapPasswordField.requestFocus();
			else if (ev.target == imapPasswordField)
				smtpServerField.requestFocus();
			else if (ev.target == smtpServerField)
				imapServerField.requestFocus();
			else if (ev.target == imapFolderField)
				checkIntervalField.requestFocus();
			else if (ev.target == checkIntervalField)
				initialHeadersField.requestFocus();
			else if (ev.target == initialHeadersField)
				multiReadCheck.requestFocus();
			else if (ev.target == multiReadCheck)
				purgeCheck.requestFocus();
			else if (ev.target == purgeCheck)
				imapFolderField.requestFocus();
			else if (ev.target == replyToField)
				fromField.requestFocus();
			else if (ev.target == fromField)
				quotePrefixField.requestFocus();
			else if (ev.target == quotePrefixField)
				authorCheck.requestFocus();
			else if (ev.target == authorCheck)
				dateCheck.requestFocus();
			else if (ev.target == dateCheck)
				bodyCheck.requestFocus();
			else if (ev.target == bodyCheck)
				logCheck.requestFocus();
			else if (ev.target == logCheck)
				sentFolderField.requestFocus();
			else if (ev.target == sentFolderField)
				signatureCheck.requestFocus();
			else if (ev.target == signatureCheck)
				replyToField.requestFocus();
			else if (ev.target == autoSaveCheck)
				autoFolderLoadCheck.requestFocus();
			else if (ev.target == autoFolderLoadCheck)
				autoLoadChoice.requestFocus();
			else if (ev.target == autoLoadChoice)
				maxAttachField.requestFocus();
			else if (ev.target == maxAttachField)
				autoSaveCheck.requestFocus();
			return true;
		}
		return false;
	}

	/**
	 * Repopulates every widget from the given preferences, then sizes, validates and shows the
	 * dialog; it must run before the dialog shows real values.
	 */
	void loadSettings(Preferences preferences) {
		this.settings = preferences;
		imapServerField.setText(preferences.getString("imapinboxserver"));
		imapUserField.setText(preferences.getString("imapusername"));
		imapPasswordField.setText(preferences.getString("imappassword"));
		imapFolderField.setText(preferences.getString("imapfolder"));
		// The folder directory can be edited only while the main frame reports a connection.
		imapFolderField.enable(mainFrame.isConnected());
		sentFolderField.setText(preferences.getString("record"));
		smtpServerField.setText(preferences.getString("smtpmailserver"));
		replyToField.setText(preferences.getString("replytoaddress"));
		fromField.setText(preferences.getString("fromaddress"));
		quotePrefixField.setText(preferences.getString("indentprefix"));
		// Numbers are read with getInt and turned into text, so the fields always start with
		// integer text.
		checkIntervalField.setText("" + preferences.getInt("inactivityinterval"));
		logCheck.setState(preferences.isTrue("logmessages"));
		initialHeadersField.setText("" + preferences.getInt("initialheaders"));
		multiReadCheck.setState(preferences.isTrue("multiplereadwindows"));
		purgeCheck.setState(preferences.isTrue("autopurge"));
		autoSaveCheck.setState(preferences.isTrue("autosave"));
		autoFolderLoadCheck.setState(preferences.isTrue("autofolderload"));
		autoLoadChoice.select(preferences.getString("autoload"));
		signatureCheck.setState(preferences.isTrue("addsig"));
		signature = preferences.getString("signature");
		maxAttachField.setText("" + preferences.getInt("maxattlen"));
		// The size limit is enabled unless the autoload choice reads "none", ignoring case; the
		// same rule is applied again when the choice changes.
		maxAttachField.enable(!autoLoadChoice.getSelectedItem().equalsIgnoreCase("none"));
		String replyFields = preferences.getString("replyfields");
		authorCheck.setState(replyFields.indexOf("author") != -1);
		dateCheck.setState(replyFields.indexOf("date") != -1);
		bodyCheck.setState(replyFields.indexOf("body") != -1);
		loadFontChoices();
		resize(500, 355);
		validate();
		showDialog();
	}

	/**
	 * Color choices only update the working colors; nothing is applied until Preview or OK. Button
	 * actions are dispatched on their label.
	 */
	public boolean handleEvent(Event evt) {
		switch (evt.id) {
		case Event.ACTION_EVENT:
			if (evt.target == backgroundChoice) {
				// A null result from parseColor keeps the previous working color.
				Color c = UiUtil.parseColor(backgroundChoice.getSelectedItem());
				if (c != null)
					backgroundColor = c;
			} else if (evt.target == textColorChoice) {
				Color c = UiUtil.parseColor(textColorChoice.getSelectedItem());
				if (c != null)
					textColor = c;
			} else if (evt.target instanceof Button) {
				// An open signature editor is closed before any button action runs, including
				// Preview and Reset.
				if (signatureDialog != null) {
					signatureDialog.closeDialog();
					signatureDialog = null;
				}
				// Cancel discards font and color edits by reloading them from the saved state.
				// Other fields keep their edits until the next loadSettings call.
				if (((String) evt.arg).equals("Cancel")) {
					shown = false;
					hide();
					loadFontChoices();
					refreshAppearance();
					mainFrame.repaint();
				} else if (((String) evt.arg).equals("OK")) {
					savePreferences();
				} else if (((String) evt.arg).equals("Reset")) {
					hide();
					loadFontChoices();
					refreshAppearance();
					show();
				} else if (((String) evt.arg).equals("Preview")) {
					hide();
					refreshAppearance();
					show();
				} else if (((String) evt.arg).equals("Edit Signature")) {
					signatureDialog = new SignatureDialog(mainFrame, this);
				} else if (((String) evt.arg).equals("Help")) {
					mainFrame.showHelp();
				}
				return true;
			} else if (evt.target == autoLoadChoice) {
				maxAttachField.enable(!autoLoadChoice.getSelectedItem()
					.equalsIgnoreCase("none"));
			}
			break;
		// Closing the window acts like Cancel, and it also closes any open signature editor.
		case Event.WINDOW_DESTROY:
			shown = false;
			if (signatureDialog != null) {
				signatureDialog.closeDialog();
				signatureDialog = null;
			}
			hide();
			loadFontChoices();
			refreshAppearance();
			mainFrame.repaint();
			return true;
		}
		// Any event not handled above goes to Dialog's default handling.
		return super.handleEvent(evt);
	}

	/**
	 * Does nothing when there is no Appearance tab. The spec is rebuilt first, because the panel
	 * parses it. The new panel goes in at the end, where the last tab was, and the index is then
	 * selected again.
	 */
	void refreshAppearance() {
		if (appearanceTabIndex < 0)
			return;
		buildFixedFontSpec();
		buildAppearancePanel();
		tabs.removeTab(appearanceTabIndex);
		tabs.addTab("Appearance", appearancePanel);
		tabs.setSelectedIndex(appearanceTabIndex);
	}
}
