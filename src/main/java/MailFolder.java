/*
 * Holds one mail folder's display name, server-side name, subscription state and a sparse
 * CacheVector of messages indexed by message number, with slot 0 unused. The create, delete and
 * rename commands update the client's tables at once and send the command through client.send.
 * They then register this folder in client.tagData under the returned tag, so that the matching
 * createDone, deleteDone or renameDone can commit or undo the change when the reply arrives. The
 * client's folders table is keyed by display name, and folderTable by server name. writeTo and
 * readFrom handle the fields in the same order, with the message vector last.
 */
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
    /**
     * Holds -1 until a value is assigned; it is saved and restored by writeTo and readFrom.
     */
    int uidValidity = -1;
    /**
     * Highest valid message number; after setMessageCount, the vector holds at least
     * messageCount+1 slots.
     */
    private int messageCount;
    boolean deleted = false;
    String name;
    MailFrame client;
    boolean noSelect = false;
    /**
     * The name the server knows; it differs from name between rename and a successful renameDone.
     */
    private String serverName = "";

    /**
     * Handles the server's reply to a rename; on failure the old name is
     * restored.
     */
    void renameDone(final boolean success, final String reply)
    {	if (success) 
        {	client.status("Folder " + serverName + " renamed to " +
                name + ".");
            // folderTable is keyed by server name, so the entry moves from the old key to the new
            // one.
            client.folderTable.remove(serverName);
            serverName = name;
            client.folderTable.put(serverName, this);
        } 
        else 
        {	client.folders.remove(name);
            name = serverName;
            client.folders.put(name, this);
            // Shows the reply text that follows the tag and three more characters: for "A12 NO no
            // such folder", indexOf(' ') is 3, so substring(7) gives "no such folder".
            client.status(reply.substring(4 + reply.indexOf(' ')));
        }
    }

    int messageCount() 
    { return messageCount; }

    /**
     * Scans down from startIndex-1 to 1 for a loaded message. Example: with slots 2 and 5 loaded
     * and startIndex 5, it checks 4, 3 and 2 and returns 2. It returns 0 when none is found or
     * when elementAt throws for an index past the vector.
     */
    int loadedBelow(int startIndex) 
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

    /**
     * With a null client, only the names and subscription state are set. A name already present in
     * either table leaves both tables unchanged, and an unsubscribed folder goes into folders
     * only.
     */
    MailFolder(String name, MailFrame client, boolean subscribed) 
    {	this.name = name;
        this.client = client;
        serverName = name;
        unsubscribed = !subscribed;
        if (client == null)
            return;
        // A name ending in the hierarchy delimiter marks a folder that cannot be selected.
        noSelect = name.endsWith(client.delimiter);
        if (client.folders.containsKey(name)
                || client.folderTable.containsKey(name))
            return;
        client.folders.put(name, this);
        if (subscribed)
            client.folderTable.put(name, this);
    }

    String getName() 
    {	return name;
    }

    void clearMessages() 
    {	messages.removeAllElements();
        // Refills the vector with messageCount+1 empty slots, so numbers 1 to messageCount stay
        // addressable.
        messages.setSize(messageCount + 1);
    }

    void putMessage(MailMessage msg) 
    {	int msgIndex = msg.number();
        // Numbers of 0 or below are dropped; a higher number first grows messageCount and the
        // vector, so setElementAt stays in range.
        if (msgIndex <= 0)
            return;
        if (msgIndex > messageCount)
            setMessageCount(msgIndex);
        messages.setElementAt(msg, msgIndex);
    }

    MailFolder() 
    {}

    boolean isNoSelect() 
    {	return noSelect;
    }

    /**
     * Handles the server's reply to a create.
     */
    void createDone(final boolean success, final String reply) 
    {	if (success) 
        {	client.folderTable.put(serverName, this);
            markSubscribed();
            client.status("Folder " + serverName + " created.");
        } 
        else
            client.status(reply.substring(4 + reply.indexOf(' ')));
    }

    void create(int state) 
    {	String seq = client.send("create " +
                ResponseParser.quote(serverName), state);
        // A null tag means no reply handler is registered; while disconnected, success is reported
        // at once.
        if (seq != null)
            client.tagData.put(seq, this);
        if (client.isConnected() == false)
            client.status("Folder " + serverName + " created.");
    }

    /**
     * Returns the message with the given number, or null if out of range.
     */
    MailMessage message(int i) 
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
    void deleteDone(final boolean success, final String reply)
    {	if (success)
     {  
       client.folderTable.remove(serverName);
       client.status("Folder " + serverName + " deleted.");
      }
     else 
      { 
       // Reverses delete: the folder is put back under its display name and the deleted mark is
       // cleared.
       client.folders.put(name, this);
       deleted = false;
       client.status(reply.substring(4 + reply.indexOf(' ')));
      }
    }

    void markSubscribed()
    { unsubscribed = false;
    } 

    MailFrame getClient()
    { return client;
    }

    /**
     * Scans from messageCount down to 1 and returns null when none of those slots holds a message.
     */
    MailMessage getLastMessage() 
    {	for (int i = messageCount; i > 0; --i) 
        {	MailMessage msg = (MailMessage) messages.elementAt(i);
            if (msg != null)
                return msg;
        }
        return null;
    }

    String serverName() 
    {	return serverName;
    }

    boolean existsOnServer() 
    {	if (unsubscribed)
        return false;
        return true;
    }

    public void writeTo(DataOutputStream os)
            throws IOException 
    {	os.writeUTF(name);
        os.writeUTF(serverName);
        os.writeBoolean(unsubscribed);
        os.writeBoolean(deleted);
        os.writeInt(messageCount);
        os.writeInt(uidValidity);
        messages.writeTo(os);
    }

    /**
     * Removes the folder from the client's hash tables, compose windows,
     * outbox and message grid.
     */
    void discard() 
    {	clearMessages();
        client.folders.remove(name);
        client.folderTable.remove(serverName);
        Enumeration enumObj = client.composeWindows.elements();
        while (enumObj.hasMoreElements()) 
            ((MessageComposer) enumObj.nextElement()).removeAttachmentsFor(this);
        enumObj = client.outbox.messages.elements();
        while (enumObj.hasMoreElements())
            ((MessageComposer) enumObj.nextElement()).removeAttachmentsFor(this);
        if (client.messageList.folder == this) 
        {	client.setTitle(client.applet.productName);
            client.messageList.setFolder(null);
        }
    }

    /**
     * Returns the highest message number whose header is not loaded, or 0.
     */
    int lastUnloaded() 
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

    /**
     * Only grows the vector: for example, size 6 with setMessageCount(9) gives size 10, while a
     * smaller count leaves the extra slots in place.
     */
    void setMessageCount(int i) 
    { 
        messageCount = i;
        if (i >= messages.size()) messages.setSize(i + 1);
    }

    public void readFrom(DataInputStream input, Object auxInfo)
            throws IOException 
    {	name = input.readUTF();
        serverName = input.readUTF();
        unsubscribed = input.readBoolean();
        deleted = input.readBoolean();
        messageCount = input.readInt();
        uidValidity = input.readInt();
        // auxInfo must be the owning MailFrame; noSelect is recomputed from it rather than read
        // from the stream.
        client = (MailFrame) auxInfo;
        noSelect = (client == null ? false : name.endsWith(client.delimiter));
        // Read last, matching the order used by writeTo.
        messages = new CacheVector(input, this);
    }

    void delete(int state)
    {  
    // Removes the folder from folders and marks it deleted now; the folderTable entry is removed
    // only when deleteDone reports success.
    client.folders.remove(name);
     deleted = true;
     String seq = client.send("DELETE " + 
      ResponseParser.quote(serverName), state);
     if (seq!= null)
      client.tagData.put(seq, this);
     if (!client.isConnected())
      client.status("Folder " + serverName + " deleted.");
    }

    void rename(String newName, int state)
    {  client.folders.remove(name);
     name = newName;
     client.folders.put(name,this);
     String seq = client.send("RENAME " + 
      ResponseParser.quote(serverName)  + " " +
      ResponseParser.quote(name), state);
     if (seq != null)
      client.tagData.put(seq, this);
     if (!client.isConnected())
      client.status("Folder " + serverName + " renamed to " + name +".");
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
                msg.setMessageNumber(i);
        }
    }

    void removeClones() 
    {	for (int i = messages.size() - 1; i >  0; --i) {
        MailMessage msg = (MailMessage) messages.elementAt(i);
        if (msg != null && msg.cloned) {
            // The slot is cleared rather than removed, so numbers stay put.
            messages.setElementAt(null, i);
        }
    }
    }	

    /**
     * Invalidates every loaded message; empty slots are skipped.
     */
    void cancelPending() 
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
