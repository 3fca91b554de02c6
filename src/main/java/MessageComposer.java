/*
 * Composes and sends one mail message in an AWT window. Recipients go into four AddressHeader
 * lists (To, Cc, Bcc, Reply To) shown together in recipientList, the body and attachments sit
 * under tabs, and an address-search tab moves found addresses into those lists. sendMail opens a
 * socket on port 25, and runSmtpSession then runs EHLO or HELO, MAIL FROM, sendEnvelope and
 * sendRecipients for RCPT TO (batched when the server advertises PIPELINING), and DATA with
 * headers, a text part and MIME attachment parts. awaitResponse reads every reply and, while
 * ehloMode is set, records server capabilities in fields the later steps read. run() adds
 * attachments on its own thread, and writeTo/readFrom save and restore a queued message in one
 * fixed field order.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 * A Frame that is also Runnable, because the attach-file thread executes run(), and
 * StreamSerializable through writeTo and readFrom.
 */
class MessageComposer
extends Frame
implements Runnable, StreamSerializable {
    /**
     * Read from the "fromaddress" preference on each send. If that is null or shorter than 2
     * characters, sendMail builds it from the IMAP user name and smtpServer instead. Used in MAIL
     * FROM, the From header and the Return-Receipt-To fallback.
     */
    private String fromAddress;
    /**
     * Read fresh from preferences at the start of each sendMail. It is also the argument of
     * EHLO/HELO and the domain of a built fallback sender address.
     */
    String smtpServer;
    /**
     * The constructor numbers 0 to 3 of these four headers follow the item order of
     * recipientTypeChoice (To:, Cc:, Bcc:, Reply To:) and the types array in refreshRecipientList.
     */
    AddressHeader toList = new AddressHeader(0);
    AddressHeader ccList = new AddressHeader(1);
    AddressHeader bccList = new AddressHeader(2);
    AddressHeader replyToList = new AddressHeader(3, 1);
    /**
     * Element i corresponds to item i of attachmentList. removeAttachment and the View Attachment
     * handler use one index for both, so additions and removals must touch both together.
     */
    CacheVector attachments = new CacheVector();
    Vector inheritedParts = new Vector();   // the replied message's own parts, added by Inherit Attachment: not ours to clear
    boolean pipeliningSupported = false;   // this is also reset when "EHLO" fails
    /**
     * Set when an EHLO reply line contains "DSN". With Return Receipt checked it adds RET=FULL to
     * MAIL FROM and NOTIFY/ORCPT to each RCPT TO.
     */
    boolean dsnSupported = false;
    /**
     * Cleared by awaitResponse when the server answers 500 during the greeting, which makes
     * runSmtpSession follow up with HELO. Nothing in this class sets it back to true.
     */
    boolean useEhlo = true;
    /**
     * True only during the EHLO/HELO exchange. awaitResponse scans 250 lines for capabilities, and
     * treats a 500 as an EHLO refusal instead of an error, only while this is set.
     */
    boolean ehloMode = true;
    /**
     * RCPT TO commands collected while pipelining. readPipelinedResponses writes them in a single
     * write.
     */
    StringBuffer pipelineBuffer;
    /**
     * Number of buffered RCPT commands whose 250 replies have not yet been read.
     */
    int pendingResponses;
    /**
     * sendEnvelope resets it to this prefix before each send, and a failing RCPT appends the
     * server's reply text.
     */
    String errorMessage = "Send failed due to invalid addressee: ";
    Preferences userPreferences;   // global prefs
    /**
     * Chosen in startSearch by matching address-book names against searchScopeChoice.
     */
    AddressBook searchScope;
    Choice searchScopeChoice;
    Choice matchModeChoice;
    /**
     * Holds the found addresses in the same order as the items of searchResultList, so an index
     * into the list is an index into this vector. removeSelectedResult depends on that pairing.
     */
    AddressHeader searchResults = new AddressHeader(5);
    /**
     * The chosen text, with spaces turned into hyphens, is passed as the match mode to the address
     * book's search. For example, "sounding like" becomes "sounding-like".
     */
    String[] matchModes = {"containing", "equal to", "beginning with", "ending with", "sounding like"};
    Choice recipientTypeChoice;
    TextField recipientField;
    List recipientList;
    Button editButton;
    Button removeRecipientButton;
    Button toButton;
    Button ccButton;
    Button bccButton;
    Button inheritButton;
    Button removeAttachmentButton;
    Button attachFileButton;
    Button sendButton;
    Button cancelButton;
    TextField subjectField;
    TabPanel tabs;
    Panel bodyPanel;
    Panel addressSearchPanel;
    TextField searchField;
    Button startSearchButton;
    TextField maxResultsField;
    List searchResultList;
    TextArea bodyArea;
    Panel optionsPanel;
    Checkbox logCheckbox;
    Checkbox returnReceiptBox;
    List attachmentList;
    Button viewAttachmentButton = new Button("View Attachment");
    boolean attachmentsVisible = false;
    Frame parentFrame;
    /**
     * Static and incremented on every attach attempt, so attachment keys differ between composer
     * windows in the same VM.
     */
    static int attachmentCounter;
    /**
     * Stamped when Send is pressed, or restored by readFrom. writeTo calls getTime() on it, so it
     * must be set before writeTo runs.
     */
    Date sentDate;
    /**
     * Text of the last send outcome. sendMail shows it in an error dialog when sending fails.
     */
    String statusMessage = " ";
    MailFrame mailFrame;
    /**
     * When true, the code skips requestFocus on bodyArea everywhere it would otherwise move focus
     * there.
     */
    boolean isMacNetscape = false;
    String mimeBoundary; // if message has attachments
    /**
     * Non-null only when the Log checkbox is checked at send time. It gathers the logged headers
     * and body lines, receives a Content-Length value afterwards, and its presence makes sendMail
     * call queueSent instead of closing the window.
     */
    StringBuffer logBuffer;
    /**
     * Bytes written for the attachment parts plus their boundary lines, added into the logged
     * Content-Length.
     */
    int attachmentBytes;
    /**
     * Static, so every composer shares it. startSearch overwrites it from maxResultsField, and new
     * windows show the last value used.
     */
    static int maxSearchResults = 20;
    /**
     * Resolved against the applet's code base in run().
     */
    static String addFileCgi = "addfile.cgi";
    Thread searchThread; // current address search thread
    Thread attachThread; // current "add attachment" thread
    MailMessage repliedMessage; // set if from a reply
    /**
     * Set as the last step of showWindow. Until then validate and WINDOW_MOVED do not call
     * rememberWindowBounds, so the sizes and positions set while the window is being built are not
     * recorded.
     */
    boolean registered = false;

    /**
     * An argument of -1 clears repliedMessage unconditionally; any other number clears it only if
     * it is the replied message's number. After clearing, Send skips markAnswered and Inherit
     * Attachment opens no dialog.
     */
    void forgetRepliedMessage(int number) {
        if (number == -1) {
            this.repliedMessage = null;
        } else if (this.repliedMessage != null && this.repliedMessage.number() == number) {
            this.repliedMessage = null;
        }
    }

    /**
     * Takes the selected search result out of both searchResults and searchResultList and returns
     * it. The caller adds it to a recipient list. Returns null when nothing is selected, when a
     * placeholder such as "  <no items>  " is selected, or when the vector has no element at that
     * index. Example: results A, B, C with B selected return B, leave A, C, and select C, which
     * slid into index 1.
     */
    synchronized MarkupTag removeSelectedResult() {
        MarkupTag markupTag = null;
        int index = this.searchResultList.getSelectedIndex();
        if (index >= 0) {
            try {
                String item = this.searchResultList.getItem(index);
                // Placeholder items are recognised only by this "  <" prefix and ">  " suffix. The
                // LIST_SELECT handler uses the same test.
                if (item.startsWith("  <") && item.endsWith(">  ")) {
                    return null;
                }
                markupTag = (MarkupTag)this.searchResults.addresses.elementAt(index);
                this.searchResults.addresses.removeElementAt(index);
            }
            catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                return null;
            }
            this.searchResultList.delItem(index);
            // markEmpty is true, so if the last result was just removed the list gets "  <no
            // items>  " and the To/Cc/Bcc buttons are disabled.
            this.selectSearchResult(index, true);
        }
        return markupTag;
    }

    /**
     * Every layout pass of a shown window records its bounds with mailFrame, so a resize is
     * remembered as well as a move.
     */
    public void validate() {
        super.validate();
        if (this.registered) {
            this.mailFrame.rememberWindowBounds(this);
        }
    }

    /**
     * Builds every component and must run before any other method that touches them. All three
     * public constructors and readFrom call it. It registers this window in
     * mailFrame.composeWindows, which showWindow counts to cascade windows, and presets Reply To
     * from the "replytoaddress" preference. The frame ends up with the button bar in row 0, the
     * recipient and subject panel in row 1, and the tabs from row 2.
     */
    void initWindow(MailFrame mailFrame, Preferences preferences, String title, Frame frame) {
        this.setTitle(title);
        this.mailFrame = mailFrame;
        this.userPreferences = preferences;
        // isMacNetscape can be true only when the OS name starts with "MAC OS" and the Java vendor
        // string also matches.
        if (mailFrame.osName.startsWith("MAC OS")) {
            this.isMacNetscape = mailFrame.javaVendor.startsWith("NETSCAPE");
        }
        this.setLayout(new GridBagLayout());
        this.addNotify();
        this.setFont(UiUtil.dialogFont);
        // Added before showWindow runs, so showWindow's count includes this window. The first
        // window gets an offset of 0.
        mailFrame.composeWindows.addElement(this);
        this.recipientField = new TextField("", 70);
        this.recipientTypeChoice = new Choice();
        this.recipientTypeChoice.addItem("To:");
        this.recipientTypeChoice.addItem("Cc:");
        this.recipientTypeChoice.addItem("Bcc:");
        this.recipientTypeChoice.addItem("Reply To:");
        this.recipientList = new List(4, false);
        this.replyToList.setAddresses(preferences.getString("replytoaddress"));
        this.subjectField = new TextField("", 70);
        Panel panel = new Panel();
        panel.setLayout(new FlowLayout(1));
        panel.add(this.sendButton = new Button("Send"));
        panel.add(this.attachFileButton = new Button("Attach File"));
        // Attach File stays disabled unless an attach CGI path is set and non-empty, a proxy URL
        // is set, and NetMail.addFileAllowed is true.
        if (AttachmentFetcher.attachCgiPath == null || AttachmentFetcher.attachCgiPath.length() <= 0 || ProxyAwareSocket.proxyUrl == null || !NetMail.addFileAllowed) {
            this.attachFileButton.disable();
        }
        panel.add(this.inheritButton = new Button("Inherit Attachment"));
        // Stays disabled unless the reply constructor enables it for a message that has parts.
        this.inheritButton.disable();
        panel.add(this.removeAttachmentButton = new Button("Remove Attachment"));
        this.removeAttachmentButton.disable();
        panel.add(this.cancelButton = new Button("Cancel"));
        Panel panel2 = new Panel();
        panel2.setLayout(new GridBagLayout());
        int row = 0;
        // Recipient grid: type choice, text field and a filler label in row 0. The recipient list
        // starts at row 1 in column 1 and spans four rows.
        UiUtil.addToGrid(panel2, this.recipientTypeChoice, null, 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0);
        UiUtil.addToGrid(panel2, this.recipientField, null, 1, row, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(panel2, new Label(""), null, 2, row++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0);
        UiUtil.addToGrid(panel2, this.recipientList, null, 1, row, 1, 4, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);
        UiUtil.addToGrid(panel2, new Label(""), null, 2, row, 1, 4, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0);
        this.editButton = new Button("   Edit   ");
        this.removeRecipientButton = new Button("Remove");
        this.editButton.disable();
        this.removeRecipientButton.disable();
        Panel panel3 = new Panel();
        panel3.setLayout(new GridBagLayout());
        // buttonRow reaches 3 after the three adds below, so the Edit/Remove panel is placed at
        // grid row 3 spanning four rows. It then becomes 7, which is the Subject row.
        int buttonRow = 0;
        Insets insets = new Insets(2, 0, 0, 0);
        UiUtil.addToGrid(panel3, this.editButton, insets, 0, buttonRow++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(panel3, this.removeRecipientButton, insets, 0, buttonRow++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        // A vertically growing empty label under the two buttons takes up spare height, which
        // keeps them at the top of their panel.
        UiUtil.addToGrid(panel3, new Label(""), null, 0, buttonRow++, 1, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0);
        UiUtil.addToGrid(panel2, panel3, new Insets(2, 2, 0, 0), 0, buttonRow, 1, 4, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0);
        buttonRow += 4;
        UiUtil.addToGrid(panel2, new Label("Subject: "), null, 0, buttonRow, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0);
        UiUtil.addToGrid(panel2, this.subjectField, null, 1, buttonRow, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(this, panel, null, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(this, panel2, null, 0, 1, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
        this.tabs = new TabPanel(true);
        this.tabs.resize(400, 350);
        this.bodyPanel = new Panel();
        this.bodyPanel.setLayout(new GridBagLayout());
        this.bodyArea = new TextArea(17, 80);
        this.bodyArea.setText("");
        // The signature goes after a newline, so the caret starts on an empty first line above it.
        if (preferences.isTrue("addsig")) {
            this.bodyArea.appendText("\n" + preferences.getString("signature"));
        }
        // bodyArea goes in grid row 1 and the options in row 2. updateAttachmentPanel uses rows 3
        // and 4 for the attachment button and list.
        UiUtil.addToGrid(this.bodyPanel, this.bodyArea, null, 0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
        this.attachmentList = new List(3, false);
        this.attachmentList.setBackground(UiUtil.defaultBackground);
        this.attachmentList.setForeground(UiUtil.defaultTextColor);
        this.logCheckbox = new Checkbox("Log ");
        this.logCheckbox.setState(preferences.isTrue("logmessages"));
        this.returnReceiptBox = new Checkbox("Return Receipt ");
        this.optionsPanel = new Panel();
        this.optionsPanel.setLayout(new FlowLayout(2));
        this.optionsPanel.add(this.logCheckbox);
        this.optionsPanel.add(this.returnReceiptBox);
        UiUtil.addToGrid(this.bodyPanel, this.optionsPanel, null, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1.0, 0.0);
        this.tabs.addTab(" Body ", this.bodyPanel);
        this.addressSearchPanel = new Panel();
        this.addressSearchPanel.setLayout(new GridBagLayout());
        this.startSearchButton = new Button("Start Search");
        Panel panel4 = new Panel();
        panel4.setLayout(new FlowLayout(0));
        panel4.add(new Label("Search in"));
        this.searchScopeChoice = new Choice();
        // Choice items follow the order of mailFrame.addressBooks. startSearch finds the chosen
        // book again by comparing names.
        Enumeration enumeration = mailFrame.addressBooks.elements();
        while (enumeration.hasMoreElements()) {
            AddressBook addressBook = (AddressBook)enumeration.nextElement();
            this.searchScopeChoice.addItem(addressBook.name);
        }
        panel4.add(this.searchScopeChoice);
        panel4.add(new Label("for up to"));
        this.maxResultsField = new TextField(4);
        // Shows the static maximum, which is the value last used by any composer.
        this.maxResultsField.setText(maxSearchResults + "");
        panel4.add(this.maxResultsField);
        Panel panel5 = new Panel();
        panel5.setLayout(new FlowLayout(0));
        panel5.add(new Label("names "));
        this.matchModeChoice = new Choice();
        for (int i = 0; i < this.matchModes.length; ++i) {
            this.matchModeChoice.addItem(this.matchModes[i]);
        }
        panel5.add(this.matchModeChoice);
        // The match mode starts at "containing" and disabled. handleEvent enables it only when a
        // search scope other than "Aliases" is chosen.
        this.matchModeChoice.select(this.matchModes[0]);
        this.matchModeChoice.disable();
        this.searchField = new TextField(20);
        panel5.add(this.searchField);
        panel5.add(this.startSearchButton);
        int searchRow = 0;
        UiUtil.addToGrid(this.addressSearchPanel, panel4, null, 1, searchRow++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
        UiUtil.addToGrid(this.addressSearchPanel, panel5, null, 1, searchRow++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
        this.searchResultList = new List(10, false);
        UiUtil.addToGrid(this.addressSearchPanel, this.searchResultList, new Insets(0, 0, 5, 5), 1, searchRow, 2, 4, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);
        // The placeholder format "  <...>  " is what removeSelectedResult and the LIST_SELECT
        // handler look for.
        this.searchResultList.addItem("  <no items>  ");
        Panel panel6 = new Panel();
        panel6.setLayout(new GridBagLayout());
        this.toButton = new Button(" To  ");
        this.ccButton = new Button(" Cc  ");
        this.bccButton = new Button(" Bcc ");
        this.toButton.disable();
        this.ccButton.disable();
        this.bccButton.disable();
        Insets insets2 = new Insets(0, 5, 2, 5);
        UiUtil.addToGrid(panel6, this.toButton, insets2, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(panel6, this.ccButton, insets2, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(panel6, this.bccButton, insets2, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        UiUtil.addToGrid(this.addressSearchPanel, panel6, null, 0, searchRow++, 1, 4, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0);
        this.tabs.addTab("Address Search", this.addressSearchPanel);
        this.tabs.setSelectedIndex(0);
        UiUtil.addToGrid(this, this.tabs, null, 0, 2, 2, 2, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
        // closeWindow raises parentFrame only when it is non-null, and a null argument leaves the
        // field as it was.
        if (frame != null) {
            this.parentFrame = frame;
        }
    }

    /**
     * Starts an address search. It clears the result list and shows "  <searching>  ", empties
     * searchResults, and checks the search word and maximum count. It then asks the address book
     * chosen in searchScopeChoice for a search thread, and results come back through
     * onSearchResults. On an empty word or a non-numeric count it shows an error and returns with
     * "  <searching>  " still displayed and the button still labelled "Start Search".
     */
    void startSearch() {
        this.searchResultList.delItems(0, this.searchResultList.countItems() - 1);
        this.searchResultList.addItem("  <searching>  ");
        this.searchResults = null;
        this.searchResults = new AddressHeader(5);
        String how = this.matchModeChoice.getSelectedItem().replace(' ', '-');
        String word = this.searchField.getText().trim();
        if (word.length() == 0) {
            this.showError("No search string specified.");
            return;
        }
        try {
            // The static is updated before the search begins, so a valid number typed here becomes
            // the default for later composers.
            maxSearchResults = Integer.parseInt(this.maxResultsField.getText());
        }
        catch (NumberFormatException numberFormatException) {
            this.showError("Illegal maximum count for seach result.");
            return;
        }
        this.startSearchButton.setLabel("Stop Search");
        Enumeration enumeration = this.mailFrame.addressBooks.elements();
        while (enumeration.hasMoreElements()) {
            AddressBook addressBook = (AddressBook)enumeration.nextElement();
            // The loop does not stop at a match, so with duplicate names the last matching book
            // wins. If no name matches, searchScope keeps whatever it held before.
            if (!this.searchScopeChoice.getSelectedItem().equals(addressBook.name)) continue;
            this.searchScope = addressBook;
        }
        // Kept so the button, which now reads "Stop Search", can stop the running search.
        this.searchThread = this.searchScope.search(this, word, how, maxSearchResults);
    }

    /**
     * New, empty message: builds the window and shows it.
     */
    MessageComposer(MailFrame mailFrame, Preferences preferences, String title) {
        this.initWindow(mailFrame, preferences, title, null);
        this.showWindow();
    }

    /**
     * Walks from the end so that removing element i does not shift elements still to be visited.
     * Example: [a, b, c] with a and c belonging to the folder removes c at i=2, keeps b, and
     * removes a at i=0.
     */
    void removeAttachmentsFor(MailFolder mailFolder) {
        for (int i = this.attachments.size() - 1; i >= 0; --i) {
            AttachmentFetcher attachmentFetcher = (AttachmentFetcher)this.attachments.elementAt(i);
            if (!attachmentFetcher.belongsTo(mailFolder)) continue;
            this.removeAttachment(i);
        }
    }

    /**
     * Pipelined RCPT handling: writes all buffered commands at once, then reads one reply per
     * pending command. getBytes(int, int, byte[], int) keeps only the low eight bits of each char.
     * Returns true when every reply is 250. On the first failure it appends the error to
     * errorMessage and returns false, leaving the later replies unread.
     */
    boolean readPipelinedResponses(PrintStream printStream, DataInputStream dataInputStream) {
        if (this.pendingResponses > 0) {
            String commands = this.pipelineBuffer.toString();
            byte[] byArray = new byte[commands.length()];
            commands.getBytes(0, commands.length(), byArray, 0);
            printStream.write(byArray, 0, byArray.length);
            printStream.flush();
        }
        while (this.pendingResponses > 0) {
            try {
                this.awaitResponse(dataInputStream, "250");
            }
            catch (Exception exception) {
                this.errorMessage = this.errorMessage + exception.getMessage();
                return false;
            }
            --this.pendingResponses;
        }
        return true;
    }

    /**
     * Creates no components. initWindow, which readFrom calls, has to run before any method that
     * uses the window.
     */
    MessageComposer() {
    }

    /**
     * Walks the container tree from the last child to the first. Text fields, text areas and
     * recipientList get the message font and default colours; labels and checkboxes get the small
     * font; Panel children are visited recursively. Other components, and containers that are not
     * Panels, are left unchanged.
     */
    void applyTheme(Container container) {
        for (int i = container.countComponents() - 1; i > -1; --i) {
            Component component = container.getComponent(i);
            if (component instanceof TextArea || component instanceof TextField || component == this.recipientList) {
                component.setFont(UiUtil.messageFont);
                component.setForeground(UiUtil.defaultTextColor);
                component.setBackground(UiUtil.defaultBackground);
                continue;
            }
            if (component instanceof Label || component instanceof Checkbox) {
                component.setFont(UiUtil.smallFont);
                continue;
            }
            if (!(component instanceof Panel)) continue;
            this.applyTheme((Panel)component);
        }
    }

    /**
     * Commits whatever is typed in the recipient field under the chosen type, then clears the
     * field. Empty text adds nothing, because addRecipient returns at once. Send and focus moving
     * to the body or subject call this so that typed but unentered addresses are kept.
     */
    void addRecipientFromField() {
        int type = this.recipientTypeChoice.getSelectedIndex();
        this.addRecipient(this.recipientField.getText().trim(), type);
        this.recipientField.setText("");
    }

    void showError(String message) {
        WarningDialog.showWarning(this, message, null);
    }

    /**
     * Swaps the selected recipient into the edit field. Typed text and type are captured first,
     * because the field is overwritten below. The selected entry is then removed from its list,
     * and the typed text is added under its type last. Example: "Cc: a@b" selected while "x@y" is
     * typed with To: chosen. The Cc entry is removed, the field shows "a@b" with Cc: selected, and
     * x@y joins the To list.
     */
    void editRecipient() {
        if (this.recipientList.getSelectedIndex() < 0) {
            return;
        }
        String typed = this.recipientField.getText().trim();
        int type = this.recipientTypeChoice.getSelectedIndex();
        String item = this.recipientList.getSelectedItem();
        this.removeSelectedRecipient();
        String label = "To:";
        int colon = item.indexOf(":");
        String address;
        if (colon > 0) {
            // Items are built as label, space, address, so the address starts two characters past
            // the colon. In "Reply To: r@s" the colon is at 8, giving "r@s" and the label "Reply
            // To:".
            address = item.substring(colon + 2);
            try {
                label = item.substring(0, colon + 1);
            }
            catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
            }
        } else {
            address = item;
        }
        this.recipientTypeChoice.select(label);
        this.recipientField.setText(address);
        this.recipientField.requestFocus();
        this.addRecipient(typed, type);
    }

    /**
     * Selects index, or the last item if index is past the end. Example: 3 items and index 3
     * select item 2. With an empty list or a negative index, the To/Cc/Bcc buttons are disabled,
     * and only when markEmpty is true and the list is empty is the "  <no items>  " placeholder
     * added.
     */
    void selectSearchResult(int index, boolean markEmpty) {
        int last = this.searchResultList.countItems() - 1;
        if (last >= 0 && index >= 0) {
            if (index <= last) {
                this.searchResultList.select(index);
            } else {
                this.searchResultList.select(last);
            }
        } else {
            if (markEmpty && last < 0) {
                this.searchResultList.addItem("  <no items>  ");
            }
            this.toButton.disable();
            this.ccButton.disable();
            this.bccButton.disable();
        }
    }

    /**
     * Emits one RCPT TO per address in addressHeader, using MarkupTag.describe() as the address
     * text. When pipelining, commands only go into pipelineBuffer and are counted; nothing is
     * written here. Otherwise each command is written, flushed and answered with 250 before the
     * next one. Returns false at the first rejected address, with the server text appended to
     * errorMessage.
     */
    boolean sendRecipients(AddressHeader addressHeader, PrintStream printStream, DataInputStream dataInputStream) {
        boolean notify = this.dsnSupported && this.returnReceiptBox.getState();
        Enumeration enumeration = addressHeader.addresses.elements();
        while (enumeration.hasMoreElements()) {
            MarkupTag markupTag = (MarkupTag)enumeration.nextElement();
            String address = markupTag.describe();
            // With DSN and Return Receipt, an address that describe() renders as X produces "RCPT
            // TO: X NOTIFY=SUCCESS,FAILURE ORCPT=RFC822;X" followed by CRLF.
            String command = notify ? "RCPT TO: " + address + " NOTIFY=SUCCESS,FAILURE ORCPT=RFC822;" + address + "\r\n" : "RCPT TO: " + address + "\r\n";
            if (this.pipeliningSupported) {
                this.pipelineBuffer.append(command);
                ++this.pendingResponses;
                continue;
            }
            byte[] byArray = new byte[command.length()];
            command.getBytes(0, command.length(), byArray, 0);
            printStream.write(byArray, 0, byArray.length);
            try {
                printStream.flush();
                this.awaitResponse(dataInputStream, "250");
                continue;
            }
            catch (Exception exception) {
                this.errorMessage = this.errorMessage + exception.getMessage();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads reply lines until one starts with the expected code followed by a space, which marks
     * the last line of an SMTP reply. Continuation lines such as "250-PIPELINING" fall through to
     * the 220/250 skip. Throws when the stream ends or a 4xx/5xx line arrives, with the text after
     * the code as the message. A 500 while greeting with useEhlo still set does not throw: it
     * turns off EHLO and both capability flags and returns normally.
     */
    void awaitResponse(DataInputStream dataInputStream, String code) throws Exception {
        while (true) {
            String line = dataInputStream.readLine();
            if (line == null) {
                throw new Exception("No response from host");
            }
            // Example EHLO reply: "250-host", "250-PIPELINING", "250 DSN". The second line sets
            // pipeliningSupported, and the third sets dsnSupported and then matches "250 ".
            if (this.ehloMode && line.startsWith("250")) {
                if (line.indexOf("PIPELINING") != -1) {
                    this.pipeliningSupported = true;
                }
                if (line.indexOf("DSN") != -1) {
                    this.dsnSupported = true;
                }
            }
            // The trailing space keeps "250-" continuation lines from ending the wait early.
            if (line.startsWith(code + " ")) {
                return;
            }
            // This test comes before the generic "5" test so that an EHLO refusal can fall back to
            // HELO instead of failing the send.
            if (line.startsWith("500")) {
                if (this.ehloMode && this.useEhlo) {
                    this.pipeliningSupported = false;
                    this.dsnSupported = false;
                    this.useEhlo = false;
                    return;
                }
                throw new Exception("BAD SMTP command: " + line.substring(4));
            }
            if (line.startsWith("5") || line.startsWith("4")) {
                throw new Exception(line.substring(4));
            }
            // runSmtpSession sends EHLO before reading anything, so the server's "220" greeting is
            // read here and skipped while waiting for 250. Other 220 or 250 lines are skipped in
            // the same way.
            if (line.startsWith("220") || line.startsWith("250")) continue;
            // Any other line is printed to the console, and the loop keeps waiting.
            System.out.println("Unexpected SMTP response: " + line + "; Still waiting for " + code);
        }
    }

    /**
     * Forward: the object returned by mailMessage.copyTo(null), marked embedded, becomes the only
     * attachment and is listed under its title. A non-empty subject is placed in the subject
     * field.
     */
    MessageComposer(MailFrame mailFrame, Preferences preferences, String title, MailMessage mailMessage, String subject, Frame frame) {
        this.initWindow(mailFrame, preferences, title, frame);
        MailMessage mailMessage2 = mailMessage.copyTo(null);
        mailMessage2.embedded = true;
        this.attachments.addElement(mailMessage2);
        this.attachmentList.addItem(mailMessage2.getTitle());
        this.updateAttachmentPanel();
        if (subject.length() > 0) {
            this.subjectField.setText(subject);
        }
        this.showWindow();
    }

    /**
     * Selects index in recipientList, or the last item if index is past the end. With no items or
     * a negative index it disables Edit/Remove and puts focus back in the recipient field.
     */
    void selectRecipientIndex(int index) {
        int last = this.recipientList.countItems() - 1;
        if (last >= 0 && index >= 0) {
            if (index <= last) {
                this.recipientList.select(index);
            } else {
                this.recipientList.select(last);
            }
        } else {
            this.editButton.disable();
            this.removeRecipientButton.disable();
            this.recipientField.requestFocus();
        }
    }

    /**
     * Applies fonts and colours to the whole window, rebuilds the recipient list from the four
     * headers, then packs to preferred size. showWindow may resize it afterwards.
     */
    void layoutWindow() {
        this.applyTheme(this);
        this.refreshRecipientList();
        this.pack();
    }

    /**
     * Reply, Reply All and "Reply w/o Quote": builds the quoted body, fills To (and for Reply All
     * also Cc) from the original message, and enables Inherit Attachment where possible. The
     * invalid Reply-To warning is shown only after showWindow, so the dialog opens over a visible
     * window.
     */
    MessageComposer(MailFrame mailFrame, Preferences preferences, String title, String subject, String quote, MailMessage mailMessage, Frame frame) {
        this.initWindow(mailFrame, preferences, title, frame);
        StringBuffer stringBuffer = new StringBuffer(quote.length());
        String indent = preferences.getString("indentprefix");
        AddressHeader addressHeader = mailMessage.replyTo;
        boolean invalidReplyTo = false;
        // A Reply-To whose default formatting contains "INVALID_ADDRESS" or "SYNTAX-ERROR" is
        // replaced by the From header, both for the attribution line and for To.
        if (addressHeader.formatDefault().indexOf("INVALID_ADDRESS") != -1 || addressHeader.formatDefault().indexOf("SYNTAX-ERROR") != -1) {
            invalidReplyTo = true;
            addressHeader = mailMessage.from;
        }
        // Only the exact title "Reply w/o Quote" skips the attribution, date and quoted lines. The
        // blank line and signature below are added in every case.
        if (!title.equals("Reply w/o Quote")) {
            stringBuffer.append("\n");
            // Checked by substring, so for example "author,body" gives the "... wrote:" line and
            // the quoted body but no Date line.
            String replyFields = preferences.getString("replyfields");
            if (replyFields.indexOf("author") != -1) {
                stringBuffer.append(addressHeader.formatWithFlags(true, false, true) + " wrote:\n");
            }
            if (replyFields.indexOf("date") != -1) {
                stringBuffer.append(indent + "Date: " + mailMessage.dateText + "\n");
            }
            if (replyFields.indexOf("body") != -1) {
                DataInputStream dataInputStream = new DataInputStream(new StringBufferInputStream(quote));
                try {
                    // Every quoted line gets indentprefix. Only when that prefix is empty does a
                    // line starting with "From" get "]" in front of it.
                    while (dataInputStream.available() > 0 && dataInputStream != null) {
                        String line = dataInputStream.readLine();
                        if (line == null) break;
                        stringBuffer.append(indent);
                        if (line.startsWith("From") && indent.length() == 0) {
                            stringBuffer.append("]");
                        }
                        stringBuffer.append(line);
                        stringBuffer.append("\n");
                    }
                }
                catch (Exception exception) {}
            }
        }
        stringBuffer.append("\n");
        if (preferences.isTrue("addsig")) {
            stringBuffer.append(preferences.getString("signature"));
        }
        this.bodyArea.setText(stringBuffer.toString());
        if (subject.length() > 0) {
            this.subjectField.setText(subject);
        }
        try {
            // To is replaced by a clone of the chosen header, so the preset To list is not kept.
            // For Reply All, clones of the original To addresses are added and Cc becomes a clone
            // of the original Cc. Then the first Reply To entry, preset from preferences in
            // initWindow, is removed from both.
            this.toList = (AddressHeader)addressHeader.clone();
            if (title.equals("Reply All")) {
                Enumeration enumeration = mailMessage.to.addresses.elements();
                while (enumeration.hasMoreElements()) {
                    MarkupTag markupTag = (MarkupTag)enumeration.nextElement();
                    this.toList.addresses.addElement(markupTag.clone());
                }
                this.ccList = (AddressHeader)mailMessage.cc.clone();
                if (this.replyToList.addresses != null && this.replyToList.addresses.size() > 0) {
                    MarkupTag markupTag = (MarkupTag)this.replyToList.addresses.firstElement();
                    this.ccList.removeEntry(markupTag);
                    this.toList.removeEntry(markupTag);
                }
            }
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
        }
        this.repliedMessage = mailMessage;
        // Inherit Attachment needs the replied message to have parts, a non-empty attach CGI path
        // and a proxy URL.
        if (this.repliedMessage.parts.size() > 0 && AttachmentFetcher.attachCgiPath != null && AttachmentFetcher.attachCgiPath.length() > 0 && ProxyAwareSocket.proxyUrl != null) {
            this.inheritButton.enable();
        }
        this.showWindow();
        if (invalidReplyTo) {
            this.showError("Message '" + (mailMessage.subject != null ? mailMessage.subject : "") + "' has invalid 'Reply-To:" + "' address. Using 'From:' Address.");
        }
    }

    /**
     * Field order: title, To, Cc, Bcc, Reply To, subject, body, receipt flag, log flag, sentDate
     * in milliseconds, attachments. readFrom reads exactly this order, so any change must be made
     * to both methods together.
     */
    public void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.getTitle());
        this.toList.writeTo(dataOutputStream);
        this.ccList.writeTo(dataOutputStream);
        this.bccList.writeTo(dataOutputStream);
        this.replyToList.writeTo(dataOutputStream);
        dataOutputStream.writeUTF(this.subjectField.getText());
        MailMessage.writeText(dataOutputStream, this.bodyArea.getText());
        dataOutputStream.writeBoolean(this.returnReceiptBox.getState());
        dataOutputStream.writeBoolean(this.logCheckbox.getState());
        dataOutputStream.writeLong(this.sentDate.getTime());
        this.attachments.writeTo(dataOutputStream);
    }

    /**
     * Writes the line and an explicit CR LF instead of println, so every line ends in CRLF
     * whatever the platform line separator. The same line goes into the log buffer when one is
     * given. Always returns true, and no caller uses the result.
     */
    private boolean writeHeaderLine(PrintStream printStream, StringBuffer stringBuffer, String line) {
        byte[] crlf = new byte[]{13, 10};
        if (stringBuffer != null) {
            stringBuffer.append(line + "\r\n");
        }
        printStream.print(line);
        printStream.write(crlf, 0, crlf.length);
        return true;
    }

    /**
     * On the first non-empty call it adds the View button and attachment list to bodyPanel rows 3
     * and 4; attachmentsVisible stops them being added twice. Remove and View are enabled only
     * while an attachment is selected. With no attachments both are taken out again. validate()
     * also makes a registered window record its bounds.
     */
    void updateAttachmentPanel() {
        if (this.attachments.size() > 0) {
            if (!this.attachmentsVisible) {
                UiUtil.addToGrid(this.bodyPanel, this.viewAttachmentButton, null, 0, 3, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
                UiUtil.addToGrid(this.bodyPanel, this.attachmentList, null, 0, 4, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0);
                this.attachmentsVisible = true;
                this.validate();
            }
            int selected = this.attachmentList.getSelectedIndex();
            this.removeAttachmentButton.enable(selected != -1);
            this.viewAttachmentButton.enable(selected != -1);
        } else {
            this.hideAttachments();
            this.validate();
        }
    }

    /**
     * Keyboard navigation. Enter in the search field starts a search; Enter and Tab in the
     * max-results field go to the search field; Backspace or Delete in the recipient list removes
     * the selection. Returns false for other keys so default handling continues.
     */
    public boolean keyDown(Event event, int key) {
        if (event.target == this.searchField && key == Event.ENTER) {
            this.startSearch();
            this.startSearchButton.requestFocus();
            return true;
        }
        if (event.target == this.recipientField) {
            if (key == Event.ENTER) {
                // Enter on an empty recipient field cycles the type. Example: index 3 (Reply To:)
                // plus 1 is 4, which is not less than the 4 items, so it wraps to 0 (To:).
                if (this.recipientField.getText().length() == 0) {
                    int type = this.recipientTypeChoice.getSelectedIndex();
                    if (++type >= this.recipientTypeChoice.countItems()) {
                        type = 0;
                    }
                    this.recipientTypeChoice.select(type);
                } else {
                    this.addRecipientFromField();
                }
                return true;
            }
            if (key == Event.TAB) {
                // Shift-Tab commits the typed recipient itself. A plain Tab relies on the subject
                // field's GOT_FOCUS handler to commit it.
                if (event.shiftDown()) {
                    this.addRecipientFromField();
                    if (!this.isMacNetscape) {
                        this.bodyArea.requestFocus();
                    }
                } else {
                    this.subjectField.requestFocus();
                }
                return true;
            }
        } else if (event.target == this.subjectField) {
            if (key == Event.ENTER) {
                if (!this.isMacNetscape) {
                    this.bodyArea.requestFocus();
                }
                return true;
            }
            if (key == Event.TAB) {
                if (event.shiftDown()) {
                    this.recipientField.requestFocus();
                } else if (!this.isMacNetscape) {
                    this.bodyArea.requestFocus();
                }
                return true;
            }
        } else {
            if (event.target == this.maxResultsField && (key == Event.ENTER || key == Event.TAB)) {
                this.searchField.requestFocus();
                return true;
            }
            if (event.target == this.recipientList && (key == Event.BACK_SPACE || key == Event.DELETE)) {
                this.removeSelectedRecipient();
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the SMTP server and sender from preferences, connects, runs the SMTP session and
     * closes the socket. Returns 1 on success and 0 on failure. Failures re-show the hidden
     * composer with the error, except "SE:" errors, which leave the window hidden after mailFrame
     * resets the connection and still return 0.
     */
    int sendMail() {
        ProxyAwareSocket proxyAwareSocket = null;
        int result = 0;
        try {
            this.smtpServer = this.userPreferences.getString("smtpmailserver");
            if (this.smtpServer == null || this.smtpServer.length() == 0) {
                throw new Exception("Invalid SMTP server");
            }
            this.fromAddress = this.userPreferences.getString("fromaddress");
            if (this.fromAddress == null || this.fromAddress.length() < 2) {
                String user = this.userPreferences.getString("imapusername");
                int at = user.indexOf("@");
                this.fromAddress = at > 0 ? user.substring(0, at) : user;
                this.fromAddress = this.fromAddress + "@" + this.smtpServer;
                if (!this.fromAddress.startsWith("<")) {
                    this.fromAddress = "<" + this.fromAddress + ">";
                }
            }
            this.mailFrame.status("Connecting to SMTP mail server...");
            proxyAwareSocket = new ProxyAwareSocket(this.smtpServer, 25);
            // The log buffer is recreated for each attempt, so a failed attempt leaves nothing in
            // it.
            this.logBuffer = null;
            if (this.logCheckbox.getState()) {
                this.logBuffer = new StringBuffer();
            }
            // On success with logging, the window is handed to queueSent, which has the log.
            // Without logging it is closed without raising the parent window.
            if (this.runSmtpSession(proxyAwareSocket)) {
                if (this.logBuffer != null) {
                    this.mailFrame.queueSent(this);
                } else {
                    this.closeWindow(false);
                }
                result = 1;
            }
        }
        catch (IOException iOException) {
            String message = iOException.getMessage();
            // An "AUTHFAIL:" error asks mailFrame for a new login, and the result stays 0, so the
            // window is shown again with the timeout message.
            if (message.startsWith("AUTHFAIL:")) {
                System.out.println("Send error message: " + message);
                this.statusMessage = " Session timeout. Re-login and re-send mail.";
                this.mailFrame.requireAuthentication();
            } else if (message.startsWith("SE:")) {
                this.statusMessage = message.substring(4);
                this.mailFrame.disconnectAndReset(false, true, message.substring(4));
                result = -1;
            } else {
                this.statusMessage = " Cannot open port for sending: " + message;
            }
        }
        catch (Exception exception) {
            this.statusMessage = " Unexpected exception: " + exception;
        }
        // The socket is closed on every path, including after an exception.
        if (proxyAwareSocket != null) {
            try {
                proxyAwareSocket.close();
            }
            catch (IOException iOException) {
            }
        }
        if (result == 0) {
            this.show();
            this.sendButton.enable();
            this.showError(this.statusMessage);
        } else if (result == -1) {
            result = 0;
        }
        return result;
    }

    /**
     * Runs one SMTP transaction on an open socket and returns true only after the message was
     * accepted. Any exception along the way ends it with the exception message in statusMessage
     * and a false return. The steps run in protocol order: greeting, MAIL FROM, recipients through
     * sendEnvelope, DATA, headers, body, attachments, the terminating "." and QUIT.
     */
    boolean runSmtpSession(ProxyAwareSocket proxyAwareSocket) {
        String subject = this.subjectField.getText();
        byte[] crlf = new byte[]{13, 10};
        String charset = "US-ASCII";
        String encoding = "7bit";
        // The body scan sets nonAscii to 0 when every char is at most 0x7F, to 1 when some char is
        // between 0x80 and 0xFF, and to 2 at the first char of 0x100 or above, which stops the
        // scan. Example: "café" gives 1, which means 8bit ISO-8859-1. Any char from U+0100 up
        // makes the body go through UiUtil.toLatin2 and be labelled ISO-8859-2.
        int nonAscii = 0;
        String body = this.bodyArea.getText();
        int n3 = 0;
        while (n3 < body.length()) {
            char c = body.charAt(n3);
            if (c > '\u007f') {
                nonAscii = 1;
                if (c >= '\u0100') {
                    nonAscii = 2;
                    break;
                }
            }
            ++n3;
        }
        if (nonAscii > 0) {
            encoding = "8bit";
            if (nonAscii == 2) {
                body = UiUtil.toLatin2(false, this.bodyArea.getText());
                charset = "ISO-8859-2";
            } else {
                charset = "ISO-8859-1";
            }
        }
        try {
            PrintStream printStream = new PrintStream(proxyAwareSocket.getOutputStream());
            DataInputStream dataInputStream = new DataInputStream(proxyAwareSocket.getInputStream());
            // Flags are reset on every session, because one composer can try again after a failed
            // send.
            this.ehloMode = true;
            this.pipeliningSupported = false;
            this.dsnSupported = false;
            printStream.print("EHLO " + this.smtpServer);
            printStream.write(crlf, 0, crlf.length);
            printStream.flush();
            // If the server refused EHLO with 500, awaitResponse has already cleared useEhlo and
            // returned, so HELO is sent next.
            this.awaitResponse(dataInputStream, "250");
            if (!this.useEhlo) {
                printStream.print("HELO " + this.smtpServer);
                printStream.write(crlf, 0, crlf.length);
                printStream.flush();
                this.awaitResponse(dataInputStream, "250");
            }
            // From here on capability text in 250 replies is ignored and a 500 reply becomes an
            // error.
            this.ehloMode = false;
            printStream.print(this.dsnSupported && this.returnReceiptBox.getState() ? "MAIL FROM: " + this.fromAddress + " RET=FULL" : "MAIL FROM: " + this.fromAddress);
            printStream.write(crlf, 0, crlf.length);
            printStream.flush();
            this.awaitResponse(dataInputStream, "250");
            // sendEnvelope returns "OK" or the error text. Throwing that text makes it the
            // statusMessage.
            String result = this.sendEnvelope(printStream, dataInputStream);
            if (!result.equals("OK")) {
                this.mailFrame.status("Message not sent");
                throw new Exception(result);
            }
            this.mailFrame.status("Recipients OK");
            printStream.print("DATA");
            printStream.write(crlf, 0, crlf.length);
            printStream.flush();
            this.awaitResponse(dataInputStream, "354");
            // The log starts with an empty "Received: " line that is never sent to the server.
            if (this.logBuffer != null) {
                this.logBuffer.append("Received: \r\n");
            }
            // A second, buffered stream over the same socket output encodes as ISO-8859-1, so
            // chars up to 0xFF become single bytes. It must be flushed before attachment parts are
            // written, because writePart receives the socket itself.
            PrintStream out = new PrintStream(new BufferedOutputStream(proxyAwareSocket.getOutputStream(), 20000), false, "ISO-8859-1");
            Date date = new Date();
            String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            String[] days = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
            // getTimezoneOffset gives minutes to add to local time to reach UTC, so the sign is
            // flipped. Example: -120 gives "+0200" and 300 gives "-0500".
            int zoneOffset = date.getTimezoneOffset();
            String zone = zoneOffset < 0 ? "+" : "-";
            zone = zone + UiUtil.twoDigits(Math.abs(zoneOffset) / 60);
            zone = zone + UiUtil.twoDigits(Math.abs(zoneOffset) % 60);
            // Builds "Date: Day, D Mon YYYY HH:MM:SS +hhmm". getDay indexes days from Sunday,
            // getMonth indexes months from 0, and getYear counts from 1900.
            String dateLine = "Date: " + days[date.getDay()] + ", " + date.getDate() + " " + months[date.getMonth()] + " " + (date.getYear() + 1900) + " " + UiUtil.twoDigits(date.getHours()) + ":" + UiUtil.twoDigits(date.getMinutes()) + ":" + UiUtil.twoDigits(date.getSeconds()) + " " + zone;
            this.writeHeaderLine(out, this.logBuffer, dateLine);
            if (this.fromAddress.length() > 0) {
                this.writeHeaderLine(out, this.logBuffer, "From: " + this.fromAddress);
            }
            this.writeHeaderLine(out, this.logBuffer, "To: " + this.toList.formatAddresses());
            String cc = this.ccList.formatAddresses();
            if (cc.length() > 0) {
                this.writeHeaderLine(out, this.logBuffer, "Cc: " + cc);
            }
            // Reply-To, Return-Receipt-To and X-Mailer are written straight to the stream, not
            // through writeHeaderLine, so they do not appear in the log. Bcc addresses appear only
            // in RCPT TO, never as a header.
            if (this.replyToList.count() > 0) {
                out.print("Reply-To: " + this.replyToList.formatAddresses());
                out.write(crlf, 0, crlf.length);
                if (this.returnReceiptBox.getState()) {
                    out.print("Return-Receipt-To: " + this.replyToList.formatAddresses());
                    out.write(crlf, 0, crlf.length);
                }
            } else if (this.returnReceiptBox.getState()) {
                out.print("Return-Receipt-To: " + this.fromAddress);
                out.write(crlf, 0, crlf.length);
            }
            if (subject == null || subject.length() == 0 || subject.equals(" ")) {
                this.writeHeaderLine(out, this.logBuffer, "Subject: <none> ");
            } else {
                this.writeHeaderLine(out, this.logBuffer, "Subject: " + UiUtil.encodeHeader(subject));
            }
            out.print("X-Mailer: " + this.mailFrame.applet.productName + " " + this.mailFrame.applet.version);
            out.write(crlf, 0, crlf.length);
            // The log gets the label "Content-Length: " now. lengthStart remembers where its value
            // belongs, and the value is inserted once the total is known.
            int lengthStart = 0;
            if (this.logBuffer != null) {
                this.logBuffer.append("Content-Length: ");
                lengthStart = this.logBuffer.length();
            }
            this.writeHeaderLine(out, this.logBuffer, "MIME-Version: 1.0");
            int attachmentCount = this.attachments.size();
            if (attachmentCount > 0) {
                // The boundary is twelve dashes followed by the current time in seconds.
                this.mimeBoundary = "------------" + Long.toString(new Date().getTime() / 1000L);
                this.writeHeaderLine(out, this.logBuffer, "Content-Type: multipart/mixed; boundary=\"" + this.mimeBoundary + "\"");
                this.writeHeaderLine(out, this.logBuffer, "");
                this.writeHeaderLine(out, this.logBuffer, "This is a multi-part message in MIME format.");
                this.writeHeaderLine(out, this.logBuffer, "");
                this.writeHeaderLine(out, this.logBuffer, "--" + this.mimeBoundary);
            }
            // Without attachments these are the message's top-level content headers; with
            // attachments they head the first MIME part.
            this.writeHeaderLine(out, this.logBuffer, "Content-Type: text/plain; charset=\"" + charset + "\"");
            this.writeHeaderLine(out, this.logBuffer, "Content-Transfer-Encoding: " + encoding);
            this.writeHeaderLine(out, this.logBuffer, "");
            this.mailFrame.status("Sending message body contents...");
            String line = null;
            DataInputStream bodyLines = new DataInputStream(new StringBufferInputStream(body));
            while (true) {
                if (bodyLines.available() <= 0) break;
                // readLine splits the body on CR, LF or CRLF, and each line goes out with CRLF.
                if (bodyLines != null) {
                    line = bodyLines.readLine();
                    if (line == null) break;
                    // a line starting with "." goes out with another in front, which the server takes away (a lone "." would end the DATA section)
                    if (line.startsWith(".")) {
                        out.print(".");
                    }
                    this.writeHeaderLine(out, this.logBuffer, line);
                    continue;
                }
                break;
            }
            line = null;
            // The blank line closes the text part. The flush sends all buffered bytes before
            // writePart writes to the socket directly.
            out.write(crlf, 0, crlf.length);
            out.flush();
            if (attachmentCount > 0) {
                this.attachmentBytes = 0;
                n3 = 1;
                Enumeration enumeration = this.attachments.elements();
                while (enumeration.hasMoreElements()) {
                    out.print("--" + this.mimeBoundary);
                    out.write(crlf, 0, crlf.length);
                    // Each opening boundary line "--" + boundary + CRLF adds boundary length + 4
                    // bytes, and the closing "--" + boundary + "--" + CRLF + CRLF adds boundary
                    // length + 6. For a 22-character boundary that is 26 and 28 bytes.
                    this.attachmentBytes += this.mimeBoundary.length() + 4;
                    out.flush();
                    AttachmentFetcher attachmentFetcher = (AttachmentFetcher)enumeration.nextElement();
                    // Attachments are numbered from 1 in the status line. n3 is reused as the
                    // counter.
                    this.mailFrame.status("Sending attachment " + n3 + "...");
                    ++n3;
                    this.attachmentBytes += attachmentFetcher.writePart(proxyAwareSocket, true);
                }
                out.print("--" + this.mimeBoundary + "--");
                out.write(crlf, 0, crlf.length);
                out.write(crlf, 0, crlf.length);
                this.attachmentBytes += this.mimeBoundary.length() + 6;
            }
            if (this.logBuffer != null) {
                try {
                    // Value = log length + attachment bytes - lengthStart, the byte count after
                    // the label. Example: lengthStart 200, log length 1200 and 5000 attachment
                    // bytes insert "6000" and CRLF at position 200.
                    n3 = this.logBuffer.length() + this.attachmentBytes;
                    this.logBuffer.insert(lengthStart, n3 - lengthStart + "\r\n");
                }
                catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
                }
            }
            // A line holding only "." ends the DATA section.
            out.print(".");
            out.write(crlf, 0, crlf.length);
            // Without pipelining the 250 for the message is awaited before QUIT. With pipelining
            // "." and QUIT are flushed together and the one reply read is the message's 250. In
            // both cases the reply to QUIT is not read.
            if (!this.pipeliningSupported) {
                out.flush();
                this.awaitResponse(dataInputStream, "250");
                out.print("QUIT");
                out.write(crlf, 0, crlf.length);
                out.flush();
            } else {
                out.print("QUIT");
                out.write(crlf, 0, crlf.length);
                out.flush();
                this.awaitResponse(dataInputStream, "250");
            }
        }
        catch (Exception exception) {
            this.statusMessage = exception.getMessage();
            return false;
        }
        this.statusMessage = "Send completed successfully";
        return true;
    }

    /**
     * Sends RCPT TO for To, then Cc, then Bcc, stopping at the first list with a rejected address.
     * Reply To addresses are not envelope recipients. When pipelining, all commands are collected
     * and then sent and checked together by readPipelinedResponses. Returns "OK" or errorMessage.
     * Example: a "550 No such user" reply gives "Send failed due to invalid addressee: No such
     * user".
     */
    String sendEnvelope(PrintStream printStream, DataInputStream dataInputStream) {
        this.errorMessage = "Send failed due to invalid addressee: ";
        if (this.pipeliningSupported) {
            this.pendingResponses = 0;
            this.pipelineBuffer = new StringBuffer();
        }
        if (!this.sendRecipients(this.toList, printStream, dataInputStream)) {
            return this.errorMessage;
        }
        if (!this.sendRecipients(this.ccList, printStream, dataInputStream)) {
            return this.errorMessage;
        }
        if (!this.sendRecipients(this.bccList, printStream, dataInputStream)) {
            return this.errorMessage;
        }
        if (this.pipeliningSupported) {
            if (this.readPipelinedResponses(printStream, dataInputStream)) {
                return "OK";
            }
            return this.errorMessage;
        }
        return "OK";
    }

    /**
     * Synchronized, so it shares this object's lock with removeSelectedResult, closeWindow and the
     * block in run() that adds a fetched attachment.
     */
    public synchronized boolean handleEvent(Event event) {
        switch (event.id) {
            // Returns false so the default handling of the move still runs.
            case Event.WINDOW_MOVED: {
                if (this.registered) {
                    this.mailFrame.rememberWindowBounds(this);
                }
                return false;
            }
            case Event.WINDOW_DESTROY: {
                this.mailFrame.status("Send cancelled.");
                this.closeWindow(true);
                return true;
            }
            case Event.LIST_SELECT: {
                if (event.target == this.recipientList) {
                    this.editButton.enable();
                    this.removeRecipientButton.enable();
                    return true;
                }
                if (event.target == this.attachmentList) {
                    this.viewAttachmentButton.enable(event.id == Event.LIST_SELECT);
                    this.removeAttachmentButton.enable(event.id == Event.LIST_SELECT);
                    return true;
                }
                if (event.target == this.searchResultList) {
                    String item;
                    boolean hasResults = true;
                    // A list whose only item is a placeholder leaves To/Cc/Bcc disabled.
                    if (this.searchResultList.countItems() == 1 && (item = this.searchResultList.getItem(0)).startsWith("  <") && item.endsWith(">  ")) {
                        hasResults = false;
                    }
                    if (hasResults) {
                        this.toButton.enable();
                        this.ccButton.enable();
                        this.bccButton.enable();
                    }
                    return true;
                }
                break;
            }
            // When the recipient field gains focus, the list selection and its buttons are
            // cleared. When the body or subject gains focus, typed recipient text is committed
            // first.
            case Event.GOT_FOCUS: {
                if (event.target == this.recipientField) {
                    this.editButton.disable();
                    this.removeRecipientButton.disable();
                    this.recipientList.deselect(this.recipientList.getSelectedIndex());
                    return true;
                }
                if (event.target == this.bodyArea) {
                    this.addRecipientFromField();
                    if (!this.isMacNetscape) {
                        this.bodyArea.requestFocus();
                    }
                    return true;
                }
                if (event.target == this.subjectField) {
                    this.addRecipientFromField();
                    this.subjectField.requestFocus();
                    return true;
                }
                break;
            }
            case Event.ACTION_EVENT: {
                if (event.target == this.startSearchButton) {
                    // The label decides between starting and stopping. onSearchResults sets it
                    // back to "Start Search".
                    if (this.startSearchButton.getLabel().startsWith("Start")) {
                        this.startSearch();
                    } else {
                        if (this.searchThread != null && this.searchThread.isAlive()) {
                            this.searchThread.stop();
                            this.searchThread = null;
                        }
                        this.startSearchButton.setLabel("Start Search");
                    }
                    return true;
                }
                // Choosing an item in the result list, as well as pressing To, moves the selected
                // result into To.
                if (event.target == this.toButton || event.target == this.searchResultList) {
                    MarkupTag markupTag = this.removeSelectedResult();
                    if (markupTag != null) {
                        this.toList.addresses.addElement(markupTag);
                        this.refreshRecipientList();
                    }
                    return true;
                }
                if (event.target == this.ccButton) {
                    MarkupTag markupTag = this.removeSelectedResult();
                    if (markupTag != null) {
                        this.ccList.addresses.addElement(markupTag);
                        this.refreshRecipientList();
                    }
                    return true;
                }
                if (event.target == this.bccButton) {
                    MarkupTag markupTag = this.removeSelectedResult();
                    if (markupTag != null) {
                        this.bccList.addresses.addElement(markupTag);
                        this.refreshRecipientList();
                    }
                    return true;
                }
                if (event.target == this.cancelButton) {
                    this.mailFrame.status("Send cancelled.");
                    this.closeWindow(true);
                    return true;
                }
                if (event.target == this.recipientTypeChoice) {
                    this.recipientField.requestFocus();
                    return true;
                }
                // Send commits typed recipient text first, then requires at least one To address;
                // Cc or Bcc alone is refused. The window is hidden, any attach thread is stopped,
                // the replied message is marked answered, and sentDate is stamped before
                // queueMessage, because writeTo needs it. When connected with
                // MailFrame.demoVersion set, the window is closed instead of queued.
                if (event.target == this.sendButton) {
                    this.addRecipientFromField();
                    if (this.toList.count() <= 0) {
                        this.recipientField.requestFocus();
                        this.showError("You must specify a recipient");
                        return true;
                    }
                    this.hide();
                    if (this.mailFrame.outbox.isShowing()) {
                        this.mailFrame.outbox.toFront();
                        this.mailFrame.outbox.requestFocus();
                    } else {
                        this.mailFrame.toFront();
                        this.mailFrame.requestFocus();
                    }
                    if (this.attachThread != null && this.attachThread.isAlive()) {
                        this.attachThread.stop();
                        this.attachThread = null;
                    }
                    if (this.repliedMessage != null) {
                        this.mailFrame.markAnswered(this.repliedMessage);
                    }
                    this.sentDate = new Date();
                    if (this.mailFrame.isConnected() && MailFrame.demoVersion) {
                        this.mailFrame.status("Sending disabled in demonstration version.");
                        this.closeWindow(true);
                    } else {
                        this.mailFrame.outbox.queueMessage(this);
                    }
                    return true;
                }
                if (event.target == this.removeRecipientButton) {
                    this.removeSelectedRecipient();
                    return true;
                }
                if (event.target == this.editButton || event.target == this.recipientList) {
                    this.editRecipient();
                    return true;
                }
                // At most one attach thread runs per composer. The button stays disabled until
                // run() enables it again in its finally block.
                if (event.target == this.attachFileButton) {
                    if (this.attachThread != null && this.attachThread.isAlive()) {
                        this.showError("Attach file dialog already in progress.");
                    } else {
                        this.attachThread = new Thread(this, "jobAttachFile");
                        this.attachThread.start();
                        this.attachFileButton.disable();
                    }
                    return true;
                }
                // The picker's result comes back later as an ACTION_EVENT whose target is the
                // dialog, handled below.
                if (event.target == this.inheritButton) {
                    if (this.repliedMessage != null) {
                        new AttachmentPickerDialog(this, this.repliedMessage.parts);
                    }
                    return true;
                }
                if (event.target instanceof AttachmentPickerDialog) {
                    AttachmentPickerDialog attachmentPickerDialog = (AttachmentPickerDialog)event.target;
                    if (!attachmentPickerDialog.isCancelled()) {
                        AttachmentFetcher attachmentFetcher = attachmentPickerDialog.selectedAttachment();
                        // A picked part is recorded in inheritedParts too, so removeAttachment and
                        // closeWindow do not discard it.
                        this.attachments.addElement(attachmentFetcher);
                        this.inheritedParts.addElement(attachmentFetcher);
                        this.attachmentList.addItem(attachmentFetcher.getTitle());
                        this.updateAttachmentPanel();
                    }
                    return true;
                }
                if (event.target == this.removeAttachmentButton) {
                    int index = this.attachmentList.getSelectedIndex();
                    if (index == -1) {
                        this.showError("First select an attachment to delete.");
                    } else {
                        this.removeAttachment(index);
                    }
                    return true;
                }
                // With no selection the index is -1, elementAt throws, and the exception is
                // caught. The button is restored and enabled in every case.
                if (event.target == this.attachmentList || event.target == this.viewAttachmentButton) {
                    this.viewAttachmentButton.setLabel("Loading...       ");
                    this.viewAttachmentButton.disable();
                    try {
                        int index = this.attachmentList.getSelectedIndex();
                        AttachmentFetcher attachmentFetcher = (AttachmentFetcher)this.attachments.elementAt(index);
                        attachmentFetcher.view();
                    }
                    catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                    }
                    this.viewAttachmentButton.setLabel("View Attachment");
                    this.viewAttachmentButton.enable();
                    return true;
                }
                // The tab panel reports the chosen tab as an Integer: 0 is the body and 1 is the
                // address search.
                if (event.target == this.tabs && event.arg instanceof Integer) {
                    int tab = (Integer)event.arg;
                    if (tab == 0) {
                        this.bodyPanel.show();
                        if (!this.isMacNetscape) {
                            this.bodyArea.requestFocus();
                        }
                    } else if (tab == 1) {
                        this.addressSearchPanel.show();
                        this.searchField.requestFocus();
                    }
                    return true;
                }
                if (event.target != this.searchScopeChoice) break;
                // Choosing "Aliases" forces the first match mode, "containing", and locks the
                // choice. Any other scope enables it. Both cases continue to super.handleEvent.
                if (this.searchScopeChoice.getSelectedItem().equals("Aliases")) {
                    this.matchModeChoice.select(this.matchModes[0]);
                    this.matchModeChoice.disable();
                    break;
                }
                this.matchModeChoice.enable();
                break;
            }
        }
        return super.handleEvent(event);
    }

    /**
     * index must be valid for attachments, and attachmentList is kept in the same order.
     * Attachments this composer added itself are discarded; inherited parts are only dropped from
     * the lists.
     */
    void removeAttachment(int index) {
        AttachmentFetcher attachmentFetcher = (AttachmentFetcher)this.attachments.elementAt(index);
        this.attachments.removeElementAt(index);
        if (!this.inheritedParts.contains(attachmentFetcher)) {
            attachmentFetcher.discard();
        }
        this.attachmentList.delItem(index);
        this.updateAttachmentPanel();
    }

    /**
     * owner must be an OutboxFrame. initWindow is given its main frame and preferences, fields are
     * read in the order writeTo wrote them, and the attachment list is rebuilt from the restored
     * attachments. The window is not shown here, so registered stays false.
     */
    public void readFrom(DataInputStream dataInputStream, Object owner) throws IOException {
        OutboxFrame outboxFrame = (OutboxFrame)owner;
        String title = dataInputStream.readUTF();
        this.initWindow(outboxFrame.mainFrame, outboxFrame.mainFrame.prefs, title, null);
        this.toList.readFrom(dataInputStream, this);
        this.ccList.readFrom(dataInputStream, this);
        this.bccList.readFrom(dataInputStream, this);
        this.replyToList.readFrom(dataInputStream, this);
        this.subjectField.setText(dataInputStream.readUTF());
        this.bodyArea.setText(MailMessage.readText(dataInputStream));
        this.returnReceiptBox.setState(dataInputStream.readBoolean());
        this.logCheckbox.setState(dataInputStream.readBoolean());
        this.sentDate = new Date(dataInputStream.readLong());
        this.attachments = new CacheVector(dataInputStream, this);
        Enumeration enumeration = this.attachments.elements();
        while (enumeration.hasMoreElements()) {
            AttachmentFetcher attachmentFetcher = (AttachmentFetcher)enumeration.nextElement();
            this.attachmentList.addItem(attachmentFetcher.getTitle());
        }
        this.updateAttachmentPanel();
        this.refreshRecipientList();
    }

    /**
     * Tears the composer down: stops a running attach thread, records bounds, removes this window
     * from the outbox and from mailFrame, discards attachments that are not inherited, hides and
     * disables the frame, and optionally raises parentFrame. The currentThread check means the
     * attach thread never stops itself when it is the thread running this method.
     */
    synchronized void closeWindow(boolean raiseParent) {
        if (this.attachThread != null && this.attachThread != Thread.currentThread() && this.attachThread.isAlive()) {
            this.attachThread.stop();
            this.attachThread = null;
        }
        if (this.registered) {
            this.mailFrame.rememberWindowBounds(this);
        }
        this.mailFrame.outbox.removeMessage(this);
        this.mailFrame.removeComposeWindow(this);
        Enumeration enumeration = this.attachments.elements();
        while (enumeration.hasMoreElements()) {
            AttachmentFetcher attachmentFetcher = (AttachmentFetcher)enumeration.nextElement();
            if (!this.inheritedParts.contains(attachmentFetcher)) {
                attachmentFetcher.discard();
            }
        }
        this.hide();
        this.disable();
        if (raiseParent && this.parentFrame != null) {
            this.parentFrame.toFront();
        }
        java.awt.EventQueue.invokeLater(this::dispose); // dispose() waits for the event thread, which may wait for the caller's MailFrame lock
        System.gc();
    }

    /**
     * Body of the attach-file thread. While connected, it opens the addfile1 page for a key built
     * as local port, ".", counter (for example port 1234 and counter 5 give "1234.5"), then reads
     * the addfile3 reply for that key. Offline, it needs mailFrame.newJava and network permission,
     * creates an Attachment and opens a page on the local web server port. The finally block
     * enables Attach File again unless reenable was cleared.
     */
    public void run() {
        String cmd = "";
        boolean reenable = true;
        try {
            AppletContext appletContext = this.mailFrame.applet.getAppletContext();
            if (this.mailFrame.isConnected()) {
                String key = this.mailFrame.session.connection.getLocalPort() + "." + attachmentCounter++;
                cmd = addFileCgi + "?addfile1=" + key;
                URL uRL = new URL(this.mailFrame.applet.getCodeBase(), cmd);
                appletContext.showDocument(uRL, "ponyframe2");
                cmd = addFileCgi + "?addfile3=" + key;
                uRL = new URL(this.mailFrame.applet.getCodeBase(), cmd);
                DataInputStream dataInputStream = new DataInputStream(uRL.openStream());
                String reply = "";
                int lineCount = 0;
                String line;
                // keep the last line of the reply
                try {
                    // Keeps only the last line read. The counter allows up to 1002 reads, and a
                    // line still arriving after that is treated as a timeout.
                    do {
                        if ((line = dataInputStream.readLine()) == null) break;
                        if (line != null) {
                            reply = line;
                        }
                    } while (lineCount++ <= 1000);
                } finally {
                    dataInputStream.close();
                }
                if (line != null) {
                    throw new IOException("Attachment info read timeout.");
                }
                uRL = null;
                dataInputStream = null;
                System.gc();
                // An "ERROR" reply is shown, and Attach File stays disabled.
                if (reply.startsWith("ERROR")) {
                    this.showError(reply);
                    reenable = false;
                    return;
                }
                // "cancel" or "--" means nothing was attached. Text after the 6-character "cancel"
                // is shown, and the server must answer the addfile4 request with "ok".
                if (reply.startsWith("cancel") || reply.startsWith("--")) {
                    if (reply.startsWith("cancel") && reply.length() > 6) {
                        this.showError(reply.substring(6));
                    }
                    cmd = addFileCgi + "?addfile4=" + key;
                    if (!UiUtil.readUrl(this.mailFrame.applet, cmd).startsWith("ok")) {
                        throw new IOException();
                    }
                    reenable = true;
                } else {
                    // Any other reply describes the uploaded file. The new attachment is added to
                    // both lists under this object's lock.
                    AttachmentFetcher attachmentFetcher = new Attachment(this.mailFrame, key, reply);
                    synchronized (this) {
                        this.attachments.addElement(attachmentFetcher);
                        this.attachmentList.addItem(attachmentFetcher.getTitle());
                        this.updateAttachmentPanel();
                    }
                }
            } else {
                if (!this.mailFrame.newJava) {
                    this.showError("This browser cannot add attachments while disconnected.");
                    return;
                }
                try {
                    // Both privilege calls are tried. A LinkageError, thrown when a runtime lacks
                    // that security API, is ignored, while a refusal through either API stops the
                    // attach.
                    PrivilegeManager.enablePrivilege("UniversalConnect");
                    PolicyEngine.assertPermission(PermissionID.NETIO);
                }
                catch (LinkageError linkageError) {
                }
                catch (SecurityException securityException) {
                    this.showError("No permission to add attachment.");
                    reenable = false;
                    return;
                }
                catch (ForbiddenTargetException forbiddenTargetException) {
                    this.showError("No permission to add attachment.");
                    reenable = false;
                    return;
                }
                catch (Exception exception) {
                }
                Attachment attachment = new Attachment(this, this.mailFrame);
                String key = attachment.getCacheKey();
                String path = "/addfile1?" + key + "/" + attachmentCounter++;
                int port = this.mailFrame.getWebServerPort();
                // A non-positive port means the local web server is not available, so the attach
                // is abandoned.
                if (port <= 0) {
                    this.showError("Cannot add attachment or you did not grant permission.");
                    reenable = false;
                    return;
                }
                String url = "http://localhost:" + port + path;
                appletContext.showDocument(new URL(url), "ponyframe2");
            }
            this.toFront();
            if (!this.isMacNetscape) {
                this.bodyArea.requestFocus();
            }
        }
        catch (MalformedURLException malformedURLException) {
            // Errors shown here leave Attach File disabled, since reenable is cleared before the
            // finally block.
            this.showError("Bad URL while adding attachment: " + malformedURLException);
            reenable = false;
        }
        catch (IOException iOException) {
            System.out.println("I/O error while adding attachment.:\n\tcmd=" + cmd + ", exception=" + iOException + "\nstack:");
            iOException.printStackTrace();
            this.showError("I/O error while adding attachment.");
            reenable = false;
        }
        finally {
            if (reenable) {
                this.attachFileButton.enable();
            }
        }
    }

    /**
     * The display prefix picks the list: "To", "Cc", "Bcc" or "Reply". The whole display text is
     * passed to removeMatching. The list item is then deleted and the same index reselected, which
     * selects the next item or the last.
     */
    void removeSelectedRecipient() {
        int index = this.recipientList.getSelectedIndex();
        if (index >= 0) {
            String item = this.recipientList.getSelectedItem();
            if (item.startsWith("To")) {
                this.toList.removeMatching(item);
            } else if (item.startsWith("Cc")) {
                this.ccList.removeMatching(item);
            } else if (item.startsWith("Bcc")) {
                this.bccList.removeMatching(item);
            } else if (item.startsWith("Reply")) {
                this.replyToList.removeMatching(item);
            }
            this.recipientList.delItem(index);
            this.selectRecipientIndex(index);
        }
    }

    /**
     * Rebuilds the display list from the four headers in To, Cc, Bcc, Reply To order. Each item is
     * the choice label, a space and the formatted address, for example "Cc: a@b". The old
     * selection index is then reapplied, clamped to the new length.
     */
    void refreshRecipientList() {
        int selected = this.recipientList.getSelectedIndex();
        for (int i = this.recipientList.countItems() - 1; i >= 0; --i) {
            this.recipientList.delItem(i);
        }
        AddressHeader[] lists = new AddressHeader[]{this.toList, this.ccList, this.bccList, this.replyToList};
        int[] types = new int[]{0, 1, 2, 3};
        for (int i = 0; i < lists.length; ++i) {
            Enumeration enumeration = lists[i].addresses.elements();
            while (enumeration.hasMoreElements()) {
                MarkupTag markupTag = (MarkupTag)enumeration.nextElement();
                String label = this.recipientTypeChoice.getItem(types[i]) + " ";
                this.recipientList.addItem(label + markupTag.format(true, true));
            }
        }
        this.selectRecipientIndex(selected);
    }

    /**
     * Empty text adds nothing. Only Reply To is emptied before setAddresses, so the new value
     * replaces the old one. A type outside 0 to 3 changes no header, but the list is still
     * rebuilt.
     */
    void addRecipient(String addresses, int type) {
        if (addresses.length() == 0) {
            return;
        }
        if (type == 3) {
            this.replyToList.addresses.removeAllElements();
            this.replyToList.setAddresses(addresses);
        } else if (type == 0) {
            this.toList.setAddresses(addresses);
        } else if (type == 1) {
            this.ccList.setAddresses(addresses);
        } else if (type == 2) {
            this.bccList.setAddresses(addresses);
        }
        this.refreshRecipientList();
    }

    /**
     * Cascades windows: stacked counts the other composers (this one is already in
     * composeWindows), and each shifts the position by 80 right and 50 down. Example: the third
     * window with a saved position of (100,100) goes to (260,200). Falls back to (25,25) if the
     * saved position is not positive or the shifted point lies within 70 pixels of the screen's
     * right or bottom edge.
     */
    void showWindow() {
        int stacked = this.mailFrame.composeWindows.size() - 1;
        if (stacked < 0) {
            stacked = 0;
        }
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Point point = this.mailFrame.composeWinPos;
        int x = point.x + stacked * 80;
        int y = point.y + stacked * 50;
        if (point.x > 0 && point.y > 0 && x < screen.width - 70 && y < screen.height - 70) {
            this.move(x, y);
        } else {
            this.move(25, 25);
        }
        this.layoutWindow();
        // A saved size replaces the packed size only when both dimensions are positive.
        if (this.mailFrame.composeWinSize.width > 0 && this.mailFrame.composeWinSize.height > 0) {
            this.resize(this.mailFrame.composeWinSize);
        }
        this.show();
        // For this vendor and OS pair the shown window is grown by one pixel in each direction.
        if (this.mailFrame.javaVendor.startsWith("MICROSOFT") && this.mailFrame.osName.startsWith("WINDOWS")) {
            Dimension dimension = this.size();
            this.resize(++dimension.width, ++dimension.height);
        }
        this.toFront();
        this.recipientField.requestFocus();
        // Set last, so the moves and resizes above are not recorded as the user's window bounds.
        this.registered = true;
    }

    /**
     * The caller must call validate() afterwards for the panel to lay out again.
     */
    void hideAttachments() {
        this.bodyPanel.remove(this.viewAttachmentButton);
        this.bodyPanel.remove(this.attachmentList);
        this.attachmentsVisible = false;
        this.removeAttachmentButton.disable();
    }

    /**
     * Only the labels change. handleEvent compares button objects, not labels, so Close runs the
     * Send branch and Delete runs the Cancel branch.
     */
    void switchToCloseMode() {
        this.sendButton.setLabel("Close");
        this.cancelButton.setLabel("Delete");
        this.show();
    }

    /**
     * Receives one batch of results. It resets the search button and thread, appends the batch to
     * searchResults, rebuilds the result list from the whole vector, and reselects the old index
     * without adding a placeholder. searchResults grows across batches until startSearch empties
     * it. An error is shown and ends the method before the no-match check.
     */
    public void onSearchResults(AddressHeader results, String error) {
        this.startSearchButton.setLabel("Start Search");
        this.searchThread = null;
        if (results != null) {
            Enumeration enumeration = results.addresses.elements();
            while (enumeration.hasMoreElements()) {
                MarkupTag markupTag = (MarkupTag)enumeration.nextElement();
                this.searchResults.addresses.addElement(markupTag);
            }
            int selected = this.searchResultList.getSelectedIndex();
            this.searchResultList.delItems(0, this.searchResultList.countItems() - 1);
            Enumeration enumeration2 = this.searchResults.addresses.elements();
            while (enumeration2.hasMoreElements()) {
                MarkupTag markupTag = (MarkupTag)enumeration2.nextElement();
                this.searchResultList.addItem(markupTag.format(true, true));
            }
            this.selectSearchResult(selected, false);
        }
        if (error != null) {
            this.showError(error);
            return;
        }
        // An empty batch adds "  <no matches found>  " below any results already listed.
        if (results.addresses.size() == 0) {
            this.searchResultList.addItem("  <no matches found>  ");
        }
    }
}
