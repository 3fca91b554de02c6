import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A mail folder: keeps its messages by message number and sends the
 * create, delete and rename commands for itself.
 */
class MailFolder implements StreamSerializable 
{	private CacheVector messages = new CacheVector();
    private boolean unsubscribed = false;
    int cacheIndex = -1;
    private int messageCount;
    boolean deleted = false;
    String name;
    MailFrame client;
    boolean special = false;
    private String displayName = "";

    /**
     * Handles the server's reply to a rename; on failure the old name is
     * restored.
     */
    void onRenameResult(final boolean success, final String reply)
    {	if (success) 
        {	client.appendStatus("Folder " + displayName + " renamed to " +
                name + ".");
            client.subscribedFolders.remove(displayName);
            displayName = name;
            client.subscribedFolders.put(displayName, this);
        } 
        else 
        {	client.foldersByName.remove(name);
            name = displayName;
            client.foldersByName.put(name, this);
            client.appendStatus(reply.substring(4 + reply.indexOf(' ')));
        }
    }

    int getMessageCount() 
    { return messageCount; }

    int findPreviousMessage(int startIndex) 
    {	try 
        {	for (int i = startIndex - 1; i > 0; --i) 
            {	if (messages.elementAt(i) != null)
                return i;
            }
            return 0;
        } 
        catch (ArrayIndexOutOfBoundsException aiofbe) 
        {	return 0;
        }
    }

    MailFolder(String name, MailFrame client, boolean subscribed) 
    {	this.name = name;
        this.client = client;
        displayName = name;
        unsubscribed = !subscribed;
        if (client == null)
            return;
        special = name.endsWith(client.folderSeparator);
        if (client.foldersByName.containsKey(name)
                || client.subscribedFolders.containsKey(name))
            return;
        client.foldersByName.put(name, this);
        if (subscribed)
            client.subscribedFolders.put(name, this);
    }

    String getName() 
    {	return name;
    }

    void clearMessages() 
    {	messages.removeAllElements();
        messages.setSize(messageCount + 1);
    }

    void putMessage(MailMessage msg) 
    {	int msgIndex = msg.getMsgNumber();
        if (msgIndex <= 0)
            return;
        if (msgIndex > messageCount)
            setMessageCount(msgIndex);
        messages.setElementAt(msg, msgIndex);
    }

    MailFolder() 
    {}

    boolean isSpecial() 
    {	return special;
    }

    /**
     * Handles the server's reply to a create.
     */
    void onCreateResult(final boolean success, final String reply) 
    {	if (success) 
        {	client.subscribedFolders.put(displayName, this);
            markSubscribed();
            client.appendStatus("Folder " + displayName + " created.");
        } 
        else
            client.appendStatus(reply.substring(4 + reply.indexOf(' ')));
    }

    void sendCreate(int flags) 
    {	String seq = client.sendCommand("create " +
                ResponseParser.quote(displayName), flags);
        if (seq != null)
            client.pendingCallbacks.put(seq, this);
        if (client.isConnected() == false)
            client.appendStatus("Folder " + displayName + " created.");
    }

    /**
     * Returns the message with the given number, or null if out of range.
     */
    MailMessage getMessage(int i) 
    {	try 
        {	return (MailMessage) messages.elementAt(i);
        } catch (ArrayIndexOutOfBoundsException aiofbe) 
        {	return null;
        }
    }

    /**
     * Handles the server's reply to a delete; on failure the folder is
     * registered again.
     */
    void onDeleteResult(final boolean success, final String reply)
    {	if (success)
     {  
       client.subscribedFolders.remove(displayName);
       client.appendStatus("Folder " + displayName + " deleted.");
      }
     else 
      { 
       client.foldersByName.put(name, this);
       deleted = false;
       client.appendStatus(reply.substring(4 + reply.indexOf(' ')));
      }
    }

    void markSubscribed()
    { unsubscribed = false;
    } 

    MailFrame getClient()
    { return client;
    }

    MailMessage getLastMessage() 
    {	for (int i = messageCount; i > 0; --i) 
        {	MailMessage msg = (MailMessage) messages.elementAt(i);
            if (msg != null)
                return msg;
        }
        return null;
    }

    String getDisplayName() 
    {	return displayName;
    }

    boolean isSubscribed() 
    {	if (unsubscribed)
        return false;
        return true;
    }

    public void writeTo(DataOutputStream os)
            throws IOException 
    {	os.writeUTF(name);
        os.writeUTF(displayName);
        os.writeBoolean(unsubscribed);
        os.writeBoolean(deleted);
        os.writeInt(messageCount);
        os.writeInt(cacheIndex);
        messages.writeTo(os);
    }

    /**
     * Removes the folder from the client's hash tables, compose windows,
     * outbox and message grid.
     */
    void removeEverywhere() 
    {	clearMessages();
        client.foldersByName.remove(name);
        client.subscribedFolders.remove(displayName);
        Enumeration enumObj = client.composeWindows.elements();
        while (enumObj.hasMoreElements()) 
            ((MessageComposer) enumObj.nextElement()).removeAttachmentsFor(this);
        enumObj = client.outbox.entries.elements();
        while (enumObj.hasMoreElements())
            ((MessageComposer) enumObj.nextElement()).removeAttachmentsFor(this);
        if (client.messageGrid.selectedFolder == this) 
        {	client.setTitle(client.mail.appName);
            client.messageGrid.setFolder(null);
        }
    }

    int findEmptySlot() 
    {	try {
        for (int i = messageCount; i > 0; --i) 
        {	if (messages.elementAt(i) == null)
            return i;
        }
        return 0;
    } 
    catch (ArrayIndexOutOfBoundsException aiofbe)
        { return 0;
        }
    }

    void clearDirtyFlags() 
    {	Enumeration enumObj = messages.elements();
        while (enumObj.hasMoreElements()) 
        {	MailMessage msg = (MailMessage) enumObj.nextElement();
            if (msg != null) msg.modified = false;
        }	
    }

    void setMessageCount(int i) 
    { 
        messageCount = i;
        if (i >= messages.size()) messages.setSize(i + 1);
    }

    public void readFrom(DataInputStream input, Object auxInfo)
            throws IOException 
    {	name = input.readUTF();
        displayName = input.readUTF();
        unsubscribed = input.readBoolean();
        deleted = input.readBoolean();
        messageCount = input.readInt();
        cacheIndex = input.readInt();
        client = (MailFrame) auxInfo;
        special = (client == null ? false : name.endsWith(client.folderSeparator));
        messages = new CacheVector(input, this);
    }

    void sendDelete(int flags)
    {  
    client.foldersByName.remove(name);
     deleted = true;
     String seq = client.sendCommand("DELETE " + 
      ResponseParser.quote(displayName), flags);
     if (seq!= null)
      client.pendingCallbacks.put(seq, this);
     if (!client.isConnected())
      client.appendStatus ("Folder " + displayName + " deleted.");
    }

    void sendRename(String newName, int flags)
    {  client.foldersByName.remove(name);
     name = newName;
     client.foldersByName.put(name,this);
     String seq = client.sendCommand("RENAME " + 
      ResponseParser.quote(displayName)  + " " +
      ResponseParser.quote(name), flags);
     if (seq != null)
      client.pendingCallbacks.put(seq, this);
     if (!client.isConnected())
      client.appendStatus ("Folder " + displayName + " renamed to " + name +".");
    }

    /**
     * Removes the message at the given index and renumbers the messages
     * after it.
     */
    void removeMessage(int index)
    {   messages.removeElementAt(index);
        --messageCount;
        for (int i = index; i < messages.size(); ++i) 
        {	MailMessage msg = (MailMessage) messages.elementAt(i);
            if (msg != null)
                msg.setMsgNumber(i);
        }
    }

    void removeFlaggedMessages() 
    {	for (int i = messages.size() - 1; i >  0; --i) {
        MailMessage msg = (MailMessage) messages.elementAt(i);
        if (msg != null && msg.shared) {
            // The slot is cleared rather than removed, so numbers stay put.
            messages.setElementAt(null, i);
        }
    }
    }	

    void refreshMessages() 
    {	Enumeration enumObj = messages.elements();
        while (enumObj.hasMoreElements()) 
        {	MailMessage msg = (MailMessage) enumObj.nextElement();
            if (msg != null)
                msg.invalidate();
        }
    } 

    int getHighestIndex() 
    {	return messageCount;
    } 

}
