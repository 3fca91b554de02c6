/*
 * Runs the main window of an IMAP mail client. It lays out a status label, action buttons, the
 * message list, a status area and menus. handleEvent turns user actions into IMAP commands through
 * send, and handleUntagged, handleSelectedUntagged and handleTagged apply the server's replies.
 * Each command is sent with a numeric state: reply handling branches on commandState, while
 * tagData maps the current tag to the folder name, folder or window the command concerned.
 * Disconnect and exit go through endSession, which sets pending flags that continueShutdown works
 * off one server command per reply before shutdown tears everything down. Offline work is kept in
 * a password-encrypted cache file through cacheFile, writeTo and readFrom, and after a later login
 * resyncStep replays offline folder changes, copies and flags to the server.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

// ---------- MailFrame ----------

// The main top-level application Frame

class MailFrame extends Frame implements StreamSerializable {
  /**
   * Page opened by requireAuthentication, resolved against the applet's document base; while it is
   * null that method returns at once without any message.
   */
  static String authPage;
  ConfirmDialog killConfirm;
  Dimension readWinSize;
  GridBagLayout gridBag;
  MailFolder activeFolder;
  MenuItem loadFoldersItem;
  boolean saveOnExit;
  /**
   * Running character count of the status area; status() trims the area once this reaches 1500 or
   * statusLines reaches 60.
   */
  static int statusLength;
  boolean newJava;
  boolean returnToInbox;
  /**
   * -1 while no session end is under way; endSession stores its mode here, and continueShutdown
   * and shutdown choose their last step from it.
   */
  int exitMode;
  Vector composeWindows;
  MenuItem findItem;
  /**
   * Cache file path shared by all frames; hasCache is true only when it is non-empty, and locating
   * the file replaces it with the absolute path.
   */
  static String cachePath;
  MenuItem moveItem;
  boolean autoLoadPending;
  MenuItem deleteFolderItem;
  PreferencesDialog prefsDialog;
  String cacheServer;
  MenuItem moreHeadersItem;
  Menu loadSelectedMenu;
  Button checkMailButton;
  boolean logoutPending;
  boolean readOnly;
  Menu foldersMenu;
  Dimension savedComposeSize;
  /**
   * Mode that an interrupted endSession call was asked for; when a confirmation dialog answers,
   * setKillConfirmed, setDiscardCompose and setSaveChoice call endSession again with it.
   */
  int pendingExit;
  /**
   * Tag of the command whose reply is being handled; it is the key into tagData for handleTagged
   * and resolveActiveFolder.
   */
  String currentTag;
  Menu selectMenu;
  String lastMessage;
  /**
   * Step of the resyncStep state machine; 7 means no resynchronization is running, so resync does
   * not call resyncStep.
   */
  private int resyncState;
  boolean killConfirmed;
  boolean connected;
  /**
   * Every folder known to the cache, including ones marked deleted; readFrom copies only the
   * non-deleted ones into folders, and foldersChanged compares the two tables to find offline
   * renames and deletions.
   */
  SerializableHashtable folderTable;
  private boolean startupDone;
  int searchSkipped;
  boolean exitRequested;
  NetMail applet;
  Dimension folderWinSize;
  Menu viewMenu;
  Dimension composeWinSize;
  boolean loadFoldersPending;
  MenuBar menuBar;
  /**
   * Composers whose sent message still has to be appended to the sent-messages folder; only the
   * first is appended at a time, and handleTagged removes it when its APPEND finishes.
   */
  Vector sentQueue;
  int savedGridHeight;
  /**
   * -1 when no login waits; otherwise the login state to use once the preferences dialog closes,
   * as handleEvent then calls login with it.
   */
  int pendingLogin;
  boolean headersLoaded;
  String cacheUser;
  static boolean demoVersion;
  static boolean debugEnabled;
  MenuItem viewFolderItem;
  boolean hasImap4Rev1;
  /**
   * 0 means ask at exit, 1 save the cache, 2 do not save; setSaveChoice sets 1 or 2, and connect
   * and a failed access check reset it to 0.
   */
  int saveChoice;
  Menu sessionMenu;
  String selectedSummary;
  MenuItem viewInboxItem;
  boolean prefsDirty;
  boolean quietHeaders;
  boolean cacheSupported;
  MenuItem viewOutboxItem;
  MenuItem saveCacheItem;
  boolean wasBusy;
  boolean skipHeaders;
  static String proxyUserKey;
  private boolean connecting;
  private boolean shutDown;
  AliasBook aliases;
  MenuItem preferencesItem;
  boolean foldersLoaded;
  ConfirmDialog disconnectConfirm;
  String delimiter = "/";
  int savedSortKey;
  Vector readWindows;
  CheckboxMenuItem[] viewItems;
  /**
   * Per-tag data for commands sent through the three-argument send; handleTagged removes the entry
   * after handling the reply.
   */
  Hashtable tagData;
  ConfirmDialog saveConfirm;
  String searchFetchList;
  boolean discardCompose;
  MenuItem[] selectItems;
  static Font statusFont = new Font("Dialog", Font.PLAIN, 10);
  static String proxyUserId;
  AliasDialog aliasDialog;
  String javaVersion;
  Dimension savedReadSize;
  Dimension savedFolderSize;
  Menu helpMenu;
  Point savedComposePos;
  Point savedFolderPos;
  String javaVendor;
  MenuItem aliasesItem;
  MenuItem copyItem;
  boolean fetchFailed = false;
  MenuItem discardCacheItem;
  /**
   * Visible folders by name; the folder dialogs, move, copy and resolveActiveFolder for normal
   * selects look folders up here, not in folderTable.
   */
  Hashtable folders;
  boolean wasOnline;
  MenuItem[] loadItems;
  Button replyButton;
  boolean loadingParts;
  Menu messagesMenu;
  MenuItem selectAllItem;
  Point savedReadPos;
  MenuItem purgeItem;
  boolean cacheReady;
  private Enumeration resyncFolders;
  Button deleteButton;
  LoadingDialog progress;
  CheckboxMenuItem[] sortItems;
  MenuItem createFolderItem;
  Preferences prefs;
  MenuItem exitItem;
  CacheValidationDialog loginDialog;
  MenuItem disconnectItem;
  Button readButton;
  String savedColWidths;
  int searchFetchCount;
  Label statusLabel;
  ImapMonitor session;
  WebServer webServer;
  Point composeWinPos;
  Menu sortMenu;
  /**
   * When false, openCache without a cache file loads preferences directly instead of showing the
   * login dialog.
   */
  static boolean askLogin = true;
  boolean searchFetch;
  static int statusLines;
  Point folderWinPos;
  TextArea statusArea;
  int lastHeader;
  int searchFound;
  FolderDialog folderDialog;
  MenuItem renameFolderItem;
  boolean connectAllowed;
  MenuItem connectItem;
  Vector addressBooks;
  /**
   * Message parts still expected after loadSelected; decrementPendingLoads and cancelParts count
   * it down and end the load at zero.
   */
  int partsRemaining;
  Point readWinPos;
  boolean busy;
  int commandState;
  String osName;
  boolean online;
  boolean purgePending;
  OutboxFrame outbox;
  String cachePassword;
  Button composeButton;
  int firstHeader;
  int savedViewKey;
  FindDialog findDialog;
  MessageListView messageList;

  static {
    // With cachePath null, hasCache is false and every cacheFile action returns false.
    cachePath = null;
    authPage = null;
    proxyUserId = "";
    proxyUserKey = "";
  }

  /**
   * Records the geometry that storePreferences saves and layoutChanged compares. Only the first
   * read window and the first composer count, so later windows of the same kind never change the
   * stored size or position; folder dialogs always count.
   */
  void rememberWindowBounds(Window window) {
    if (window instanceof MessageWindow) {
      MessageWindow reader = (MessageWindow) window;
      if (readWindows.size() > 0 && reader == readWindows.firstElement()) {
        Dimension dimension = window.size();
        // On one operating system and Java vendor combination the recorded width is reduced by 2
        // pixels before it is kept; the same adjustment is made for all three window kinds.
        if (osName.startsWith("SUNOS") && javaVendor.startsWith("NETSCAPE")) {
          dimension.width -= 2;
        }
        readWinSize = dimension;
        readWinPos = window.location();
        return;
      }
    } else if (window instanceof MessageComposer) {
      MessageComposer composer = (MessageComposer) window;
      if (composeWindows.size() > 0 && composer == composeWindows.firstElement()) {
        Dimension dimension = window.size();
        if (osName.startsWith("SUNOS") && javaVendor.startsWith("NETSCAPE")) {
          dimension.width -= 2;
        }
        composeWinSize = dimension;
        composeWinPos = window.location();
        return;
      }
    } else if (window instanceof FolderDialog) {
      Dimension dimension = window.size();
      if (osName.startsWith("SUNOS") && javaVendor.startsWith("NETSCAPE")) {
        dimension.width -= 2;
      }
      folderWinSize = dimension;
      folderWinPos = window.location();
    }
  }

  /**
   * Walks backwards so the positions of the remaining windows stay valid while each is hidden and
   * disposed; the vector is emptied afterwards in one step.
   */
  void closeReadWindows() {
    if (readWindows != null) {
      for (int i = readWindows.size() - 1; i >= 0; i--) {
        ((MessageWindow) readWindows.elementAt(i)).hide();
        ((MessageWindow) readWindows.elementAt(i)).dispose();
      }
      readWindows.removeAllElements();
      return;
    }
  }

  /**
   * Drops the connection without a logout. With reset, the message is also shown as an alert, and
   * all folder, preference and dialog state is thrown away, as connect does on a server error.
   * Either way it ends in endSession with mode 5 (exit) or 4 (stay); both clear the pending
   * shutdown flags and hide any progress dialog.
   */
  void disconnectAndReset(boolean exiting, boolean reset, String message) {
    if (reset) {
      alert(message);
      status(message);
      lastMessage = "";
      if (activeFolder != null) {
        activeFolder.discard();
      }
      if (aliasDialog != null) {
        aliasDialog.dispose();
        aliasDialog = null;
      }
      folders.clear();
      folderTable.clear();
      if (folderDialog != null) {
        // The list items are removed before the dialog is disposed, so its folder list is left
        // empty.
        folderDialog.folderList.delItems(0, folderDialog.folderList.countItems() - 1);
        folderDialog.dispose();
        folderDialog = null;
      }
      prefs.serverValues.clear();
      prefs.localValues.clear();
      prefs.pendingValues.clear();
      if (prefsDialog != null) {
        prefsDialog.dispose();
        prefsDialog = null;
      }
      System.gc();
    } else {
      status(message);
    }
    connected = false;
    connecting = false;
    if (session != null) {
      session.abandon();
      session = null;
    }
    // With connected already false, continueShutdown skips every server step and goes straight to
    // the local teardown.
    endSession(exiting ? 5 : 4);
  }

  /**
   * Answer from the confirmation shown when exiting with compose windows open; a yes resumes the
   * interrupted exit, and killConfirmed then lets endSession pass that check.
   */
  void setKillConfirmed(boolean confirmed) {
    killConfirmed = confirmed;
    if (killConfirmed) {
      endSession(pendingExit);
    }
  }

  /**
   * Answer from the confirmation shown when exiting offline without a cache while compose windows
   * are open; a yes resumes the exit, which then disposes every compose window.
   */
  void setDiscardCompose(boolean discard) {
    discardCompose = discard;
    if (discardCompose) {
      endSession(pendingExit);
    }
  }

  void readSelected() {
    MailMessage message = messageList.selectedMessage();
    if (message != null) {
      message.view();
    }
  }

  /**
   * Sets or clears the deleted flag on the given messages. Each flag changes locally first so the
   * list shows it at once, then one STORE covers all their numbers. Read windows of messages being
   * deleted are closed. An empty array only prints a hint.
   */
  void setSelectedDeleted(MailMessage[] messages, boolean delete) {
    if (messages.length == 0) {
      status("Select at least one message to be " + (delete ? "" : "un") + "deleted.");
      return;
    }
    // Deleting the one selected message first moves the selection to the message after it, so a
    // selection remains after the deletion.
    if (delete && messages.length == 1 && messages[0] == messageList.selectedMessage()) {
      messageList.selectNextAfter(messages[0]);
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < messages.length; i++) {
      buffer.append("," + messages[i].number());
      if (messages[i].deleted != delete) {
        messages[i].toggleDeleted();
      }
      if (delete) {
        closeReadWindow(messages[i].number());
      }
      status("Message " + messages[i].number() + (delete ? " " : " un") + "deleted ");
    }
    // The buffer starts with a comma, which substring(1) drops; deleting messages 3 and 7 sends
    // STORE 3,7 +FLAGS \Deleted.
    send("STORE " + buffer.toString().substring(1) + (delete ? " +" : " -") + "FLAGS \\Deleted", 8);
    messageList.refresh();
  }

  /**
   * Switches the message list to the named folder. Open read windows are closed, composers forget
   * their replied-to message, the find dialog is hidden, and SELECT is sent with state 1. Offline,
   * send returns null and nothing goes out, so only cached messages are shown.
   */
  void viewFolder(String name) {
    closeReadWindows();
    if (composeWindows != null) {
      Enumeration enumeration = composeWindows.elements();
      while (enumeration.hasMoreElements()) {
        ((MessageComposer) enumeration.nextElement()).forgetRepliedMessage(-1);
      }
    }
    if (findDialog != null && findDialog.isShowing()) {
      findDialog.hide();
    }
    MailFolder folder = (MailFolder) folders.get(name);
    messageList.setFolder(folder);
    setTitle(applet.productName + " Current Folder: " + messageList.folderName());
    selectFolder(messageList.folder, 1);
    messageList.refresh();
    messageList.selectFirstUnread();
    // Offline, a folder whose lastUnloaded() is 0 gets a hint that its messages can only be loaded
    // after connecting.
    if (!isConnected() && messageList.folder.lastUnloaded() == 0) {
      status("No cached messages in folder '" + messageList.folderName()
          + "'. Connect if you want to load messages for this folder, if any exist.");
    }
  }

  /**
   * True whenever any deferred end-of-session step is pending or an exit mode is set, which covers
   * a plain disconnect too. Reply handlers use it to continue the shutdown sequence instead of
   * doing their normal follow-up work.
   */
  boolean isShuttingDown() {
    if (exitMode == -1 && !saveOnExit && !logoutPending && !purgePending && !loadFoldersPending
        && !autoLoadPending && !returnToInbox) {
      return false;
    }
    return true;
  }

  String serverName() {
    if (isLocal()) {
      return prefs.getString("imapinboxserver");
    }
    return applet.getHost();
  }

  /**
   * Loads message parts in the given mode. In a shutdown sequence the messages come from the
   * autoload preference (plus unread ones for "New and Unread"); otherwise they are the user's
   * selection. countUnloaded adds the parts and bytes still missing to counts, a progress dialog
   * shows the totals, and fetchParts then requests each message's parts.
   */
  void loadSelected(int mode) {
    MailMessage[] messages = null;
    MailMessage[] unread = null;
    int skipped = 0;
    int messageCount = 0;
    partsRemaining = 0;
    int totalSize = 0;
    // Each autoload value picks a group through messagesWith; any other value, such as None,
    // leaves both arrays null, so nothing is loaded.
    if (isShuttingDown()) {
      String autoload = prefs.getString("autoload");
      if (autoload.equals("New")) {
        messages = messageList.messagesWith(1);
      }
      if (autoload.equals("Found")) {
        messages = messageList.messagesWith(5);
      }
      if (autoload.equals("Unread")) {
        messages = messageList.messagesWith(6);
      }
      if (autoload.equals("All")) {
        messages = messageList.messagesWith(0);
      }
      if (autoload.equals("New and Unread")) {
        messages = messageList.messagesWith(1);
        unread = messageList.messagesWith(6);
      }
      // With autopurge on, deleted messages are about to be expunged, so their entries are set to
      // null and skipped by the counting and fetching loops below.
      if (prefs.getBoolean("autopurge")) {
        // deleted messages will be purged, so they are not worth loading
        for (int i = 0; unread != null && i < unread.length; i++) {
          if (unread[i] != null && unread[i].deleted) {
            unread[i] = null;
          }
        }
        for (int i = 0; messages != null && i < messages.length; i++) {
          if (messages[i] != null && messages[i].deleted) {
            messages[i] = null;
          }
        }
      }
    } else {
      messages = messageList.selectedMessages();
    }
    // [0] = parts to load, [1] = bytes to load
    int[] counts = {0, 0};
    // Both arrays may be null or contain null slots, so every loop checks for both.
    for (int i = 0; unread != null && i < unread.length; i++) {
      if (unread[i] != null) {
        totalSize += unread[i].getSize();
        if (unread[i].countUnloaded(mode, counts, true)) {
          messageCount++;
        } else {
          skipped++;
        }
      }
    }
    for (int i = 0; messages != null && i < messages.length; i++) {
      if (messages[i] != null) {
        totalSize += messages[i].getSize();
        if (messages[i].countUnloaded(mode, counts, true)) {
          messageCount++;
        } else {
          skipped++;
        }
      }
    }
    partsRemaining = counts[0];
    int bytes = counts[1];
    // Nothing to load: in a shutdown sequence the next pending step must be started here, since no
    // part reply will arrive to call continueShutdown.
    if (partsRemaining == 0) {
      status("All message parts already loaded.");
      if (isShuttingDown()) {
        continueShutdown();
      }
      return;
    }
    // Whole kilobytes, a point, then one digit taken from the hundreds place of bytes mod 1000.
    // 5300 bytes gives 5 and 3, shown as 5.3; 800 bytes gives 0.8; 1500000 bytes gives 1464.0,
    // which is longer than four characters and is cut to 1464.
    String kilobytes = bytes <= 1024 ? "0" : Integer.toString(bytes / 1024);
    String withPoint = kilobytes + ".";
    String sizeText = withPoint + (bytes % 1000 / 100);
    if (sizeText.length() > 4) {
      sizeText = sizeText.substring(0, sizeText.length() - 2);
    }
    // The progress dialog has one step per part; decrementPendingLoads advances it as part replies
    // arrive.
    showProgress("Loading " + partsRemaining + " message part(s) (" + sizeText + "K) from "
        + messageCount + " message(s)...", partsRemaining, true);
    for (int i = 0; unread != null && i < unread.length; i++) {
      if (unread[i] != null) {
        unread[i].fetchParts(mode);
      }
    }
    for (int i = 0; messages != null && i < messages.length; i++) {
      if (messages[i] != null) {
        messages[i].fetchParts(mode);
      }
    }
  }

  /**
   * Plain header written ahead of the encrypted body; cacheFile reads it back with readCacheHeader
   * to learn the cache's user and server before any password is known.
   */
  void writeCacheHeader(DataOutputStream stream) throws IOException {
    stream.writeUTF(prefs.getString("imapusername"));
    stream.writeUTF(prefs.getString("imapinboxserver"));
  }

  /**
   * Writes the encrypted cache body, and the order must match readFrom field for field. User and
   * server repeat the plain header so readFrom can compare the decrypted copies with it and reject
   * a wrong password.
   */
  public void writeTo(DataOutputStream stream) throws IOException {
    stream.writeUTF(prefs.getString("imapusername"));
    stream.writeUTF(prefs.getString("imapinboxserver"));
    stream.writeUTF(delimiter);
    stream.writeUTF(messageList.folder.name);
    stream.writeBoolean(headersLoaded);
    stream.writeBoolean(foldersLoaded);
    stream.writeBoolean(prefsDirty);
    prefs.writeTo(stream);
    folderTable.writeTo(stream);
    outbox.writeTo(stream);
  }

  /**
   * Queues a sent message for logging. Only a call on an empty queue starts work: if the
   * sent-messages folder is known, the session is asked for an idle check; otherwise the folder is
   * looked up with LIST in state 26, whose reply offers to create it.
   */
  void queueSent(MessageComposer window) {
    sentQueue.addElement(window);
    if (sentQueue.size() > 1) {
      return;
    }
    String record = folderPrefix() + prefs.getString("record");
    if (folders.containsKey(record)) {
      if (session != null) {
        session.triggerIdleCheck();
        return;
      }
    } else {
      send("list \"\" " + ResponseParser.quote(record), 26);
    }
  }

  /**
   * Handles every event of the frame under its lock. Menu and button actions send commands or open
   * dialogs, and the folder and preferences dialogs post events here when they finish. Menu
   * branches that break fall through to super.handleEvent.
   */
  public synchronized boolean handleEvent(Event event) {
    switch (event.id) {
      case Event.WINDOW_DESTROY:
        // A busy session or an unfinished shutdown sequence makes the close box break the
        // connection at once and exit (mode 5) instead of starting the normal exit (mode 0) with
        // its confirmations and logout.
        if (session != null && session.isBusy() || isShuttingDown()) {
          disconnectAndReset(true, false, "Breaking connection to IMAP server.");
        } else {
          endSession(0);
        }
        return true;
      case Event.ACTION_EVENT:
        // The index of the menu item is the group number passed to selectGroup; Select All uses
        // group 0.
        for (int i = 0; i < selectItems.length; i++) {
          if (event.target == selectItems[i]) {
            messageList.selectGroup(i);
            return true;
          }
        }
        if (event.target == selectAllItem) {
          messageList.selectGroup(0);
          return true;
        }
        // The sort checkboxes act as a radio group: the old key's item is unchecked before the new
        // one is checked and the list is resorted. The view items below work the same way.
        for (int i = 0; i < sortItems.length; i++) {
          if (event.target == sortItems[i]) {
            sortItems[messageList.sortKey].setState(false);
            messageList.sortKey = i;
            sortItems[i].setState(true);
            messageList.refresh();
            return true;
          }
        }
        for (int i = 0; i < viewItems.length; i++) {
          if (event.target == viewItems[i]) {
            viewItems[messageList.viewKey].setState(false);
            messageList.viewKey = i;
            viewItems[i].setState(true);
            messageList.refresh();
            return true;
          }
        }
        // Index 0 loads without attachments and index 1 with them, matching the labels set in the
        // constructor.
        for (int i = 0; i < loadItems.length; i++) {
          if (event.target == loadItems[i]) {
            loadSelected(i);
            return true;
          }
        }
        // The preferences dialog posts itself here when it closes: the check interval is applied
        // again, a login waiting on the dialog is started, and a shown login dialog is hidden.
        if (event.target instanceof PreferencesDialog) {
          if (session != null) {
            session.setCheckInterval(prefs.getInt("inactivityinterval"));
          }
          if (pendingLogin != -1) {
            int action = pendingLogin;
            pendingLogin = -1;
            login(action);
          }
          if (loginDialog != null && loginDialog.shown) {
            loginDialog.hideDialog();
          }
          repaint();
          return true;
        }
        // Acts on the finished folder dialog according to its action label, then always disposes
        // it so that folderDialogFree lets the next folder operation start.
        if (event.target == folderDialog) {
          String action = folderDialog.action;
          if (folderDialog.isCancelled()) {
            // Cancelling the offer to create the sent-messages folder drops all queued sent
            // copies.
            if (action.equals("Create Sent Messages")) {
              discardSent();
            }
          } else if (action.equals("View")) {
            skipHeaders = false;
            quietHeaders = false;
            viewFolder(folderDialog.selectedFolder());
          } else if (action.equals("Create")) {
            String name = folderDialog.newName();
            // A new name must appear in neither table, so it cannot reuse the name of a folder
            // known only to the cache.
            if (folderTable.get(name) == null && folders.get(name) == null) {
              new MailFolder(name, this, false).create(15);
            } else {
              status("The new folder name already exists.");
            }
          } else if (action.equals("Create Sent Messages")) {
            String name = folderPrefix() + prefs.getString("record");
            new MailFolder(name, this, false).create(32);
          } else if (action.equals("Rename")) {
            String name = folderDialog.selectedFolder();
            String newName = folderDialog.newName();
            // The folder in view cannot be renamed or deleted; names are compared
            // case-insensitively.
            if (name.equalsIgnoreCase(messageList.folderName())) {
              status("View a different folder before renaming this one ");
            } else if (folderTable.get(newName) == null && folders.get(newName) == null) {
              ((MailFolder) folders.get(name)).rename(newName, 16);
            } else {
              status("The destination folder name already exists.");
            }
          } else if (action.equals("Delete")) {
            String name = folderDialog.selectedFolder();
            if (name.equalsIgnoreCase("inbox")) {
              status("INBOX cannot be deleted ");
            } else if (name.equalsIgnoreCase(messageList.folderName())) {
              status("View a different folder before deleting this one ");
            } else {
              MailFolder folder = (MailFolder) folders.get(name);
              boolean deletable = true;
              String folderName = folder.name;
              Vector attaching = null;
              // Queued outbox messages are checked only while offline; when connected, deletable
              // stays true.
              if (!isConnected()) {
                // queued outgoing messages may still refer to messages of this folder
                attaching = new Vector<>();
                Enumeration enumeration = outbox.messages.elements();
                while (enumeration.hasMoreElements()) {
                  MessageComposer composer = (MessageComposer) enumeration.nextElement();
                  if (composer != null && composer.attachments.size() > 0) {
                    Enumeration parts = composer.attachments.elements();
                    while (parts.hasMoreElements()) {
                      AttachmentFetcher part = (AttachmentFetcher) parts.nextElement();
                      if (part instanceof MailMessage) {
                        MailMessage message = (MailMessage) part;
                        if (message != null && message.folder.serverName().equals(folderName)) {
                          deletable = false;
                          attaching.addElement(composer);
                        }
                      }
                    }
                  }
                }
              }
              // A folder referred to by queued attachments is kept. The composers holding those
              // attachments leave the outbox and switch to close mode, and an alert explains why.
              if (deletable) {
                folder.delete(14);
              } else if (attaching != null) {
                status("Folder " + folderName + " contains " + attaching.size() + " message(s) to be "
                    + "forwarded. Cannot delete.");
                Enumeration enumeration = attaching.elements();
                while (enumeration.hasMoreElements()) {
                  MessageComposer composer = (MessageComposer) enumeration.nextElement();
                  outbox.removeMessage(composer);
                  composer.switchToCloseMode();
                }
                alert("The folder " + folderName + " contains " + attaching.size() + " message(s) "
                    + "that you have attached to a message which is queued to be "
                    + "sent upon reconnect. If you want to delete this folder, "
                    + "you must remove the attachment from the queued outgoing "
                    + "message.");
              }
            }
          } else if (action.equals("Move Message(s) to")) {
            String name = folderDialog.selectedFolder();
            MailMessage[] selected = messageList.selectedMessages();
            if (selected.length == 0) {
              status("You must select at least one message to move.");
            } else if (!name.equals(messageList.folderName())) {
              String separator = "";
              String numbers = "";
              MailFolder folder = (MailFolder) folders.get(name);
              for (int i = 0; i < selected.length; i++) {
                numbers = numbers + separator + selected[i].number();
                if (!isConnected()) {
                  selected[i].copyTo(folder);
                  status("Message(s) moved.");
                }
                if (!selected[i].deleted) {
                  selected[i].toggleDeleted();
                }
                closeReadWindow(selected[i].number());
                separator = ",";
              }
              // Numbers are joined with commas: moving 4, 9 and 12 sends COPY 4,9,12 followed by
              // STORE 4,9,12 +Flags \Deleted.
              send("COPY " + numbers + " " + ResponseParser.quote(name), 18);
              send("STORE " + numbers + " +Flags \\Deleted", 8);
              if (selected.length == 1 && selected[0] == messageList.selectedMessage()) {
                messageList.selectNextAfter(selected[0]);
              }
              messageList.refresh();
            } else {
              status("You cannot move from a folder to the same folder.");
            }
          } else if (action.equals("Copy Message(s) to")) {
            String name = folderDialog.selectedFolder();
            MailMessage[] selected = messageList.selectedMessages();
            if (selected != null) {
              String separator = "";
              String numbers = "";
              MailFolder folder = (MailFolder) folders.get(name);
              for (int i = 0; i < selected.length; i++) {
                numbers = numbers + separator + selected[i].number();
                if (!isConnected()) {
                  selected[i].copyTo(folder);
                  status("Message(s) copied.");
                }
                separator = ",";
              }
              send("copy " + numbers + " " + ResponseParser.quote(name), 19);
              // Only a copy into the folder in view changes the visible list.
              if (folder == messageList.folder) {
                messageList.refresh();
              }
            } else {
              status("You must select at least one message to copy.");
            }
          }
          folderDialog.dispose();
          folderDialog = null;
          return true;
        }
        if (event.target instanceof Button) {
          if (event.target == checkMailButton) {
            fetchFailed = false;
            skipHeaders = false;
            quietHeaders = false;
            send("NOOP", 21);
          } else if (event.target == readButton) {
            readSelected();
          } else if (event.target == deleteButton) {
            // The label is set by update(): " Delete " (with spaces) when some selected message is
            // not deleted, "Undelete" when all are, so the label decides the direction.
            if (deleteButton.getLabel().equals(" Delete ")) {
              setSelectedDeleted(messageList.selectedMessages(), true);
            } else {
              setSelectedDeleted(messageList.selectedMessages(), false);
            }
          } else if (event.target == composeButton) {
            new MessageComposer(this, prefs, "Compose Message");
          } else if (event.target == replyButton) {
            MailMessage message = messageList.selectedMessage();
            if (message == null) {
              status("You must select one message to reply to.");
            } else {
              String subject = message.subject.trim();
              // A subject that already starts with Re: in any case is kept: "Hello" becomes "Re:
              // Hello" while "re: Hello" stays as it is.
              if (!subject.regionMatches(true, 0, "Re:", 0, 3)) {
                subject = "Re: " + subject;
              }
              new MessageComposer(this, prefs, "Reply w/o Quote", subject, "", message, null);
            }
          }
          return true;
        }
        if (event.target instanceof MenuItem) {
          if (event.target == aliasesItem) {
            if (folderDialogFree()) {
              showAliases();
            }
            break;
          }
          if (event.target == preferencesItem) {
            if (folderDialogFree()) {
              showPreferences();
            }
            break;
          }
          if (event.target == disconnectItem) {
            if (session != null && session.isBusy() || isShuttingDown()) {
              disconnectAndReset(false, false, "Breaking connection to IMAP server.");
              break;
            }
            endSession(1);
            break;
          }
          if (event.target == connectItem) {
            // Without a loaded cache, Connect runs openCache, which goes through the cache
            // password or login prompts first.
            if (cacheReady) {
              connect();
              break;
            }
            openCache();
            break;
          }
          if (event.target == saveCacheItem) {
            // The second argument only reaches the password dialog, which is opened when no cache
            // password has been set yet.
            cacheFile(1, 4);
            break;
          }
          if (event.target == discardCacheItem) {
            cacheFile(2, 0);
            break;
          }
          if (event.target == exitItem) {
            if (session != null && session.isBusy() || isShuttingDown()) {
              disconnectAndReset(true, false, "Breaking connection to IMAP server.");
              break;
            }
            endSession(0);
            break;
          }
          if (event.target == purgeItem) {
            status("Purging deleted messages...");
            setBusy(true);
            send("expunge", 13);
            break;
          }
          if (event.target == moreHeadersItem) {
            // The next batch runs from one above loadedBelow(lastHeader) up to lastUnloaded();
            // when it starts at 1 it reaches the oldest message, so the item is disabled.
            lastHeader = messageList.folder.lastUnloaded();
            firstHeader = messageList.folder.loadedBelow(lastHeader) + 1;
            if (firstHeader == 1) {
              moreHeadersItem.disable();
            }
            if (lastHeader > 0) {
              quietHeaders = false;
              fetchHeaders();
            }
            break;
          }
          if (event.target == findItem) {
            if (findDialog == null) {
              findDialog = new FindDialog(this);
            }
            findDialog.show();
            break;
          }
          if (event.target == moveItem) {
            if (folderDialogFree()) {
              if (messageList.selectedMessages().length == 0) {
                status("You must select at least one mesasge to move.");
                break;
              }
              folderDialog = new FolderDialog(this, "Move Message(s) to", null, "Move to folder: ", null);
            }
            break;
          }
          if (event.target == copyItem) {
            if (folderDialogFree()) {
              if (messageList.selectedMessages().length == 0) {
                status("You must select at least one mesasge to copy.");
                break;
              }
              folderDialog = new FolderDialog(this, "Copy Message(s) to", null, "Copy to folder: ", null);
            }
            break;
          }
          if (event.target == renameFolderItem) {
            if (folderDialogFree()) {
              folderDialog = new FolderDialog(this, "Rename", null, "Folder to rename:", "New folder name:");
            }
            break;
          }
          if (event.target == viewFolderItem) {
            if (folderDialogFree()) {
              folderDialog = new FolderDialog(this, "View", null, "Folder to view:", null);
            }
            break;
          }
          if (event.target == createFolderItem) {
            if (folderDialogFree()) {
              folderDialog = new FolderDialog(this, "Create", null, null, "New folder name:");
            }
            break;
          }
          if (event.target == loadFoldersItem) {
            listFolders(42, true);
            break;
          }
          if (event.target == deleteFolderItem) {
            if (folderDialogFree()) {
              folderDialog = new FolderDialog(this, "Delete", null, "Folder to delete:", null);
            }
            break;
          }
          if (event.target == viewInboxItem) {
            skipHeaders = false;
            quietHeaders = false;
            viewFolder("INBOX");
            break;
          }
          if (event.target == viewOutboxItem) {
            outbox.show();
            break;
          }
          // The Help item has no field, so it is recognised by its label.
          if (((String) event.arg).equals("Help")) {
            showHelp();
            return true;
          }
          return false;
        }
        break;
      default:
        break;
    }
    return super.handleEvent(event);
  }

  /**
   * Restores the state saved by writeTo. The first two strings must equal cacheUser and
   * cacheServer, read from the plain header by readCacheHeader. A mismatch or malformed UTF raises
   * InterruptedIOException("Invalid Cache Password"), which cacheFile treats as a load failure.
   * Folders marked deleted are left out of folders, and the saved current folder is viewed again.
   */
  public void readFrom(DataInputStream stream, Object owner) throws IOException, InterruptedIOException {
    try {
      if (!cacheUser.equals(stream.readUTF()) || !cacheServer.equals(stream.readUTF())) {
        throw new InterruptedIOException("Invalid Cache Password");
      }
    } catch (UTFDataFormatException e) {
      throw new InterruptedIOException("Invalid Cache Password");
    }
    delimiter = stream.readUTF();
    String folderName = stream.readUTF();
    headersLoaded = stream.readBoolean();
    foldersLoaded = stream.readBoolean();
    prefsDirty = stream.readBoolean();
    prefs.readFrom(stream, this);
    folderTable = new SerializableHashtable(stream, this);
    folders.clear();
    Enumeration enumeration = folderTable.elements();
    while (enumeration.hasMoreElements()) {
      MailFolder folder = (MailFolder) enumeration.nextElement();
      if (!folder.deleted) {
        folders.put(folder.getName(), folder);
      }
    }
    outbox.readFrom(stream, owner);
    // Preferences are applied before viewFolder, so the sort, view and column settings are in
    // place when the folder is shown.
    applyPreferences();
    activeFolder = null;
    viewFolder(folderName);
    messageList.refresh();
  }

  /**
   * Tears the frame down for good. All windows, dialogs and the outbox are disposed and shared
   * state is reset, then the exit mode picks what follows: 0 and 5 show the applet's exit page,
   * and 2 has the applet create a new frame.
   */
  void shutdown() {
    if (!java.awt.EventQueue.isDispatchThread()) { // dispose() from the IMAP thread waits for the event thread, which waits for this frame
      java.awt.EventQueue.invokeLater(this::shutdown);
      return;
    }
    // shutDown makes repeated calls, such as one re-posted from another thread, do nothing.
    if (shutDown) {
      return;
    }
    shutDown = true;
    messageList.setFolder(null);
    folders.clear();
    folderTable.clear();
    statusArea.setText("");
    statusLength = 0;
    // UiUtil.messageFont is static and would otherwise carry over into a frame created later.
    UiUtil.messageFont = new Font("Courier", Font.PLAIN, 12);
    setTitle(applet.productName);
    closeReadWindows();
    if (outbox.worker != null) {
      outbox.worker.stop();
      outbox.worker = null;
    }
    if (composeWindows != null) {
      for (int i = composeWindows.size() - 1; i >= 0; i--) {
        ((MessageComposer) composeWindows.elementAt(i)).hide();
        ((MessageComposer) composeWindows.elementAt(i)).dispose();
      }
      composeWindows.removeAllElements();
    }
    if (folderDialog != null) {
      folderDialog.dispose();
      folderDialog = null;
    }
    if (findDialog != null) {
      findDialog.dispose();
      findDialog = null;
    }
    WarningDialog.closeAll();
    if (session != null) {
      // The session is only flagged as stopped here; it is not closed.
      session.stopped = true;
    }
    if (loginDialog != null) {
      loginDialog.dispose();
      loginDialog = null;
    }
    if (aliasDialog != null) {
      aliasDialog.dispose();
      aliasDialog = null;
    }
    if (prefsDialog != null) {
      prefsDialog.dispose();
      prefsDialog = null;
    }
    if (outbox != null) {
      outbox.hide();
      outbox.dispose();
      outbox = null;
    }
    if (killConfirm != null) {
      killConfirm.closeDialog();
      killConfirm.dispose();
      killConfirm = null;
    }
    if (saveConfirm != null) {
      saveConfirm.closeDialog();
      saveConfirm.dispose();
      saveConfirm = null;
    }
    aliases = null;
    hide();
    dispose();
    prefs = null;
    switch (exitMode) {
      case 0:
      case 5:
        applet.showExitPage();
        return;
      case 2:
        applet.createFrame();
        return;
      default:
        return;
    }
  }

  /**
   * Returns false only when there is no alias book, as after shutdown; true means the lookup was
   * started and its result goes to callback.
   */
  boolean lookupAlias(String name, AliasCallback callback) {
    if (aliases != null) {
      aliases.lookup(name, callback);
      return true;
    }
    return false;
  }

  /**
   * Changes the label only when its text differs, so repeated calls do not relabel it; the text,
   * trailing spaces included, is what the comparison matches.
   */
  void showConnected() {
    if (!statusLabel.getText().equals(" Connected  ")) {
      statusLabel.setText(" Connected  ");
      statusLabel.setBackground(Color.green);
    }
  }

  /**
   * Handles untagged replies about the selected folder, once resolveActiveFolder has found it.
   * EXPUNGE goes to the message list and EXISTS sets the message count. FETCH either checks the
   * last message's UID (state 40) or updates a message through parseFetch.
   */
  synchronized void handleSelectedUntagged(String keyword, String data) {
    if (!resolveActiveFolder()) {
      return;
    }
    if (keyword.equalsIgnoreCase("EXPUNGE")) {
      messageList.expunged(data);
      return;
    }
    // RECENT matters only right after a SELECT (states 1 and 43). If it exceeds the initialheaders
    // preference, the user is told how many will not be fetched: 120 recent with a limit of 50
    // gives "120 new messages; 70 not fetched".
    if (keyword.equalsIgnoreCase("RECENT") && (commandState == 1 || commandState == 43)) {
      try {
        int recent = Integer.parseInt(data);
        int notFetched = recent - prefs.getInt("initialheaders");
        if (notFetched <= 0) {
          return;
        }
        alert(" " + recent + " new messages; " + notFetched
            + " not fetched due to initial headers preference.");
        return;
      } catch (NumberFormatException e) {
        return;
      }
    }
    if (keyword.equalsIgnoreCase("EXISTS")) {
      try {
        int count = Integer.parseInt(data);
        activeFolder.setMessageCount(count);
        return;
      } catch (NumberFormatException e) {
        return;
      }
    }
    if (keyword.equalsIgnoreCase("FETCH")) {
      if (commandState == 40) {
        // A UID mismatch on the last cached message means the cache no longer matches the server,
        // so all cached messages of the folder are dropped.
        if (!checkUidResponse(data)) {
          alert(activeFolder.name + " messages changed on server, discarded cached copies and reloaded headers.");
          activeFolder.clearMessages();
          return;
        }
      } else {
        parseFetch(data);
      }
    }
  }

  void setBusy(boolean isBusy) {
    busy = isBusy;
  }

  /**
   * Builds the window and its menus, then creates preferences, session, web server, outbox and
   * alias book. It shows the frame, opens the cache and collects address books. Grid row 0 holds
   * the status label and buttons, row 1 the message list and row 2 the status area; rows 1 and 2
   * span both columns.
   */
  MailFrame(NetMail mail) {
    super(mail.productName);
    skipHeaders = false;
    quietHeaders = true;
    headersLoaded = false;
    foldersLoaded = false;
    prefsDirty = false;
    startupDone = false;
    commandState = 7;
    currentTag = "";
    shutDown = false;
    connecting = false;
    readOnly = false;
    loadItems = new MenuItem[2];
    sortItems = new CheckboxMenuItem[MessageListView.SORT_NAMES.length];
    viewItems = new CheckboxMenuItem[MessageListView.VIEW_NAMES.length];
    selectItems = new MenuItem[MessageListView.SELECT_NAMES.length];
    savedColWidths = "";
    savedReadSize = new Dimension(0, 0);
    readWinSize = new Dimension(0, 0);
    savedReadPos = new Point(0, 0);
    readWinPos = new Point(0, 0);
    composeWinSize = new Dimension(0, 0);
    savedComposeSize = new Dimension(0, 0);
    composeWinPos = new Point(0, 0);
    savedComposePos = new Point(0, 0);
    folderWinSize = new Dimension(0, 0);
    savedFolderSize = new Dimension(0, 0);
    folderWinPos = new Point(0, 0);
    savedFolderPos = new Point(0, 0);
    connected = false;
    online = false;
    pendingLogin = -1;
    wasOnline = false;
    busy = false;
    wasBusy = false;
    cacheReady = false;
    loadingParts = false;
    connectAllowed = false;
    exitMode = -1;
    saveOnExit = false;
    purgePending = false;
    loadFoldersPending = false;
    autoLoadPending = false;
    returnToInbox = false;
    logoutPending = false;
    searchFetch = false;
    lastMessage = "";
    killConfirmed = false;
    pendingExit = -1;
    discardCompose = false;
    cachePassword = "";
    cacheUser = "";
    cacheServer = "";
    exitRequested = false;
    firstHeader = 1;
    gridBag = new GridBagLayout();
    addressBooks = new Vector<>();
    osName = System.getProperty("os.name").toUpperCase();
    javaVersion = System.getProperty("java.version").toUpperCase();
    javaVendor = System.getProperty("java.vendor").toUpperCase();
    cacheSupported = true;
    newJava = true;
    hasImap4Rev1 = false;
    selectedSummary = "";
    applet = mail;
    setFont(UiUtil.dialogFont);
    statusLabel = new Label("Disconnected");
    statusLabel.setBackground(Color.lightGray);
    readButton = new Button("Read");
    // The delete button starts as "Undelete"; update() relabels it from the selection.
    deleteButton = new Button("Undelete");
    checkMailButton = new Button("Check Mail");
    composeButton = new Button("Compose");
    replyButton = new Button("Reply w/o Quote");
    Container buttons = new Panel();
    buttons.setLayout(new FlowLayout(1));
    buttons.add(checkMailButton);
    buttons.add(readButton);
    buttons.add(deleteButton);
    buttons.add(composeButton);
    buttons.add(replyButton);
    messageList = new MessageListView(this);
    proxyUserId = "";
    proxyUserKey = "";
    setLayout(gridBag);
    UiUtil.addToGrid(this, statusLabel, null, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 0.0, 0.0);
    UiUtil.addToGrid(this, buttons, null, 1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    UiUtil.addToGrid(this, messageList, new Insets(0, 0, 2, 0), 0, 1, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
    statusArea = new TextArea(3, 50);
    statusArea.setEditable(false);
    statusArea.setFont(statusFont);
    UiUtil.addToGrid(this, statusArea, null, 0, 2, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 0.0);
    showBanner("Welcome to");
    menuBar = new MenuBar();
    sessionMenu = new Menu("Session");
    saveCacheItem = new MenuItem("Save Cache to Disk");
    discardCacheItem = new MenuItem("Discard Cache and Restart");
    connectItem = new MenuItem("Connect");
    disconnectItem = new MenuItem("Disconnect");
    exitItem = new MenuItem("Exit");
    preferencesItem = new MenuItem("Preferences...");
    aliasesItem = new MenuItem("Aliases...");
    sessionMenu.add(connectItem);
    sessionMenu.add(disconnectItem);
    connectItem.disable();
    disconnectItem.disable();
    // The cache items are added only if a cache path exists when the frame is built.
    if (hasCache()) {
      sessionMenu.addSeparator();
      sessionMenu.add(saveCacheItem);
      sessionMenu.add(discardCacheItem);
    }
    sessionMenu.addSeparator();
    sessionMenu.add(preferencesItem);
    sessionMenu.add(aliasesItem);
    sessionMenu.addSeparator();
    sessionMenu.add(exitItem);
    foldersMenu = new Menu("Folders");
    viewInboxItem = new MenuItem("View INBOX");
    viewOutboxItem = new MenuItem("View OUTBOX");
    viewFolderItem = new MenuItem("View...");
    renameFolderItem = new MenuItem("Rename...");
    createFolderItem = new MenuItem("Create...");
    deleteFolderItem = new MenuItem("Delete...");
    loadFoldersItem = new MenuItem("Load Folder List");
    foldersMenu.add(viewInboxItem);
    foldersMenu.add(viewOutboxItem);
    foldersMenu.addSeparator();
    foldersMenu.add(viewFolderItem);
    foldersMenu.add(renameFolderItem);
    foldersMenu.add(createFolderItem);
    foldersMenu.add(deleteFolderItem);
    foldersMenu.addSeparator();
    foldersMenu.add(loadFoldersItem);
    messagesMenu = new Menu("Messages");
    purgeItem = new MenuItem("Purge Deleted Messages");
    messagesMenu.add(purgeItem);
    moreHeadersItem = new MenuItem("More Message Headers");
    messagesMenu.add(moreHeadersItem);
    messagesMenu.addSeparator();
    loadSelectedMenu = new Menu("Load Selected Messages");
    loadItems[0] = new MenuItem("Without Their Attachments");
    loadItems[1] = new MenuItem("With Their Attachments");
    for (int i = 0; i < loadItems.length; i++) {
      loadSelectedMenu.add(loadItems[i]);
    }
    messagesMenu.add(loadSelectedMenu);
    messagesMenu.addSeparator();
    selectAllItem = new MenuItem("Select All");
    selectMenu = new Menu("Select");
    for (int i = 0; i < selectItems.length; i++) {
      selectItems[i] = new MenuItem(MessageListView.SELECT_NAMES[i]);
      selectMenu.add(selectItems[i]);
    }
    messagesMenu.add(selectAllItem);
    messagesMenu.add(selectMenu);
    sortMenu = new Menu("Sort By");
    for (int i = 0; i < MessageListView.SORT_NAMES.length; i++) {
      sortItems[i] = new CheckboxMenuItem(MessageListView.SORT_NAMES[i]);
      sortMenu.add(sortItems[i]);
    }
    // The checked sort and view items start from the list's current keys; applyPreferences moves
    // the checks when the stored keys differ.
    sortItems[messageList.sortKey].setState(true);
    messagesMenu.add(sortMenu);
    viewMenu = new Menu("View");
    for (int i = 0; i < viewItems.length; i++) {
      viewItems[i] = new CheckboxMenuItem(MessageListView.VIEW_NAMES[i]);
      viewMenu.add(viewItems[i]);
    }
    viewItems[messageList.viewKey].setState(true);
    messagesMenu.add(viewMenu);
    findItem = new MenuItem("Find...");
    messagesMenu.add(findItem);
    messagesMenu.addSeparator();
    moveItem = new MenuItem("Move To Folder...");
    messagesMenu.add(moveItem);
    copyItem = new MenuItem("Copy To Folder...");
    messagesMenu.add(copyItem);
    helpMenu = new Menu("Help");
    helpMenu.add(new MenuItem("Help"));
    menuBar.add(sessionMenu);
    menuBar.add(messagesMenu);
    menuBar.add(foldersMenu);
    menuBar.add(helpMenu);
    setMenuBar(menuBar);
    prefs = new Preferences(mail);
    AddressHeader.config = prefs;
    session = new ImapMonitor(this);
    webServer = new WebServer(this);
    webServer.setDaemon(true);
    outbox = new OutboxFrame(this);
    folders = new Hashtable<>();
    folderTable = new SerializableHashtable();
    tagData = new Hashtable<>();
    readWindows = new Vector<>();
    composeWindows = new Vector<>();
    sentQueue = new Vector<>();
    aliases = new AliasBook(this);
    outbox.refreshList();
    reshape(20, 40, 620, 430);
    pack();
    show();
    // A java.version containing "1.0" clears newJava, and an OS name containing "MAC OS" clears
    // cacheSupported; cacheFile does nothing unless both stay true.
    if (javaVersion.indexOf("1.0") != -1) {
      newJava = false;
    }
    if (osName.indexOf("MAC OS") != -1) {
      cacheSupported = false;
    }
    // Opening the cache decides how startup goes on: a cache password prompt, a login dialog, or
    // loading preferences directly.
    openCache();
    repaint();
    addressBooks.addElement(new AliasSearch());
    // applet parameters addressBook1, addressBook2, ... hold comma separated pairs
    String parameter = "";
    // Parameters are read until one is missing, and an empty one is skipped. Tokens come in pairs:
    // the first gets "&" appended if it lacks one and is passed last, so "a,b" makes
    // SearchFolder(mail, "b", "a&"). An odd token count throws NoSuchElementException, which ends
    // the reading with a warning and keeps the books added so far.
    int index = 1;
    try {
      while (parameter != null) {
        parameter = mail.getParameter("addressBook" + index);
        if (parameter != null && parameter.length() > 0) {
          StringTokenizer tokenizer = new StringTokenizer(parameter, ",");
          while (tokenizer.hasMoreTokens()) {
            String first = tokenizer.nextToken();
            if (!first.endsWith("&")) {
              first = first + "&";
            }
            SearchFolder book = new SearchFolder(mail, tokenizer.nextToken(), first);
            addressBooks.addElement(book);
          }
        }
        index++;
      }
    } catch (NoSuchElementException e) {
      System.out.println("warning: invalid addressBooks parameter: " + parameter);
    }
    // saveChoice starts at 0, so the first exit asks whether to save.
    saveChoice = 0;
  }

  /**
   * When connected but not yet online, sends CAPABILITY and then LOGIN with the quoted user name
   * and password. Without a connection it connects instead, and the server greeting handled in
   * handleUntagged calls login again. CAPABILITY uses state 44 for state 0 and 45 otherwise; on
   * BAD, handleTagged reports an IMAP2 server and sets up the matching retry.
   */
  void login(int state) {
    if (!isConnected() && !connecting) {
      connect();
      return;
    }
    if (!isOnline()) {
      status("Logging into IMAP server...");
      if (state == 0) {
        send("CAPABILITY", 44);
      } else {
        send("CAPABILITY", 45);
      }
      send("login " + ResponseParser.quote(prefs.getString("imapusername")) + " "
          + ResponseParser.quote(prefs.getString("imappassword")), state);
    }
  }

  /**
   * Parses a "w,h" or "x,y" preference into dimension when one is given, otherwise into point. A
   * missing or malformed value leaves the target unchanged, except that a value failing after its
   * first number keeps that number; "640,480" sets width 640 and height 480.
   */
  void readGeometry(String key, Point point, Dimension dimension) {
    String value = prefs.getString(key);
    if (value.length() > 0) {
      try {
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        if (dimension != null) {
          dimension.width = Integer.parseInt(tokenizer.nextToken());
          dimension.height = Integer.parseInt(tokenizer.nextToken());
          return;
        }
        if (point == null) {
          return;
        }
        point.x = Integer.parseInt(tokenizer.nextToken());
        point.y = Integer.parseInt(tokenizer.nextToken());
        return;
      } catch (NoSuchElementException e) {
        return;
      } catch (NumberFormatException e) {
        return;
      }
    }
  }

  synchronized String send(String command, int state, Object data) { // the answer is handled under this lock: keep it until data is there
    String tag = send(command, state);
    // A null tag, returned while disconnected, stores nothing.
    if (tag != null) {
      tagData.put(tag, data);
    }
    return tag;
  }

  /**
   * Writes the body of a pending APPEND to the sent-messages folder, and only in state 22. The log
   * buffer goes first, then each attachment after a boundary line, a closing boundary if there
   * were attachments, and a final CRLF that ends the command. IMAP requires the literal to be
   * exactly the size announced in resync. State 23 then lets handleTagged report the result.
   */
  synchronized void appendMessageBody(DataOutputStream stream, ProxyAwareSocket output) {
    if (commandState == 22) {
      try {
        MessageComposer composer = (MessageComposer) sentQueue.firstElement();
        stream.writeBytes(composer.logBuffer.toString());
        Enumeration enumeration = composer.attachments.elements();
        while (enumeration.hasMoreElements()) {
          stream.writeBytes("--" + composer.mimeBoundary + "\r\n");
          stream.flush();
          ((AttachmentFetcher) enumeration.nextElement()).writePart(output, false);
        }
        if (composer.attachments.size() > 0) {
          stream.writeBytes("--" + composer.mimeBoundary + "--\r\n");
        }
        stream.writeBytes("\r\n");
        stream.flush();
      } catch (IOException e) {
        // A write error drops the connection; the state still becomes 23 below.
        disconnectAndReset(false, false, "Error appending message to sent messages folder:" + e.getMessage());
      }
      commandState = 23;
    }
  }

  void removeComposeWindow(MessageComposer window) {
    composeWindows.removeElement(window);
  }

  // the local web server that hands cached attachments to the browser
  boolean hasWebHandler(String key) {
    return webServer.hasHandler(key);
  }

  /**
   * Always returns true; the result does not depend on the registration.
   */
  boolean addWebHandler(String key, ResponseSource source) {
    webServer.addHandler(key, source);
    return true;
  }

  // starts the local web server if needed and returns its port (0 if it could not start)
  int getWebServerPort() {
    webServer.startAndWait();
    return webServer.getPort();
  }

  /**
   * Reduces the expected parts by count when loads are cancelled. At zero or below it ends the
   * load as decrementPendingLoads does, clamping the count so a surplus does not leave it
   * negative.
   */
  synchronized void cancelParts(int count) {
    partsRemaining -= count;
    if (partsRemaining <= 0) {
      partsRemaining = 0;
      hideProgress();
      loadingParts = false;
      if (isShuttingDown()) {
        continueShutdown();
      }
    }
  }

  /**
   * The folder's name, not the folder, goes into tagData, so resolveActiveFolder can look it up in
   * folders or in folderTable depending on the state.
   */
  void selectFolder(MailFolder folder, int state) {
    String name = folder.name;
    send("SELECT " + ResponseParser.quote(name), state, name);
  }

  /**
   * Recomputes the enabled state of every menu item and button on each update, then repaints.
   * locked covers a running shutdown, a busy or connecting session, missing headers while
   * connected, and shown preference or login dialogs; disabled also covers headers not yet loaded.
   */
  public void update(Graphics graphics) {
    boolean hasRows = false;
    boolean hasMessages = false;
    boolean hasSelection = false;
    boolean singleSelection = false;
    boolean inInbox = false;
    boolean hasMoreHeaders = false;
    // Starts true, so an empty selection counts as all deleted; the delete button then reads
    // "Undelete" but is disabled.
    boolean allDeleted = true;
    if (messageList != null) {
      hasRows = messageList.getRowCount() > 0;
      hasMessages = messageList.folder.messageCount() > 0;
      MailMessage[] selected = messageList.selectedMessages();
      hasSelection = selected.length > 0;
      singleSelection = selected.length == 1;
      for (int i = 0; i < selected.length; i++) {
        allDeleted &= selected[i].deleted;
      }
      inInbox = messageList.folderName().equalsIgnoreCase("inbox");
      hasMoreHeaders = messageList.folder.lastUnloaded() != 0;
      messageList.fitColumns(false);
    }
    repaintReaders(null);
    boolean locked = isShuttingDown() || busy || connecting || isConnected() && !headersLoaded;
    if (prefsDialog != null && prefsDialog.shown) {
      locked = true;
    }
    if (loginDialog != null && loginDialog.shown) {
      locked = true;
    }
    boolean disabled = locked || !headersLoaded;
    // Only the step from online to offline changes the label here; showConnected marks the step to
    // online.
    if (wasOnline != isOnline()) {
      if (wasOnline) {
        statusLabel.setText("Disconnected");
        statusLabel.setBackground(Color.lightGray);
      }
      wasOnline = isOnline();
    }
    boolean prefsLoaded = prefs != null && prefs.isLoaded();
    preferencesItem.enable(prefsLoaded && !locked);
    aliasesItem.enable(prefsLoaded && !locked);
    exitItem.enable();
    selectMenu.enable(!disabled && hasRows);
    selectAllItem.enable(!disabled && hasRows);
    sortMenu.enable(!disabled && hasRows);
    viewMenu.enable(!disabled && hasMessages);
    moveItem.enable(!disabled && hasSelection && !readOnly);
    copyItem.enable(!disabled && hasSelection);
    readButton.enable(!disabled && singleSelection);
    replyButton.enable(!disabled && singleSelection);
    String label = allDeleted ? "Undelete" : " Delete ";
    if (!label.equals(deleteButton.getLabel())) {
      deleteButton.setLabel(label);
    }
    deleteButton.enable(!disabled && hasSelection && !readOnly);
    if (outbox == null) {
      viewOutboxItem.disable();
    } else {
      viewOutboxItem.enable(outbox.messages.size() > 0);
    }
    loadFoldersItem.enable(!disabled && isOnline());
    viewInboxItem.enable(!disabled && cacheReady && !inInbox);
    checkMailButton.enable(!disabled && isOnline() && inInbox);
    loadSelectedMenu.enable(!disabled && hasSelection && isOnline() && !loadingParts);
    composeButton.enable(!disabled && cacheReady);
    saveCacheItem.enable(!disabled && cacheReady && hasCache() && !connected);
    discardCacheItem.enable(!disabled && cacheReady && hasCache());
    disconnectItem.enable(isOnline());
    // Offline, Connect is enabled when the cache is loaded, when there is no cache, or when an
    // earlier failure allowed a retry.
    connectItem.enable(!locked && (cacheReady || !hasCache() || connectAllowed) && !isOnline());
    purgeItem.enable(!disabled && isOnline() && !readOnly);
    if (hasMoreHeaders && isOnline() && !disabled) {
      moreHeadersItem.enable();
    } else {
      moreHeadersItem.disable();
    }
    findItem.enable(!disabled && isOnline());
    viewFolderItem.enable(!disabled && cacheReady);
    renameFolderItem.enable(!disabled && cacheReady);
    createFolderItem.enable(!disabled && cacheReady);
    deleteFolderItem.enable(!disabled && cacheReady);
    // Read and compose windows are enabled or disabled only when busy changes, not on every
    // update.
    if (busy != wasBusy) {
      wasBusy = busy;
      if (readWindows != null) {
        for (int i = readWindows.size() - 1; i >= 0; i--) {
          ((MessageWindow) readWindows.elementAt(i)).enable(!busy);
        }
      }
      if (composeWindows != null) {
        for (int i = composeWindows.size() - 1; i >= 0; i--) {
          ((MessageComposer) composeWindows.elementAt(i)).enable(!busy);
        }
      }
    }
    super.update(graphics);
  }

  /**
   * Appends a line to the status area. Past 1500 characters or 60 lines, only the text after the
   * tenth newline from the end is kept before the message is added, and the counters are rebuilt
   * from the new text. An empty area makes substring throw, and the area restarts with the message
   * alone.
   */
  void status(String message) {
    statusLength = statusLength + message.length() + 1;
    statusLines++;
    if (statusLength < 1500 && statusLines < 60) {
      statusArea.appendText("\n" + message);
    } else {
      // keep only the last ten lines of the status area
      try {
        String text = statusArea.getText();
        int lines = 0;
        int start = text.length();
        while (lines < 10 && start > 0) {
          start--;
          if (text.charAt(start) == '\n') {
            lines++;
          }
        }
        start++;
        statusArea.setText(text.substring(start, text.length()));
        statusArea.appendText("\n" + message);
        statusLength = statusArea.getText().length();
        statusLines = 1 + lines;
      } catch (StringIndexOutOfBoundsException e) {
        statusArea.setText(message);
        statusLength = message.length();
        statusLines = 1;
      }
    }
    // Puts the selection at the end of the text; Toolkit.sync flushes pending drawing at once.
    statusArea.select(statusLength, statusLength);
    getToolkit().sync();
  }

  void showPreferences() {
    if (prefsDialog == null) {
      prefsDialog = new PreferencesDialog(this, prefs);
    }
    prefsDialog.loadSettings(prefs);
    repaint();
  }

  /**
   * Marks the message locally first so the list updates at once; state 3 only reports a failure.
   */
  void markAnswered(MailMessage message) {
    message.markAnswered();
    send("STORE " + message.number() + " +Flags \\Answered", 3);
    messageList.refresh();
  }

  /**
   * Online, writes list layout and window geometry into prefs and stores them; on success the
   * saved fields are updated so layoutChanged compares against what was stored. A demo build
   * stores nothing. Offline, only prefsDirty is set, and the next successful login stores the
   * preferences.
   */
  void storePreferences() {
    if (demoVersion) {
      status("Preference and alias changes are not persistent in this version of "
          + applet.productName + ".");
      return;
    }
    if (isOnline()) {
      prefsDirty = false;
      status("Storing preferences...");
      prefs.put("gridheight", "" + messageList.size().height);
      prefs.put("colwidths", columnWidths());
      prefs.put("sortkey", "" + messageList.sortKey);
      prefs.put("viewkey", "" + messageList.viewKey);
      prefs.put("readwinsize", "" + readWinSize.width + "," + readWinSize.height);
      prefs.put("readwinpos", "" + readWinPos.x + "," + readWinPos.y);
      prefs.put("compwinsize", "" + composeWinSize.width + "," + composeWinSize.height);
      prefs.put("compwinpos", "" + composeWinPos.x + "," + composeWinPos.y);
      prefs.put("foldwinsize", "" + folderWinSize.width + "," + folderWinSize.height);
      prefs.put("foldwinpos", "" + folderWinPos.x + "," + folderWinPos.y);
      if (!prefs.store()) {
        status("Cannot store preferences.");
        return;
      }
      status("Preferences stored successfully.");
      savedSortKey = messageList.sortKey;
      savedViewKey = messageList.viewKey;
      savedColWidths = columnWidths();
      savedGridHeight = messageList.size().height;
      // Saved and current fields now share objects; comparisons still work because
      // rememberWindowBounds assigns new objects from window.size() instead of changing these.
      savedReadSize = readWinSize;
      savedReadPos = readWinPos;
      savedComposeSize = composeWinSize;
      savedComposePos = composeWinPos;
      savedFolderSize = folderWinSize;
      savedFolderPos = folderWinPos;
      return;
    }
    prefsDirty = true;
  }

  /**
   * Joins the widths of columns 1 to getColumnCount() with commas, such as "120,80,200" for three
   * columns; the result is empty when there are no columns.
   */
  String columnWidths() {
    StringBuffer buffer = new StringBuffer();
    for (int i = 1; i <= messageList.getColumnCount(); i++) {
      buffer.append("," + messageList.getColumnWidth(i));
    }
    if (buffer.length() > 0) {
      return buffer.toString().substring(1);
    }
    return "";
  }

  /**
   * Uses the helplink parameter, or a default path, resolved against the code base; a malformed
   * URL is an IOException and only produces a status line.
   */
  void showHelp() {
    try {
      showBanner("Displaying Help information for");
      String helpLink = applet.getParameter("helplink");
      if (helpLink == null || helpLink.length() == 0) {
        helpLink = "/NetMail/help.html";
      }
      URL url = new URL(applet.getCodeBase(), helpLink);
      applet.getAppletContext().showDocument(url, applet.productName + " Help");
      return;
    } catch (IOException e) {
      status("Can't open the help file: " + e);
      return;
    }
  }

  /**
   * Points are near when they are within 5 pixels on both axes: (100,100) and (104,96) are near,
   * (100,100) and (105,100) are not, so small drift does not count as a layout change.
   */
  boolean near(Point point, Point other) {
    if (Math.abs(point.x - other.x) < 5 && Math.abs(point.y - other.y) < 5) {
      return true;
    }
    return false;
  }

  /**
   * True when any cached, non-clone message has changed flags or offline copies still waiting;
   * numbers run from 1 to messageCount, and empty slots are skipped.
   */
  boolean hasPendingChanges(MailFolder folder) {
    for (int i = 1; i <= folder.messageCount(); i++) {
      MailMessage message = folder.message(i);
      if (message != null && !message.cloned && (message.flagsChanged() || message.copiedFolders.size() > 0)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets activeFolder from the folder name stored for currentTag. A normal SELECT (states 1 and
   * 43) looks it up in folders, a resync SELECT (34) in folderTable, and any other state leaves it
   * unchanged. Returns whether an active folder is set.
   */
  boolean resolveActiveFolder() {
    if (commandState != 1 && commandState != 43) {
      if (commandState == 34) {
        String name = (String) tagData.get(currentTag);
        activeFolder = (MailFolder) folderTable.get(name);
      }
    } else {
      String name = (String) tagData.get(currentTag);
      activeFolder = (MailFolder) folders.get(name);
    }
    if (activeFolder == null) {
      return false;
    }
    return true;
  }

  void readCacheHeader(DataInputStream stream, Object owner) throws IOException {
    cacheUser = stream.readUTF();
    cacheServer = stream.readUTF();
  }

  boolean folderDialogFree() {
    if (folderDialog != null) {
      status("You must finish or cancel the pending folder operation. ");
      return false;
    }
    return true;
  }

  /**
   * Central entry for disconnect and exit, doing nothing while any confirmation dialog is pending.
   * For exits (modes 0 and 5) it may stop to ask about open compose windows or saving the cache,
   * keeping the mode in pendingExit for the answer. It then sets the pending steps for the mode,
   * records exitMode and runs continueShutdown.
   */
  void endSession(int mode) {
    if (killConfirm != null && killConfirm.isPending()) {
      return;
    }
    if (saveConfirm != null && saveConfirm.isPending()) {
      return;
    }
    if (disconnectConfirm != null && disconnectConfirm.isPending()) {
      return;
    }
    if (mode == 0 || mode == 5) {
      if (composeWindows != null && composeWindows.size() > 0) {
        // Connected with compose windows open, the user confirms killing them. Offline without a
        // cache, a separate dialog asks instead, and its yes sets discardCompose.
        if (connected && !killConfirmed) {
          killConfirm = null;
          killConfirm = new ConfirmDialog(this, "exitkillnmf");
          killConfirm.displayDialog();
          pendingExit = mode;
          return;
        }
        if (!connected && !hasCache() && !discardCompose) {
          disconnectConfirm = null;
          disconnectConfirm = new ConfirmDialog(this, "exitdiscon");
          disconnectConfirm.displayDialog();
          pendingExit = mode;
          return;
        }
      }
      // With a cache loaded and no autosave, the user is asked unless saveChoice already says save
      // (1) or do not save (2); with autosave, the preference alone decides.
      if (hasCache() && cacheReady && saveChoice != 2 && !prefs.getBoolean("autosave")) {
        if (saveChoice == 0) {
          saveConfirm = null;
          saveConfirm = new ConfirmDialog(this, "exitsave");
          saveConfirm.displayDialog();
          pendingExit = mode;
          return;
        }
        if (saveChoice == 1) {
          saveOnExit = true;
        }
      } else {
        saveOnExit = hasCache() && cacheReady && prefs.getBoolean("autosave");
      }
    }
    // cacheFile action 4 returns true when the file exists but cannot be read or written. That
    // aborts the exit and resets the save choice, so the next attempt asks again.
    if (saveOnExit && cacheFile(4, 0)) {
      alert("Cannot read/write cache file: " + cachePath
          + ". Check that file is not locked/is writeable. "
          + "If you cannot save you cache file, try deleting it manually.");
      saveChoice = 0;
      saveOnExit = false;
      return;
    }
    if (discardCompose && composeWindows != null) {
      for (int i = composeWindows.size() - 1; i >= 0; i--) {
        ((MessageComposer) composeWindows.elementAt(i)).hide();
        ((MessageComposer) composeWindows.elementAt(i)).dispose();
      }
      composeWindows.removeAllElements();
    }
    switch (mode) {
      case 0:
        if (connected) {
          // On exit, the folder list and autoload run only when the cache will be saved; purge and
          // logout follow whenever connected.
          loadFoldersPending = saveOnExit && !foldersLoaded && prefs.getBoolean("autofolderload");
          autoLoadPending = saveOnExit && !prefs.getString("autoload").equalsIgnoreCase("None");
          purgePending = prefs.getBoolean("autopurge");
          returnToInbox = (autoLoadPending || purgePending) && !messageList.folderName().equalsIgnoreCase("inbox");
          logoutPending = true;
        }
        status("Please wait while " + applet.productName + (connected ? " disconnects and" : "") + " exits...");
        break;
      case 1:
        // Disconnecting while offline does nothing.
        if (!connected) {
          return;
        }
        loadFoldersPending = !foldersLoaded && prefs.getBoolean("autofolderload");
        autoLoadPending = !prefs.getString("autoload").equalsIgnoreCase("None");
        purgePending = prefs.getBoolean("autopurge");
        returnToInbox = (autoLoadPending || purgePending) && !messageList.folderName().equalsIgnoreCase("inbox");
        logoutPending = true;
        status("Please wait while " + applet.productName + " disconnects...");
        break;
      case 3:
        // Mode 3 also skips the next header fetch; continueShutdown reconnects for this mode.
        skipHeaders = true;
        clearShutdown();
        if (activeFolder != null) {
          activeFolder.cancelPending();
        }
        hideProgress();
        break;
      case 4:
        clearShutdown();
        if (activeFolder != null) {
          activeFolder.cancelPending();
        }
        hideProgress();
        break;
      case 5:
        clearShutdown();
        if (activeFolder != null) {
          activeFolder.cancelPending();
        }
        hideProgress();
        break;
      default:
        break;
    }
    // The mode is stored after the switch because clearShutdown resets exitMode to -1.
    exitMode = mode;
    continueShutdown();
  }

  void showAliases() {
    if (aliasDialog == null) {
      aliasDialog = new AliasDialog(this, prefs);
      return;
    }
    aliasDialog.reopen();
  }

  void alert(String message, Window owner) {
    WarningDialog.showWarning(this, message, owner);
  }

  /**
   * Always false on demo builds. Otherwise true when a key, the column widths or the grid height
   * differ from what was last stored, or a window size or position moved by 5 pixels or more.
   */
  boolean layoutChanged() {
    if (demoVersion) {
      return false;
    }
    if (savedSortKey == messageList.sortKey && savedViewKey == messageList.viewKey
        && savedColWidths.equals(columnWidths()) && savedGridHeight == messageList.size().height
        && near(savedReadSize, readWinSize) && near(savedReadPos, readWinPos)
        && near(savedComposeSize, composeWinSize) && near(savedComposePos, composeWinPos)
        && near(savedFolderSize, folderWinSize) && near(savedFolderPos, folderWinPos)) {
      return false;
    }
    return true;
  }

  boolean isLocal() {
    return applet.isLocal();
  }

  boolean isConnected() {
    return connected;
  }

  /**
   * Remote preferences are loaded and the result code decides what follows: 0 applies them and
   * logs in, 1 opens the preferences dialog with a login waiting, 3 asks for authentication, and
   * the others report an error. Each error path sets connectAllowed so Connect can be tried again.
   * Local preferences lead straight to login.
   */
  void loadPreferences() {
    if (prefs.isRemote()) {
      status("Loading preferences...");
      connectAllowed = false;
      switch (prefs.load()) {
        case 0:
          applyPreferences();
          login(0);
          break;
        case 1:
          status("No preferences available for " + prefs.getString("imapusername")
              + " from server " + serverName() + ".  Confirm default values to be used.");
          pendingLogin = 0;
          showPreferences();
          break;
        case 2:
          status("License ERROR: " + prefs.error);
          connectAllowed = true;
          break;
        case 3:
          status("No preferences available.");
          requireAuthentication();
          connectAllowed = true;
          break;
        default:
          status("ERROR: " + prefs.error);
          connectAllowed = true;
          break;
      }
    } else {
      preferencesItem.enable();
      aliasesItem.enable();
      login(0);
    }
    if (loginDialog != null) {
      loginDialog.hideDialog();
    }
    repaint();
  }

  /**
   * Closes every read window showing the given message number; after a removal the index steps
   * back because the later windows have moved down one place.
   */
  void closeReadWindow(int number) {
    for (int i = 0; i < readWindows.size(); i++) {
      MessageWindow reader = (MessageWindow) readWindows.elementAt(i);
      if (reader.message.number() == number) {
        readWindows.removeElement(reader);
        reader.hide();
        reader.dispose();
        i--;
      }
    }
  }

  synchronized void removeReadWindow(MessageWindow reader) {
    readWindows.removeElement(reader);
    reader.hide();
    reader.disable();
    reader.dispose();
    repaint();
  }

  /**
   * Zeros all window geometry, with the saved and current field of each pair sharing one new
   * object.
   */
  void resetGeometry() {
    savedReadSize = readWinSize = new Dimension(0, 0);
    savedReadPos = readWinPos = new Point(0, 0);
    savedComposeSize = composeWinSize = new Dimension(0, 0);
    savedComposePos = composeWinPos = new Point(0, 0);
    savedFolderSize = folderWinSize = new Dimension(0, 0);
    savedFolderPos = folderWinPos = new Point(0, 0);
  }

  /**
   * True when a known folder was renamed offline (its name differs from its server name) or a
   * folder missing from folders still exists on the server; resyncStep then runs its rename and
   * delete pass.
   */
  boolean foldersChanged() {
    Enumeration enumeration = folderTable.elements();
    while (enumeration.hasMoreElements()) {
      MailFolder folder = (MailFolder) enumeration.nextElement();
      String name = folder.getName();
      if (folders.containsKey(name)) {
        if (name.compareTo(folder.serverName()) != 0) {
          return true;
        }
        continue;
      }
      if (folder.existsOnServer()) {
        return true;
      }
    }
    return false;
  }

  // action: 0 locate, 1 save, 2 delete, 3 load, 4 check access
  boolean cacheFile(int action, int mode) {
    // Works only with newJava, cacheSupported and a cache path; otherwise it returns false. The
    // result depends on the action. Locate is true for a readable, non-empty, writable file whose
    // header was read. Check access (4) is true when the file is not usable. Load and delete are
    // true on success. Save is true on success and on failure, and false only when it opened the
    // password dialog instead.
    if (newJava && cacheSupported) {
      String verb = "";
      if (hasCache()) {
        if (action == 0) {
          verb = "locate";
        } else if (action == 1) {
          verb = "save";
        } else if (action == 2) {
          verb = "delete";
        } else if (action == 3) {
          verb = "load";
        } else if (action == 4) {
          verb = "read/write";
        }
        String failure = "Cannot " + verb + " cache file.";
        String denied = "User did not grant permission to " + verb + " cache file.";
        DataInputStream input = null;
        DataInputStream decrypted = null;
        FileOutputStream fileStream = null;
        // Saving needs a password: the current user and server become the cache owner and a
        // password dialog opens with the given mode. Nothing is written yet.
        if (action == 1 && cachePassword.equals("")) {
          cacheUser = prefs.getString("imapusername");
          cacheServer = prefs.getString("imapinboxserver");
          loginDialog = null;
          loginDialog = new CacheValidationDialog(this, mode);
          loginDialog.setPrompt("Choose cache password");
          loginDialog.showDialog();
          return false;
        }
        try {
          try {
            // A LinkageError is ignored so the call does no harm where that security class is
            // absent; only a SecurityException counts as a refusal. The privilege request below
            // reports a refusal through ForbiddenTargetException, caught further down.
            PolicyEngine.assertPermission(PermissionID.FILEIO);
          } catch (LinkageError e) {
          } catch (SecurityException e) {
            status(denied);
            if (action == 1) {
              alert(denied);
              return true;
            }
            return false;
          } catch (Exception e) {
          }
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
          File file = new File(cachePath);
          if (action == 4) {
            if (file.exists() && (!file.canRead() || !file.canWrite())) {
              return true;
            }
            return false;
          }
          if (action == 0) {
            cachePath = file.getAbsolutePath();
            if (file.canRead() && file.length() > 0L) {
              DataInputStream headerStream = new DataInputStream(new FileInputStream(cachePath));
              readCacheHeader(headerStream, this);
              headerStream.close();
              if (!file.canWrite()) {
                status("Cannot write to cache file: " + cachePath);
                return false;
              }
              return true;
            }
            return false;
          }
          // The plain header is flushed before the encrypting stream wraps the same file stream,
          // so the header bytes come first; closing the encrypting stream closes the file.
          if (action == 1) {
            fileStream = new FileOutputStream(cachePath);
            status("Saving cache file " + cachePath);
            DataOutputStream headerStream = new DataOutputStream(fileStream);
            writeCacheHeader(headerStream);
            headerStream.flush();
            DataOutputStream encrypted = new DataOutputStream(new EncryptingOutputStream(fileStream, cachePassword));
            writeTo(encrypted);
            encrypted.close();
            status("Cache saved to " + cachePath);
          } else if (action == 2) {
            file.delete();
          } else if (action == 3) {
            status("Loading cache file " + cachePath);
            input = new DataInputStream(new FileInputStream(cachePath));
            readCacheHeader(input, this);
            // The decrypting stream reads on from the same input, right after the plain header.
            decrypted = new DataInputStream(new DecryptingInputStream(input, cachePassword));
            readFrom(decrypted, this);
            cacheReady = true;
            status("Cache loaded successfully.");
          }
        } catch (NullPointerException e) {
          // A NullPointerException anywhere in the steps above is reported as a missing file.
          status(failure + ": file not found.");
          if (action == 1) {
            alert(failure);
            return true;
          }
          return false;
        } catch (ForbiddenTargetException e) {
          status(denied);
          if (action == 1) {
            alert(denied);
            return true;
          }
          return false;
        } catch (IOException e) {
          status(failure);
          System.out.println("Error " + verb + " cache file " + cachePath + ": " + e);
          try {
            if (input != null) {
              input.close();
            }
            if (fileStream != null) {
              fileStream.close();
            }
          } catch (IOException closing) {
          }
          if (action == 1) {
            alert(failure + " Check that cache file is not locked/is writeable.");
            return true;
          }
          // Loading fails with an IOException when readFrom rejects the password, hence the hint.
          if (action == 3) {
            status("Could not load cache file: Check cache password.");
          }
          return false;
        } catch (Exception e) {
          status(failure);
          System.out.println("Error " + verb + " cache file " + cachePath + ": " + e);
          if (action == 1) {
            alert(failure);
            return true;
          }
          return false;
        }
        // Deleting the cache ends the session with mode 2, which makes shutdown ask the applet for
        // a new frame.
        if (action == 2) {
          endSession(2);
        } else if (action == 3) {
          try {
            if (input != null) {
              input.close();
            }
            if (decrypted != null) {
              decrypted.close();
            }
          } catch (IOException e) {
          }
        }
        return true;
      }
      return false;
    }
    return false;
  }

  boolean hasCache() {
    if (cachePath != null && cachePath.length() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Stores getCellText(1, rowCount) in selectedSummary, then repaints every read window when
   * message is null, or only those showing message.
   */
  void repaintReaders(MailMessage message) {
    int rows;
    if ((rows = messageList.getRowCount()) > 0) {
      selectedSummary = messageList.getCellText(1, rows);
    }
    Enumeration enumeration = readWindows.elements();
    while (enumeration.hasMoreElements()) {
      MessageWindow reader = (MessageWindow) enumeration.nextElement();
      if (message == null) {
        reader.repaint();
        continue;
      }
      if (reader.message == message) {
        reader.repaint();
      }
    }
  }

  /**
   * Copies the stored preferences into the interface. Sort and view keys move the menu checks.
   * Column widths, and a grid height of at least 20, resize the list. Window geometry is read into
   * the saved fields, which the current fields then share. Font and colors are applied, and a
   * color changes only when parseColor returns a value.
   */
  void applyPreferences() {
    savedSortKey = prefs.getInt("sortkey");
    if (savedSortKey != messageList.sortKey) {
      sortItems[messageList.sortKey].setState(false);
      messageList.sortKey = savedSortKey;
      sortItems[savedSortKey].setState(true);
    }
    savedViewKey = prefs.getInt("viewkey");
    if (savedViewKey != messageList.viewKey) {
      viewItems[messageList.viewKey].setState(false);
      messageList.viewKey = savedViewKey;
      viewItems[savedViewKey].setState(true);
    }
    savedColWidths = prefs.getString("colwidths");
    if (savedColWidths.length() > 0) {
      messageList.setColumnWidths(savedColWidths, false, false);
    }
    savedGridHeight = prefs.getInt("gridheight");
    if (savedGridHeight >= 20) {
      messageList.resize(messageList.getColumnWidthSpan(1, messageList.getColumnCount()), savedGridHeight);
    }
    readGeometry("readwinsize", null, savedReadSize);
    readWinSize = savedReadSize;
    readGeometry("readwinpos", savedReadPos, null);
    readWinPos = savedReadPos;
    readGeometry("compwinsize", null, savedComposeSize);
    composeWinSize = savedComposeSize;
    readGeometry("compwinpos", savedComposePos, null);
    composeWinPos = savedComposePos;
    readGeometry("foldwinsize", null, savedFolderSize);
    folderWinSize = savedFolderSize;
    readGeometry("foldwinpos", savedFolderPos, null);
    folderWinPos = savedFolderPos;
    if (session != null) {
      session.setCheckInterval(prefs.getInt("inactivityinterval"));
    }
    preferencesItem.enable();
    aliasesItem.enable();
    UiUtil.setFixedFont(prefs.getString("fixedfont"));
    Color textColor = UiUtil.parseColor(prefs.getString("textcolor"));
    if (textColor != null) {
      UiUtil.defaultTextColor = textColor;
    }
    Color backgroundColor = UiUtil.parseColor(prefs.getString("backgroundcolor"));
    if (backgroundColor != null) {
      UiUtil.defaultBackground = backgroundColor;
    }
    applyColors();
    pack();
  }

  /**
   * Closes each queued composer and empties the queue; used when the sent-messages folder does not
   * exist or could not be created.
   */
  void discardSent() {
    status("Sent message folder NOT created. Discarding copies of sent messages.");
    while (sentQueue.size() > 0) {
      MessageComposer composer = (MessageComposer) sentQueue.firstElement();
      composer.closeWindow(false);
      sentQueue.removeElement(composer);
    }
  }

  void alert(String message) {
    WarningDialog.showWarning(this, message, null);
  }

  /**
   * Runs the next pending step of a disconnect or exit. Each step sends one command whose reply
   * calls this method again: folder list in state 42, INBOX select in state 1, part loads, then
   * CLOSE and LOGOUT. So the order is load folders, return to INBOX, autoload, store a changed
   * layout, purge, logout. With nothing left it saves the cache if asked, drops the session and
   * finishes according to exitMode.
   */
  void continueShutdown() {
    if (connected) {
      if (loadFoldersPending) {
        loadFoldersPending = false;
        listFolders(42, true);
        return;
      }
      // The return to INBOX comes before autoload, so autoload picks its messages from INBOX.
      if (returnToInbox) {
        returnToInbox = false;
        viewFolder("INBOX");
        return;
      }
      if (autoLoadPending) {
        autoLoadPending = false;
        loadSelected(2);
        return;
      }
      if (layoutChanged()) {
        storePreferences();
      }
      if (purgePending) {
        purgePending = false;
        // Purging clears logoutPending because the reply to CLOSE sends LOGOUT itself.
        logoutPending = false;
        setBusy(true);
        send("close", 9);
        return;
      }
      if (logoutPending) {
        logoutPending = false;
        send("logout", 2);
        return;
      }
    }
    if (saveOnExit) {
      // False means the cache password dialog is open; the method returns with saveOnExit still
      // set for a later call.
      if (!cacheFile(1, 5)) {
        return;
      }
      saveOnExit = false;
    }
    loadingParts = false;
    setBusy(false);
    online = false;
    headersLoaded = true;
    if (connected) {
      connected = false;
      session.close();
      session = null;
    }
    activeFolder = null;
    switch (exitMode) {
      case 0:
      case 2:
      case 5:
        shutdown();
        return;
      // Mode 3 reconnects with state 27, whose greeting leads to the resync login.
      case 3:
        exitMode = -1;
        commandState = 27;
        connect();
        return;
      default:
        exitMode = -1;
        messageList.refresh();
        repaint();
        return;
    }
  }

  /**
   * "Mail" with delimiter "/" gives "Mail/", so a record preference of "Sent" names "Mail/Sent";
   * an empty imapfolder gives "".
   */
  String folderPrefix() {
    if (prefs.getString("imapfolder").length() > 0) {
      return prefs.getString("imapfolder") + delimiter;
    }
    return "";
  }

  void requireAuthentication() {
    if (authPage == null) {
      return;
    }
    if (!applet.isLocal()) {   // loaded from the site, whose login page it is
      try {
        URL url = new URL(applet.getDocumentBase(), authPage);
        applet.getAppletContext().showDocument(url, "_blank");
      } catch (IOException e) {
        status("Cannot open the authentication page: " + e);
      }
    }
    status("Authentication required. Please (re)login via the desktop and then reconnect using the Session->Connect menu item.");
    alert("Authentication required. Please (re)login via the desktop and then reconnect using the Session->Connect menu item.");
  }

  /**
   * Counts one loaded part; the last one closes the progress dialog and, in a shutdown sequence,
   * moves it on.
   */
  synchronized void decrementPendingLoads() {
    partsRemaining--;
    if (partsRemaining == 0) {
      hideProgress();
      loadingParts = false;
      if (isShuttingDown()) {
        continueShutdown();
        return;
      }
    } else {
      stepProgress();
    }
  }

  /**
   * Asks the server for the UID of the last cached message in state 40, with the folder name as
   * tag data; handleSelectedUntagged compares the answer with the cached UID. A folder without
   * cached messages sends nothing.
   */
  void verifyFolder(MailFolder folder) {
    MailMessage last;
    if ((last = folder.getLastMessage()) != null) {
      send("FETCH " + last.number() + " UID", 40, folder.name);
    }
  }

  /**
   * While online with resynchronization unfinished, shows Connecting and runs resyncStep; if a
   * step sent a command, the rest waits for a later call. Otherwise, when the newest message of
   * the shown folder has no header yet, headers are fetched; if not, the list is refreshed. Last,
   * one queued sent message is appended if the sent-messages folder is known.
   */
  void resync() {
    if (isOnline() && resyncState != 7) {
      if (!statusLabel.getText().equals("Connecting")) {
        statusLabel.setText("Connecting");
        statusLabel.setBackground(Color.yellow);
      }
      if (resyncStep()) {
        return;
      }
    }
    // lastHeader equal to messageCount means the newest message has no header yet, so the gap
    // below it is fetched unless a shutdown is running.
    if (isConnected() && activeFolder != null && activeFolder == messageList.folder
        && (lastHeader = activeFolder.lastUnloaded()) != 0 && lastHeader == activeFolder.messageCount()) {
      if (!isShuttingDown()) {
        firstHeader = activeFolder.loadedBelow(lastHeader) + 1;
        fetchHeaders();
      }
    } else {
      quietHeaders = true;
      messageList.selectFirstUnread();
      messageList.refresh();
    }
    String record = folderPrefix() + prefs.getString("record");
    if (isOnline() && !isShuttingDown() && sentQueue.size() > 0 && folders.containsKey(record)) {
      status("Appending message to " + record + " ...");
      MessageComposer composer = (MessageComposer) sentQueue.firstElement();
      // The literal size is the log buffer length plus attachmentBytes; state 22 lets
      // appendMessageBody write the body that follows.
      send("append " + ResponseParser.quote(record) + " {" + (composer.logBuffer.length() + composer.attachmentBytes) + "}", 22);
    }
  }

  /**
   * Connects to the inbox server named in preferences. A loaded cache sets state 27, so the
   * greeting leads to the resync login; without one, resyncState 7 keeps resync from running.
   * Preferences not yet loaded are loaded first, which may call connect again through login.
   */
  void connect() {
    boolean failed = false;
    boolean serverError = false;
    if (connecting) {
      status("Already trying to connect.");
      return;
    }
    if (isConnected()) {
      status("Already connected.");
      return;
    }
    if (!prefs.isLoaded()) {
      loadPreferences();
      return;
    }
    String host = prefs.getString("imapinboxserver");
    if (host.length() != 0 && !host.equals("none")) {
      status("Connecting to " + host + "...");
      connecting = true;
      toFront();
      try {
        if (session == null) {
          session = new ImapMonitor(this);
        }
        if (!cacheReady) {
          resyncState = 7;
        } else {
          commandState = 27;
        }
        session.connect(host);
        status("Waiting for server's welcome...");
      } catch (UnknownHostException e) {
        failed = true;
        status("No connection: Unknown host");
      } catch (IOException e) {
        failed = true;
        status("No connection");
        // An IOException message starting "SE:" marks a server error: its text is shown, all state
        // is reset and an empty folder is put in the list. A message starting "AUTHFAIL:" opens
        // the authentication page instead.
        if (e.getMessage().startsWith("SE:")) {
          serverError = true;
          disconnectAndReset(false, true, e.getMessage().substring(4));
          closeReadWindows();
          if (composeWindows != null) {
            Enumeration enumeration = composeWindows.elements();
            while (enumeration.hasMoreElements()) {
              ((MessageComposer) enumeration.nextElement()).forgetRepliedMessage(-1);
            }
          }
          if (findDialog != null && findDialog.isShowing()) {
            findDialog.hide();
          }
          MailFolder empty = new MailFolder("", null, false);
          messageList.setFolder(empty);
          setTitle(applet.productName);
          messageList.refresh();
          messageList.selectFirstUnread();
        } else if (e.getMessage().startsWith("AUTHFAIL:")) {
          requireAuthentication();
        }
      } finally {
        // Runs on success too. After a failure, connecting is reset and a login is marked pending,
        // and Connect is enabled again unless it was a server error.
        saveChoice = 0;
        if (failed) {
          connecting = false;
          pendingLogin = 0;
          if (!serverError) {
            connectAllowed = true;
          }
        }
      }
      return;
    }
    status("The IMAP server name is not defined. ");
  }

  /**
   * Without a folder prefix, all mailboxes are listed. With children, the prefix plus delimiter is
   * the reference, so "Mail" with "." lists Mail.* under it; otherwise only the prefix itself is
   * listed, with a trailing "/" removed.
   */
  void listFolders(int state, boolean children) {
    String folder = prefs.getString("imapfolder");
    if (folder.length() == 0) {
      send("list \"\" \"*\"", state);
      return;
    }
    if (children) {
      if (!folder.endsWith(delimiter)) {
        folder = folder + delimiter;
      }
      send("list " + ResponseParser.quote(folder) + " \"*\"", state);
      return;
    }
    if (folder.endsWith("/")) {
      folder = folder.substring(0, folder.length() - 1);
    }
    send("list \"\" " + ResponseParser.quote(folder), state);
  }

  /**
   * Resets the find counters and found marks before sending the search in state 24; the untagged
   * SEARCH reply fills the counters and the tagged reply reports them.
   */
  void search(String command) {
    messageList.clearFound();
    searchFetchList = "";
    searchSkipped = 0;
    searchFetchCount = 0;
    searchFound = 0;
    send(command, 24);
  }

  void showBanner(String text) {
    status(text + " " + applet.productName + " " + applet.version + " (12/22/99 08:38:37)");
  }

  void showProgress(String message, int steps, boolean cancellable) {
    // Any open progress dialog is replaced by the new one.
    hideProgress();
    progress = new LoadingDialog(this, message, steps, cancellable);
  }

  boolean near(Dimension dimension, Dimension other) {
    if (Math.abs(dimension.width - other.width) < 5 && Math.abs(dimension.height - other.height) < 5) {
      return true;
    }
    return false;
  }

  /**
   * Parses "* n FETCH (UID u)". It returns false when message n is not cached, when its UID
   * differs, or when the line is malformed, which also prints a status. "* 42 FETCH (UID 1017)"
   * gives true when cached message 42 has UID 1017.
   */
  boolean checkUidResponse(String line) {
    ResponseParser parser = new ResponseParser(line);
    try {
      parser.expect("*");
      int number = parser.readNumber();
      parser.expect("FETCH");
      MailMessage message = activeFolder.message(number);
      if (message == null) {
        return false;
      }
      parser.expect("(");
      if (parser.readWord().equalsIgnoreCase("UID")) {
        int uid = parser.readNumber();
        if (message.uid != uid) {
          return false;
        }
        return true;
      }
      throw new IllegalArgumentException("unrecognized keyword in FETCH UID response");
    } catch (IllegalArgumentException e) {
      System.out.println("parseFetchUIDResponse in <" + line + ">: " + e);
      status("IMAP server sent illegal data: <" + line + ">.");
      status("If server not responding, try disconnecting and reconnecting.");
      return false;
    }
  }

  /**
   * Requests headers firstHeader to lastHeader, capped at the newest initialheaders of them. With
   * 1 to 300 and a limit of 100, firstHeader becomes 201, More Message Headers is enabled and the
   * dialog reads "Loading 100 of 300 message headers...". skipHeaders skips exactly one call, and
   * fetchFailed blocks fetching until Check Mail or a successful SELECT clears it.
   */
  void fetchHeaders() {
    if (skipHeaders) {
      skipHeaders = false;
      quietHeaders = true;
      messageList.refresh();
      repaint();
      return;
    }
    if (!fetchFailed && !isShuttingDown()) {
      int initialHeaders = prefs.getInt("initialheaders");
      int available = lastHeader - firstHeader + 1;
      int toFetch = available;
      if (available > initialHeaders) {
        firstHeader = lastHeader - initialHeaders + 1;
        moreHeadersItem.enable();
        toFetch = initialHeaders;
      }
      if (lastHeader >= firstHeader) {
        headersLoaded = false;
        send("fetch " + firstHeader + ":" + lastHeader + " (uid flags rfc822.size envelope body)", 4);
        if (!quietHeaders) {
          showProgress("Loading " + toFetch
              + (available > initialHeaders ? " of " + available : "")
              + " message headers...", toFetch, true);
        }
      }
      // quietHeaders acts for one call only: callers clear it just before to get a progress
      // dialog, and every call sets it again.
      quietHeaders = true;
      return;
    }
    quietHeaders = true;
  }

  void setSaveChoice(boolean save) {
    if (save) {
      saveChoice = 1;
    } else {
      saveChoice = 2;
    }
    endSession(pendingExit);
  }

  /**
   * Works only online: both folder tables are cleared, INBOX is created again, and the list is
   * requested with the given state (17 after login, whose reply views INBOX).
   */
  void reloadFolders(int state) {
    if (!isOnline()) {
      return;
    }
    folders.clear();
    folderTable.clear();
    new MailFolder("INBOX", this, true);
    listFolders(state, false);
  }

  /**
   * Decides how startup goes on. A readable cache file needs its password: a blank one prompts
   * again, a wrong one asks to re-enter, and a correct one loads the cache. Without a cache file,
   * commandState 11 is set so the later greeting logs in, and the user is asked for login data
   * unless askLogin is off, in which case preferences load at once.
   */
  void openCache() {
    if (cacheFile(0, 0)) {
      if ("".equals(cachePassword)) {
        if (loginDialog == null) {
          loginDialog = new CacheValidationDialog(this, 3);
          loginDialog.setPrompt("Enter cache password.");
        } else {
          loginDialog.setPrompt("Cache password cannot be blank.");
        }
        loginDialog.showDialog();
        return;
      }
      if (!cacheFile(3, 0)) {
        loginDialog.setPrompt("Re-enter cache password.");
        loginDialog.showDialog();
        return;
      }
      repaint();
      return;
    }
    commandState = 11;
    if (askLogin) {
      if (loginDialog == null) {
        loginDialog = new CacheValidationDialog(this, 1);
      } else {
        loginDialog.setPrompt("Re-enter authentication information.");
      }
      loginDialog.showDialog();
      return;
    }
    loadPreferences();
  }

  /**
   * Handles untagged replies not tied to the selected folder. LIST creates folders, SEARCH
   * collects results and BYE during login ends the attempt. The greeting OK starts the login,
   * CAPABILITY notes IMAP4rev1, and other OK lines carry response codes.
   */
  synchronized void handleUntagged(String keyword, String line) {
    if (keyword.equalsIgnoreCase("LIST")) {
      boolean noSelect = false;
      try {
        ResponseParser parser = new ResponseParser(line);
        parser.expect("*");
        parser.expect("LIST");
        parser.expect("(");
        for (String attribute = parser.readWord(); !attribute.equals(")"); attribute = parser.readWord()) {
          if (attribute.equalsIgnoreCase("NoSelect")) {
            noSelect = true;
          }
        }
        // A delimiter from the server replaces the default "/"; a trailing "/" on the imapfolder
        // preference is then dropped, since folderPrefix appends the delimiter itself.
        String serverDelimiter = parser.readNil();
        if (serverDelimiter != null) {
          delimiter = serverDelimiter;
          String folderPref = prefs.getString("imapfolder");
          if (folderPref.endsWith("/")) {
            String trimmed = folderPref.substring(0, folderPref.length() - 1);
            prefs.put("imapfolder", trimmed);
          }
        }
        String mailbox = parser.readString();
        if (mailbox.length() > 0 && !mailbox.toUpperCase().equals("INBOX")) {
          // A NoSelect mailbox gets the delimiter appended so its name marks a container; INBOX
          // and empty names are skipped because reloadFolders creates INBOX.
          if (noSelect && !mailbox.endsWith(delimiter)) {
            new MailFolder(mailbox + delimiter, this, true);
            return;
          }
          new MailFolder(mailbox, this, true);
          return;
        }
        return;
      } catch (IllegalArgumentException e) {
        status("Invalid response from IMAP server LIST command: " + e);
        return;
      }
    }
    if (keyword.equalsIgnoreCase("SEARCH") && commandState == 24) {
      if (!resolveActiveFolder()) {
        return;
      }
      // Skips "*" and "SEARCH". Each number counts as found: cached messages are marked modified,
      // unloaded ones are listed for fetching up to initialheaders, and the rest are counted as
      // skipped. With a limit of 2 and results 5 (cached), 8, 9 and 12, the list is "8,9" and one
      // is skipped.
      StringTokenizer tokenizer = new StringTokenizer(line);
      try {
        tokenizer.nextToken();
        tokenizer.nextToken();
        searchSkipped = 0;
        while (tokenizer.hasMoreTokens()) {
          String token = tokenizer.nextToken();
          int number = Integer.parseInt(token);
          searchFound++;
          MailMessage message = null;
          if (activeFolder != null) {
            message = activeFolder.message(number);
          }
          if (message != null) {
            message.modified = true;
            continue;
          }
          if (searchFetchCount < prefs.getInt("initialheaders")) {
            if (searchFetchCount > 0) {
              String list = searchFetchList;
              searchFetchList = list + ",";
            }
            String list = searchFetchList;
            searchFetchList = list + token;
            searchFetchCount++;
            continue;
          }
          searchSkipped++;
        }
        return;
      } catch (NoSuchElementException e) {
        return;
      } catch (NumberFormatException e) {
        return;
      }
    }
    if (keyword.equalsIgnoreCase("BYE")) {
      // BYE during login (state 0) ends the attempt through continueShutdown.
      if (commandState == 0) {
        loginDialog.hideDialog();
        continueShutdown();
      }
      status(line);
      return;
    }
    // The server greeting: states 7 and 11 log in normally, while 27 logs in with state 28, which
    // starts resynchronization and leaves connecting set until resync ends.
    if (keyword.equalsIgnoreCase("OK") && (commandState == 7 || commandState == 11 || commandState == 27)) {
      if (commandState == 7 || commandState == 11) {
        connected = true;
        connecting = false;
        login(0);
        return;
      }
      if (commandState == 27) {
        connected = true;
        login(28);
        return;
      }
    } else if (keyword.equalsIgnoreCase("CAPABILITY")) {
      if (line.toUpperCase().indexOf("IMAP4REV1") != -1) {
        hasImap4Rev1 = true;
        return;
      }
    } else if (keyword.equalsIgnoreCase("OK")) {
      String response = line;
      try {
        // Drops the "* OK " prefix; end is the index of the closing bracket, char 93. A line too
        // short for this throws and is ignored.
        String text = response.substring(5);
        int end;
        if (text.charAt(0) == '[' && (end = text.indexOf(93)) != -1) {
          String code = text.substring(1, end).toLowerCase();
          if (code.startsWith("uidvalidity")) {
            if (!resolveActiveFolder()) {
              return;
            }
            try {
              // "[UIDVALIDITY " is 13 characters, so "[UIDVALIDITY 12345] ok" gives 12345. The
              // first value is stored. A different later value drops the folder's cached messages,
              // and in a shutdown sequence it also cancels autoload and purge.
              int validity = Integer.parseInt(text.substring(13, end));
              if (activeFolder.uidValidity == -1) {
                activeFolder.uidValidity = validity;
              } else if (validity != activeFolder.uidValidity) {
                String folderName = activeFolder.name;
                activeFolder.clearMessages();
                activeFolder.uidValidity = -1;
                if (isShuttingDown()) {
                  alert("UIDVALIDITY mismatch, cached contents of folder " + folderName
                      + " discarded, disconnecting.");
                  autoLoadPending = false;
                  purgePending = false;
                  hideProgress();
                  continueShutdown();
                } else {
                  alert("UIDVALIDITY mismatch, cached contents of folder " + folderName
                      + " discarded and reloaded.");
                }
              }
            } catch (NumberFormatException e) {
            }
            text = "";
          } else if (!code.startsWith("uidnext") && !code.startsWith("unseen") && !code.startsWith("permanentflags")) {
            if (code.startsWith("alert")) {
              alert("Server ALERT: " + text.substring(end + 1));
            } else {
              text = text.substring(end + 1);
            }
          } else {
            text = "";
          }
          if (code.startsWith("read-only")) {
            readOnly = true;
          } else if (code.startsWith("read-write")) {
            readOnly = false;
          }
        }
        if (text.length() <= 0) {
          return;
        }
        status("IMAP[" + text + "]");
        return;
      } catch (StringIndexOutOfBoundsException e) {
        return;
      }
    }
  }

  /**
   * Queues command with the session under state and returns its tag. While disconnected, only
   * commands starting "login" are queued and anything else returns null. On a failure the tag
   * stays "", after a retry hint, a disconnect, or a console line when no session exists.
   */
  String send(String command, int state) {
    String tag = "";
    if (!isConnected() && !command.startsWith("login")) {
      return null;
    }
    try {
      tag = session.enqueueCommand(command, state);
    } catch (InterruptedIOException e) {
      status(e.getMessage() + ". Please try again.");
    } catch (IOException e) {
      disconnectAndReset(false, false, "Error sending to server: " + e.getMessage());
    } catch (NullPointerException e) {
      System.out.println("No imapServer thread:" + command);
    }
    return tag;
  }

  void closeAliases() {
    if (aliasDialog != null) {
      aliasDialog.hide();
      aliasDialog.dispose();
      aliasDialog = null;
    }
  }

  void stepProgress() {
    if (progress != null) {
      progress.incrementProgress();
    }
  }

  boolean isAlias(String name) {
    if (aliases != null) {
      return aliases.contains(name);
    }
    return false;
  }

  boolean isOnline() {
    return online;
  }

  /**
   * Resets every pending step and the exit mode; endSession stores the exit mode again after
   * calling this.
   */
  void clearShutdown() {
    exitMode = -1;
    saveOnExit = false;
    logoutPending = false;
    purgePending = false;
    loadFoldersPending = false;
    autoLoadPending = false;
    returnToInbox = false;
  }

  /**
   * Reloads the alias book on each call and returns its size, or -1 when there is none.
   */
  int aliasCount() {
    if (aliases != null) {
      aliases.reload();
      return aliases.size();
    }
    return -1;
  }

  /**
   * Column widths are refitted on each layout while online.
   */
  public void validate() {
    if (isOnline()) {
      messageList.fitColumns(false);
    }
    super.validate();
  }

  // an input method's window listener turns the old event model off for this frame; the close box must still reach handleEvent
  protected void processWindowEvent(java.awt.event.WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == java.awt.event.WindowEvent.WINDOW_CLOSING) {
      postEvent(new Event(this, Event.WINDOW_DESTROY, null));
    }
  }

  // no input method: on focus it adds listeners, which lock this frame, which the IMAP thread holds while it writes here
  public java.awt.im.InputContext getInputContext() {
    return null;
  }

  /**
   * Handles the tagged completion of the current command, and only a line starting with currentTag
   * counts. The branch depends on commandState, and the data stored for the tag is used as a
   * folder where it is one. After handling, the frame repaints and the tag's data is removed.
   */
  synchronized void handleTagged(String line, String result) {
    if (line.startsWith(currentTag)) {
      boolean ok = result.equalsIgnoreCase("OK");
      boolean bad = result.equalsIgnoreCase("BAD");
      Object data = tagData.get(currentTag);
      MailFolder folder = null;
      if (data instanceof MailFolder) {
        folder = (MailFolder) data;
      }
      switch (commandState) {
        case 0:
          // A failed login goes back to the pre-greeting state 7 and closes the session; the
          // preferences dialog opens with a login pending, so closing it tries again.
          if (!ok) {
            commandState = 7;
            if (bad) {
              status("Login incorrect: <" + line + ">");
            } else {
              status("Login incorrect ");
            }
            pendingLogin = 0;
            connected = false;
            session.close();
            session = null;
            showPreferences();
            break;
          }
          showConnected();
          cacheReady = true;
          online = true;
          if (prefsDirty) {
            storePreferences();
          }
          quietHeaders = false;
          // A successful login reloads folders with state 17, whose reply views INBOX.
          reloadFolders(17);
          break;
        // The resync's final SELECT announces completion and then falls through to the normal
        // SELECT handling.
        case 43:
          status("Resynchronization with IMAP server completed.");
          connecting = false;
          showConnected();
        case 1:
          {
            resolveActiveFolder();
            if (!ok) {
              status("SELECT on mailbox failed.");
              if (activeFolder != null) {
                activeFolder.discard();
                activeFolder = null;
              }
            } else {
              fetchFailed = false;
              if (isShuttingDown()) {
                continueShutdown();
              } else {
                // After a good SELECT, the UID of the last cached message is checked; an empty
                // shown folder counts as having its headers loaded.
                verifyFolder(activeFolder);
                if (messageList.folder == activeFolder && messageList.messageCount() == 0) {
                  status(messageList.folderName() + " is empty ");
                  headersLoaded = true;
                }
              }
            }
            break;
          }
        case 2:
          continueShutdown();
          break;
        case 3:
          if (!ok) {
            status("Marking message as answered FAILED");
          }
          break;
        case 4:
          hideProgress();
          if (!ok) {
            status("Unable to fetch headers from mailbox.");
            fetchFailed = true;
            headersLoaded = true;
            break;
          }
          messageList.refresh();
          // Headers fetched for a search replace the selection with the found group.
          if (searchFetch) {
            searchFetch = false;
            messageList.clearSelection(true);
            messageList.selectMessages(messageList.messagesWith(5));
          } else if (activeFolder != null && activeFolder == messageList.folder) {
            status("Folder " + messageList.folderName() + " contains " + messageList.messageCount()
                + " messages.");
            messageList.selectFirstUnread();
          }
          headersLoaded = true;
          break;
        case 5:
          {
            messageList.refresh();
            // The tag data is the read window that asked; its body is refreshed only while it is
            // still open.
            MessageWindow reader = (MessageWindow) data;
            if (readWindows.contains(reader)) {
              reader.refreshBody();
            }
            break;
          }
        case 6:
          if (!ok) {
            status("Unable to fetch complete header.");
          }
          break;
        case 8:
          if (!ok) {
            status("Delete FAILED");
          }
          break;
        case 9:
          {
            // The reply to the shutdown purge's CLOSE sends LOGOUT, and the list is told with
            // expunged("ALL").
            send("logout", 2);
            messageList.expunged("ALL");
            messageList.refresh();
            break;
          }
        case 10:
          if (!ok) {
            status("Undelete FAILED");
          }
          break;
        case 12:
          if (messageList.folder.messageCount() > 0
              && messageList.folder.messageCount() == messageList.folder.lastUnloaded()) {
            status("Fetching new messages...");
          }
          break;
        case 13:
          {
            if (!ok) {
              status("Purge FAILED!");
              break;
            }
            // A good EXPUNGE is followed by CHECK in state 41, whose reply ends the busy state.
            send("CHECK", 41);
            break;
          }
        // These states need the tag data to be the folder; folder is null otherwise.
        case 14:
          folder.deleteDone(ok, line);
          break;
        case 15:
          folder.createDone(ok, line);
          if (!ok) {
            folder.discard();
          }
          break;
        case 16:
          folder.renameDone(ok, line);
          break;
        case 17:
          // Falls through into state 25 so an open folder dialog is refreshed as well.
          viewFolder("INBOX");
        case 25:
          if (folderDialog != null) {
            folderDialog.refresh();
            if (!ok) {
              status("Directory could not be listed.");
            }
          }
          break;
        case 18:
          if (!ok) {
            status("Move FAILED.");
            break;
          }
          status("Message(s) moved.");
          break;
        case 19:
          if (!ok) {
            status("Copy FAILED.");
            break;
          }
          status("Message(s) copied.");
          break;
        case 21:
          // When the newest message has no header yet, the header fetch reports the new mail;
          // otherwise Check Mail reports no new mail.
          if (messageList.folder.messageCount() != 0
              && messageList.folder.lastUnloaded() >= messageList.folder.messageCount()) {
            break;
          }
          quietHeaders = true;
          status("No new mail.");
          break;
        case 22:
          {
            // A tagged reply still in state 22 means appendMessageBody never switched to 23, so no
            // body was written; it is reported as a failure and the composer is dequeued.
            String record = folderPrefix() + prefs.getString("record");
            status("Message logging failed to " + record);
            MessageComposer composer = (MessageComposer) sentQueue.firstElement();
            composer.closeWindow(false);
            sentQueue.removeElement(composer);
            break;
          }
        case 23:
          {
            String record = folderPrefix() + prefs.getString("record");
            if (ok) {
              status("Message logged in " + record);
            } else {
              status("Message logging failed to " + record);
            }
            MessageComposer composer = (MessageComposer) sentQueue.firstElement();
            composer.closeWindow(false);
            sentQueue.removeElement(composer);
            break;
          }
        case 24:
          // Reports how many messages were found. Unloaded headers, up to the limit, are fetched
          // with state 4 and searchFetch set, so the fetch reply selects the found group. A NO
          // result means nothing matched.
          if (ok) {
            if (searchFound > 0 && findDialog != null) {
              findDialog.enableFindNext();
            }
            if (searchFetchCount + searchSkipped == 0) {
              status("Found " + searchFound + " messages.");
            } else if (searchSkipped == 0) {
              status("Found " + searchFound + " messages, fetching " + searchFetchCount
                  + " headers not yet loaded...");
            } else {
              status("Found " + searchFound + " messages, fetching " + searchFetchCount
                  + " of " + (searchFetchCount + searchSkipped) + " headers not yet loaded...");
              status("Click Find again to fetch more headers.");
            }
            if (searchFetchCount > 0) {
              send("fetch " + searchFetchList + " (uid flags rfc822.size envelope body)", 4);
              searchFetch = true;
              showProgress("Loading " + searchFetchCount + " message headers...", searchFetchCount, true);
              break;
            }
            messageList.refresh();
            messageList.selectMessages(messageList.messagesWith(5));
            break;
          }
          if (result.equalsIgnoreCase("NO")) {
            status("0 messages found.");
            break;
          }
          status("Find failed.");
          break;
        case 26:
          {
            // The LIST reply did not add the sent-messages folder, so the user is offered to
            // create it; any folder dialog already open is disposed to make room.
            String record = folderPrefix() + prefs.getString("record");
            if (!folders.containsKey(record)) {
              if (folderDialog != null) {
                folderDialog.dispose();
                folderDialog = null;
              }
              folderDialog = new FolderDialog(this, "Create Sent Messages",
                  "Sent messages folder " + record + " does not exist. Create?", null, null);
            }
            break;
          }
        case 28:
          // A failed resync login is handled like a failed first login but keeps the resync
          // states, so the retry resynchronizes.
          if (!ok) {
            commandState = 27;
            status("Login incorrect ");
            resyncState = 0;
            pendingLogin = 28;
            connected = false;
            session.close();
            session = null;
            showPreferences();
            break;
          }
          cacheReady = true;
          online = true;
          headersLoaded = true;
          quietHeaders = false;
          if (prefsDirty) {
            storePreferences();
          }
          status("Starting resynchronization with IMAP server...");
          // resyncStep starts from step 0, creating missing folders first.
          resyncState = 0;
          break;
        case 30:
          if (!ok) {
            status("Marking message as seen FAILED");
          }
          break;
        case 31:
          decrementPendingLoads();
          break;
        case 32:
          folder.createDone(ok, line);
          if (!ok) {
            discardSent();
          }
          break;
        case 33:
          folder.createDone(ok, line);
          if (!ok) {
            folder.discard();
            alert(line.substring(currentTag.length() + 1));
          }
          break;
        case 34:
          {
            resolveActiveFolder();
            if (!ok) {
              // A failed resync SELECT skips the flag replay for that folder and goes on with the
              // next.
              alert("During resynchronization, SELECT on mailbox " + tagData.get(currentTag) + " failed.");
              resyncState = 1;
              if (activeFolder != null) {
                activeFolder.discard();
                activeFolder = null;
              }
              break;
            }
            verifyFolder(activeFolder);
            break;
          }
        case 35:
          if (!ok) {
            status("During resync, EXAMINE failed, continuing.");
            activeFolder = null;
          }
          break;
        case 36:
          // After CLOSE no folder is selected.
          activeFolder = null;
          if (!ok) {
            status("During resync, CLOSE failed, continuing.");
          }
          break;
        case 38:
          if (!ok) {
            status("Store FAILED.");
          }
          break;
        case 40:
          {
            String folderName = (String) data;
            if (!ok) {
              alert("UID fetch on last message in mailbox " + folderName + " failed.");
              if (activeFolder != null) {
                activeFolder.discard();
                activeFolder = null;
              }
            }
            break;
          }
        case 41:
          if (ok) {
            status("Messages purged from server.");
          } else {
            alert("Cannot save changes to server. Disconnect, then reconnect.");
          }
          setBusy(false);
          messageList.refresh();
          break;
        case 42:
          if (ok) {
            foldersLoaded = true;
            if (isShuttingDown()) {
              continueShutdown();
            }
          }
          break;
        case 44:
        case 45:
          // A BAD reply to CAPABILITY is taken to mean an IMAP2 server: the session closes, and
          // the matching login kind (44 first login, 45 resync) is set up to retry after the
          // preferences dialog.
          if (bad) {
            status("Cannot log into an IMAP2 server. Please change IMAP server preferences.");
            if (commandState == 44) {
              commandState = 7;
              pendingLogin = 0;
            } else {
              commandState = 27;
              resyncState = 0;
              pendingLogin = 28;
            }
            connected = false;
            connecting = false;
            session.close();
            session = null;
            showPreferences();
            alert(applet.productName + " will not work with an IMAP2 server. "
                + applet.productName + "requires an IMAP4 or better server.", prefsDialog);
          }
          break;
        default:
          break;
      }
      repaint();
      tagData.remove(currentTag);
    }
    // Runs for every tagged line, matched or not.
    System.gc();
  }

  /**
   * Passes number to forgetRepliedMessage of every composer; viewFolder and connect pass -1.
   */
  void notifyComposeWindows(int number) {
    Enumeration enumeration = composeWindows.elements();
    while (enumeration.hasMoreElements()) {
      ((MessageComposer) enumeration.nextElement()).forgetRepliedMessage(number);
    }
  }

  void hideProgress() {
    if (progress != null) {
      java.awt.EventQueue.invokeLater(progress::dispose); // the IMAP thread holds this frame's lock, which the event thread may wait for
      progress = null;
    }
  }

  /**
   * Parses "* n FETCH (items)" into message n of activeFolder, creating the message if it is not
   * cached. Each item goes to the matching MailMessage parser. A BODY[section] item is a full
   * header for section 0 or HEADER and a body part otherwise, with the text between "BODY[" and
   * the last character as section, so "BODY[1.2]" gives "1.2". An unknown item ends parsing with a
   * status message.
   */
  void parseFetch(String line) {
    ResponseParser parser = new ResponseParser(line);
    try {
      parser.expect("*");
      int number = parser.readNumber();
      parser.expect("FETCH");
      MailMessage message = activeFolder.message(number);
      if (message == null) {
        message = new MailMessage(this, activeFolder, number, null);
        activeFolder.putMessage(message);
      }
      // Messages fetched for a search are marked as found.
      if (searchFetch) {
        message.modified = true;
      }
      parser.expect("(");
      for (String item = parser.readWord(); !item.equals(")"); item = parser.readWord()) {
        if (item.equalsIgnoreCase("RFC822.SIZE")) {
          message.parseSize(parser);
        } else if (item.equalsIgnoreCase("ENVELOPE")) {
          message.parseEnvelope(parser);
        } else if (item.equalsIgnoreCase("UID")) {
          message.parseUid(parser);
        } else if (item.equalsIgnoreCase("FLAGS")) {
          message.parseFlags(parser);
        } else if (item.equalsIgnoreCase("BODY")) {
          // Outside part loading, each BODY item belongs to one header fetched by fetchHeaders, so
          // it advances the header progress dialog.
          if (!loadingParts) {
            stepProgress();
          }
          message.parseBodyStructure(parser, "", 0);
        } else if (item.regionMatches(true, 0, "BODY[", 0, 5) && (item.indexOf(".0]") != -1
            || item.indexOf("[0]") != -1 || item.indexOf(".HEADER]") != -1 || item.indexOf("[HEADER]") != -1
            || item.indexOf(".header]") != -1 || item.indexOf("[header]") != -1)) {
          message.setFullHeader(item.substring(5, item.length() - 1), parser);
        } else {
          if (!item.regionMatches(true, 0, "BODY[", 0, 5)) {
            throw new IllegalArgumentException("unrecognized keyword in FETCH response: " + item);
          }
          message.setBody(item.substring(5, item.length() - 1), parser);
        }
      }
      return;
    } catch (IllegalArgumentException e) {
      System.out.println("parseFetchResponse in <" + line + ">: " + e);
      status("IMAP server sent illegal data: <" + line + ">.");
      status("If server not responding, try disconnecting and reconnecting.");
      return;
    }
  }

  /**
   * Applies the current colors to the status area and the list, refreshes fonts of open read
   * windows, and reapplies the theme of compose windows.
   */
  void applyColors() {
    statusArea.setForeground(UiUtil.defaultTextColor);
    statusArea.setBackground(UiUtil.defaultBackground);
    messageList.setupColumns();
    if (readWindows != null) {
      for (int i = readWindows.size() - 1; i >= 0; i--) {
        ((MessageWindow) readWindows.elementAt(i)).applyFonts();
      }
    }
    if (composeWindows != null) {
      for (int i = composeWindows.size() - 1; i >= 0; i--) {
        MessageComposer composer = (MessageComposer) composeWindows.elementAt(i);
        composer.applyTheme(composer);
      }
      return;
    }
  }

  // Runs resynchronization steps until one of them sends a command to the server.
  synchronized boolean resyncStep() {
    // Steps: 0 creates folders missing on the server; 1 walks folderTable and selects folders with
    // offline changes; 2 replays their copies and flags; 4 and 5 EXAMINE and CLOSE the active
    // folder; 3 renames and deletes folders; 6 reselects the shown folder and sends the outbox; 7
    // is done. When a step sends nothing the method recurses into the next one, and 7 returns
    // false.
    boolean sent = false;
    switch (resyncState) {
      case 0:
        {
          Enumeration enumeration = folders.elements();
          while (enumeration.hasMoreElements()) {
            MailFolder folder = (MailFolder) enumeration.nextElement();
            if (!folder.existsOnServer()) {
              sent = true;
              folder.create(33);
              status("Creating folder " + folder.name);
            }
          }
          resyncFolders = folderTable.elements();
          resyncState = 1;
          break;
        }
      case 1:
        // A selectable folder missing on the server stops resynchronization here; NoSelect folders
        // are passed over.
        if (resyncFolders.hasMoreElements()) {
          MailFolder folder = (MailFolder) resyncFolders.nextElement();
          if (!folder.isNoSelect()) {
            if (!folder.existsOnServer()) {
              connecting = false;
              resyncState = 7;
              return sent;
            }
            // Only folders with pending changes are selected, in state 34; the next resyncStep
            // call runs step 2 for them.
            if (hasPendingChanges(folder)) {
              sent = true;
              selectFolder(folder, 34);
              resyncState = 2;
            }
          }
          break;
        }
        // the local clones of offline copies are replayed now; the server's copies are fetched when viewed
        for (Enumeration copies = folderTable.elements(); copies.hasMoreElements(); ) {
          ((MailFolder) copies.nextElement()).removeClones();
        }
        // Offline renames or deletions need the EXAMINE and CLOSE steps (4 and 5) before step 3
        // renames and deletes.
        if (foldersChanged()) {
          resyncState = 4;
          break;
        }
        resyncState = 6;
        break;
      case 2:
        {
          StringBuffer deleted = new StringBuffer();
          StringBuffer seen = new StringBuffer();
          StringBuffer answered = new StringBuffer();
          for (int i = 1; activeFolder != null && i <= activeFolder.messageCount(); i++) {
            MailMessage message = activeFolder.message(i);
            if (message != null && !message.cloned) {
              // Each offline copy becomes a COPY to the target's server name. It is preceded by a
              // FLAGS.SILENT STORE when the local copy's flags differ, so the server copy carries
              // them. Targets that are no longer visible are skipped.
              for (int j = 0; j < message.copiedFolders.size(); j++) {
                MailFolder target = (MailFolder) folderTable.get(message.copiedFolders.elementAt(j));
                if (target != null && folders.containsKey(target.getName())) {
                  String targetName = target.serverName();
                  MailMessage copy = target.message((Integer) message.copiedIds.elementAt(j));
                  sent = true;
                  if (!message.sameFlags(copy)) {
                    message.copyFlags(copy);
                    send("STORE " + message.number() + " FLAGS.SILENT (" + copy.flagString() + ")", 38);
                  }
                  send("COPY " + message.number() + " " + ResponseParser.quote(targetName), 19);
                }
              }
              message.copiedFolders.removeAllElements();
              message.copiedIds.removeAllElements();
              if (message.flagsChanged()) {
                String flags = message.flagString();
                int number = message.number();
                if (flags.indexOf("SEEN") != -1) {
                  seen.append("," + number);
                }
                if (flags.indexOf("DELETED") != -1) {
                  deleted.append("," + number);
                }
                if (flags.indexOf("ANSWERED") != -1) {
                  answered.append("," + number);
                }
              }
              message.copyFlags(message);
            }
          }
          // Flag changes are batched per flag: messages 3 and 5 seen and message 5 deleted send
          // STORE 3,5 +FLAGS.SILENT (\SEEN) and STORE 5 +FLAGS.SILENT (\DELETED).
          if (seen.length() > 0) {
            sent = true;
            send("STORE " + seen.toString().substring(1) + " +FLAGS.SILENT (\\SEEN)", 38);
          }
          if (deleted.length() > 0) {
            sent = true;
            send("STORE " + deleted.toString().substring(1) + " +FLAGS.SILENT (\\DELETED)", 38);
          }
          if (answered.length() > 0) {
            sent = true;
            send("STORE " + answered.toString().substring(1) + " +FLAGS.SILENT (\\ANSWERED)", 38);
          }
          resyncState = 1;
          break;
        }
      case 3:
        {
          Enumeration enumeration = folderTable.elements();
          while (enumeration.hasMoreElements()) {
            MailFolder folder = (MailFolder) enumeration.nextElement();
            String name = folder.getName();
            if (folders.containsKey(name)) {
              if (name.compareTo(folder.serverName()) != 0) {
                sent = true;
                folder.rename(name, 16);
              }
              continue;
            }
            if (folder.existsOnServer()) {
              sent = true;
              folder.delete(14);
            }
          }
          resyncState = 6;
          break;
        }
      case 4:
        // EXAMINE opens the active folder read-only, so under IMAP the CLOSE of step 5 deselects
        // it without expunging, before folders are renamed or deleted.
        if (activeFolder != null) {
          sent = true;
          send("EXAMINE " + ResponseParser.quote(activeFolder.getName()), 35);
        }
        resyncState = 5;
        break;
      case 5:
        if (activeFolder != null) {
          sent = true;
          send("CLOSE", 36);
        }
        resyncState = 3;
        break;
      case 6:
        // If the shown folder is not the active one, it is reselected with state 43, whose reply
        // announces completion; otherwise completion is announced here.
        if (messageList != null && messageList.folderName().length() > 0
            && (activeFolder == null || messageList.folder != activeFolder)) {
          sent = true;
          selectFolder(messageList.folder, 43);
        } else {
          status("Resynchronization with IMAP server completed.");
          connecting = false;
          showConnected();
        }
        resyncState = 7;
        // Queued outgoing messages go to the outbox worker, except on demo builds, which show the
        // outbox instead.
        if (outbox.messages.size() > 0) {
          if (demoVersion) {
            status("Sending mail is disabled in this version of " + applet.productName + ".");
            outbox.show();
            break;
          }
          status("Sending " + outbox.messages.size() + " queued outgoing message(s).");
          outbox.wakeWorker();
          break;
        }
        status("No queued outgoing messages.");
        break;
      case 7:
        return sent;
      default:
        break;
    }
    if (sent) {
      return true;
    }
    // Recursion depth grows by one for each step or folder that sends nothing.
    return resyncStep();
  }
}
