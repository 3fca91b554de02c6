import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * One mail message built from IMAP FETCH responses, with its attachments and embedded messages
 * kept in parts; writeTo and readFrom must handle fields in the same order.
 */
class MailMessage extends AttachmentFetcher implements Cloneable, StreamSerializable
{

	/** labels for the status values */
	static String[] flagNames = { "Dele", "Seen", "Reply", "Unread", "New!" };

	/** the message number in the server folder, used in responses to identify this message */
	int index;

	/** for IMAP UIDs, the message number in its folder */
	int uid = -1;

	/* original flag values, compared to the current ones to detect changes */
	boolean wasDeleted, wasSeen, wasAnswered;

	/** flag values, updated by user actions */
	boolean deleted, seen, answered, recent;

	/** marks cloned copies of a message */
	boolean cloned = false;

	/** part number of this message within its parent message */
	String partNumber = "0";

	/** extra specifier passed along when fetching this message as an attachment */
	String partSpec = "";

	/** notes whether this message is embedded within another message */
	boolean embedded = false;

	/** message sequence number in the folder */
	private int msgNumber;

	/** backpointers to the containing objects */
	MailFolder folder;
	MailFrame frame;

	/** claimed sender's information */
	AddressHeader from = new AddressHeader(4);

	/** claimed recipients */
	AddressHeader to = new AddressHeader(0);
	AddressHeader cc = new AddressHeader(1);
	AddressHeader replyTo = new AddressHeader(3);

	/** date header text, its display form and the parsed value */
	String dateText = "";
	String displayDate = "";
	Date date = new Date();

	/** subject line
	 */
	String subject;

	/** raw header text, only if the user views full headers */
	String headerText = "";

	/** part number of the message text, if the body was loaded as a single part */
	String textPartId = "";

	/** transfer encoding of the message text, if the body was loaded as a single part */
	String transferEncoding = "";

    /** whether the message body is loaded		 */
	boolean bodyLoaded = false;

    /** decoded message body		 */
    String decodedText = "";

	/** character set of the message, from the body structure */
	String charset = "";

    /** the cache id, reset on cloning		 */
	int cacheId = -1;

	/** the folder name */
	String folderName = "";

	/** folders this message was already copied to	 */
	CacheVector copiedFolders = new CacheVector();

	/** the ids within those folders				 */
	CacheVector copiedIds = new CacheVector();

	/** for multi-part messages, a vector of all its parts */
	CacheVector parts = new CacheVector();

	/** header that reads the envelope's sender and bcc fields and keeps none of them */
    AddressHeader skipped = new AddressHeader(-1, 0);

    /** length of the message */
	int size;

	/** number of lines in the message text, only for embedded messages, **/
	int lineCount;

	/** messages mode: deleted, answered, unseen etc */
	int status;

	/* whether the user changed this message */
	boolean modified = false;

	/* temporary filename where the message was uploaded */
	String uploadedPath;

	/**
	 * Indexed by Date.getMonth, which runs 0 to 11.
	 */
	static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                             "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};


/** Callback from the ResponseParser to set the full header text */
	void setFullHeader(String partID, ResponseParser parser) throws IllegalArgumentException
	{
		// Header responses for this message arrive as "0", "HEADER" or prefixed by partNumber; any
		// other id belongs to an embedded message and is handed to the first child whose number
		// plus "." prefixes it.
		if (!partID.equals("0") && !partID.equals(partNumber + ".0")
				&& !partID.equalsIgnoreCase("HEADER")
				&& !partID.equalsIgnoreCase(partNumber + ".HEADER"))
		{
			Enumeration elements = parts.elements();
			while (elements.hasMoreElements())
			{
				AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();
				if (part instanceof MailMessage)
				{
					MailMessage submessage = (MailMessage)part;
					if (partID.startsWith(submessage.partNumber + "."))
					{
						submessage.setFullHeader(partID, parser);
						return;
					}
				}
			}

			// No owner found for the part id; the caller gets the exception.
			throw new IllegalArgumentException("unrecognized part number " + partID + " in full header");
		}

		headerText = UiUtil.toText(parser.readString());

// refresh the read windows showing this message with full headers
		if (frame.readWindows != null)
		{
			for (int i = frame.readWindows.size() - 1; i >= 0; i--)
			{
				MessageWindow window = (MessageWindow)frame.readWindows.elementAt(i);
				if (window.message == this && window.fullHeaderCheckbox.getState())
					window.refreshBody();
			}
		}
	}

/** Construct a new message data object
   * @param parentFrame the mail frame that this message belongs to
   * @param folder the folder the message belongs to
   * @param num the message number
   */
	MailMessage(MailFrame parentFrame, MailFolder folder, int num, String partSpec)
	{	frame = parentFrame;
		index = num;
		// index and the sequence number start equal; copyTo later changes only the sequence
		// number.
		setMessageNumber(num);
		this.folder = folder;
		folderName = folder.serverName();
		if (partSpec != null)
			this.partSpec = partSpec;
	}



/** Set the message sequence number, here and in all the parts */
	void setMessageNumber(int level)
	{	msgNumber = level;
		Enumeration elements = parts.elements();
		while (elements.hasMoreElements())
		{	AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();
			part.setMessageNumber(level);
		}
	}


/** Parse an IMAP envelope from the returned data */
	void parseEnvelope(ResponseParser parser)
	{	parser.expect("(");
		// Envelope fields come in IMAP order: date, subject, from, sender, reply-to, to, cc, bcc,
		// in-reply-to, message-id; skipped takes sender and bcc.
		parseDate(parser);
		subject = UiUtil.decodeHeader(parser.readNil());
		if (subject == null)
			subject = "";
		from.parseFrom(parser);
		skipped.parseFrom(parser);
		replyTo.parseFrom(parser);
		to.parseFrom(parser);
		cc.parseFrom(parser);
		skipped.parseFrom(parser);
		// In-reply-to and message-id are read and dropped.
		parser.readNil();
		parser.readNil();

		parser.expect(")");
	}


/** Parse a FETCH response UID field

	46545 FETCH (UID 25 FLAGS (\ANSWERED) ENVELOPE
*/
	void parseUid(ResponseParser parser)
	{	try {
			uid = parser.readNumber();
		} catch(IllegalArgumentException e) {
			// A failed read gives -1, which is still passed to the parts below.
			uid = -1;	// nonexisting message
		}

// update the UIDs in the part objects, they're required to form the download command
		Enumeration elements = parts.elements();
		while (elements.hasMoreElements())
		{	AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();
			part.setUid(uid);
		}
	}

/** Get a string representation of the current flags */
	String flagString()
	{	StringBuffer flagString = new StringBuffer();
		if (deleted)
			flagString.append("\\DELETED ");
		if (answered)
			flagString.append("\\ANSWERED ");
		if (seen)
			flagString.append("\\SEEN ");
		// Drops the trailing space, so deleted and seen give "\DELETED \SEEN"; no flags give an
		// empty string.
		if (flagString.length() > 0)
			flagString.setLength(flagString.length() - 1);
		return flagString.toString();
	}

/** Callback from the ResponseParser to set the message data */
	void setBody(String partID, ResponseParser parser)
	{
		// Body data for any part other than the text part is routed to the embedded message owning
		// it.
		if (!partID.equals(textPartId))
		{
			Enumeration elements = parts.elements();
			while (elements.hasMoreElements())
			{
				AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();
				if (part instanceof MailMessage)
				{
					MailMessage submessage = (MailMessage)part;
					if (partID.startsWith(submessage.partNumber + "."))
					{
						submessage.setBody(partID, parser);
						return;
					}
				}
			}

			throw new IllegalArgumentException("unknown body part in response: " + partID);
		}

		// Set even for a NIL literal, so a NIL body is not fetched again and decodedText stays as
		// it was.
		bodyLoaded = true;
		String decodingBuffer = parser.readNil();
		if (decodingBuffer == null)
		{
			return;
		}

// parse quoted-printable
		if (transferEncoding.equalsIgnoreCase("QUOTED-PRINTABLE"))
		{	try {
// read input from IMAP literal and decode it in memory
				StringBufferInputStream in = new StringBufferInputStream(decodingBuffer);
				// Quoted-printable decoding never yields more bytes than input chars, so the input
				// length is enough.
				byte[] bytes = new byte[decodingBuffer.length()];
				int fileLength = UiUtil.decodeQuotedPrintable(in, bytes, false);
				// An empty result is also treated as a decoding failure and falls back to the raw
				// text.
				if (fileLength == 0) // error parsing the quoted-printable
					throw new StringIndexOutOfBoundsException();

// convert the decoded bytes to text
				decodedText = new String(bytes, 0, 0, fileLength);
				in = null;  bytes = null;  // don't need any more

			} catch (StringIndexOutOfBoundsException e) {
				decodedText = UiUtil.toText(decodingBuffer);
				System.out.println("Message (" + subject +
					") contains invalid QUOTED-PRINTABLE characters.");
			} catch (ArrayIndexOutOfBoundsException e) {
				decodedText = UiUtil.toText(decodingBuffer);
				System.out.println("Message (" + subject +
					") contains invalid QUOTED-PRINTABLE characters.");
			}
		}
		else
			decodedText = UiUtil.toText(decodingBuffer);
	}

	MailMessage()
	{}

/** Get the message sequential number within the list */
	int number()
	{	return msgNumber;
	}

/** Set the IMAP UID obtained after the folder open */
	void setUid(int number)
	{	uid = number;
		Enumeration elements = parts.elements();
		while (elements.hasMoreElements())
		{	AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();
			part.setUid(number);
		}
	}

/** Get the part number of this message */
	String getPartNumber()
	{	return partNumber;
	}

/** callback from the response parser to set body part levels, parts specifications, and embedded text parts
*/
void parseBodyStructure(ResponseParser parser, String parentPartNumber, int partIndex)
{
		String partSpecifier;

		// partIndex 0 means this body shares the parent's number, as for an embedded message's own
		// body; the top level is called with an empty parent, so a single-part message gets "1"
		// and a message at "2" gets "2.1".
		if (partIndex == 0)
		{	// sibling parts (multipart) get same part numbers as their parent itself
			partSpecifier = parentPartNumber;
		}
		else if (parentPartNumber.length() > 0)
			partSpecifier = parentPartNumber + "." + partIndex;
		else
			partSpecifier = "" + partIndex;	// text is always 1, never 0 for the top level

		parser.expect("(");

/* check whether the next character is another opening paren,
		signifying a multipart section, or a word otherwise */
		if (parser.peekChar() == '(')
		{	int siblingPartIndex = 1;

	// parse the first child, indicate its sibling number of 1
			parseBodyStructure(parser, partSpecifier, siblingPartIndex);

	// parse the remaining children, indicating the part number
			while (parser.peekChar() == '(')
				parseBodyStructure(parser, partSpecifier, ++siblingPartIndex);

			// Closing paren follows right after the subtype and after the leaf fields, so only the
			// form without extension data parses.
			parser.readString();  // the mime subtype
		}

/* not a multi-part message, checking the part type
(("APPLICATION" "PDF" "name" "map961v1(16-78).pdf")
 "BASE64" 419024 NIL ("attachment" ("filename" "MAP961v1(16-78).pdf"))
 )
*/
		else
		{	if (partSpecifier.length() == 0)
				partSpecifier = "1";
			else if (partIndex == 0)
				partSpecifier += ".1"; // part body should be indexed 1 by default

			String contentType = parser.readString();
			String contentSubtype = parser.readString();
			String name = parseName(parser);
			parser.readNil();
			String description = parser.readNil();
			String encoding = parser.readString();
			int length = parser.readNumber(); // for embedded messages, contains size

			// Only the first leaf parsed sets size when it is not yet positive; later parts leave
			// it as is.
			if (size <= 0)
				size = length;

// embedded message, parse its envelope and parts
			if (contentType.equalsIgnoreCase("MESSAGE")
						&& contentSubtype.equalsIgnoreCase("RFC822"))
			{	MailMessage embeddedMsg = new MailMessage(frame, folder, msgNumber, encoding);

				embeddedMsg.uid = uid;
				embeddedMsg.partNumber = partSpecifier;
				embeddedMsg.embedded = true;
				embeddedMsg.parseEnvelope(parser);

// add child parts
				embeddedMsg.parseBodyStructure(parser, partSpecifier, 0);

				embeddedMsg.lineCount = parser.readNumber();

				addPart(embeddedMsg);
			}

/* the first plain text part is kept as the message text, fetched later as a whole */
			else if (textPartId.equals("") && contentType.equalsIgnoreCase("TEXT")
			 		&& !contentSubtype.equalsIgnoreCase("HTML")
			 		&& !contentSubtype.equalsIgnoreCase("ENRICHED")
					&& (encoding.equalsIgnoreCase("7BIT") || encoding.equalsIgnoreCase("8BIT")
						|| encoding.equalsIgnoreCase("QUOTED-PRINTABLE")))
			{	parser.readNumber(); // line count to read
				textPartId = partSpecifier;	// fetched later using a "fetch ... BODY[...]" command
				transferEncoding = encoding;
			}
			else  /* otherwise this is an attachment */
			{	if (contentType.equalsIgnoreCase("TEXT"))
					parser.readNumber(); // line count to read
				addPart(new Attachment(frame, folder, msgNumber, uid, partSpecifier, contentType,
					contentSubtype, description, encoding, length, name));
			}

		}

// check for completed part
		parser.expect(")");
	}

/** Mark the message body as answered and refresh the message list */
	void markAnswered()
	{	answered = true;
		updateStatus();
	}

/* proceed parsing a body structure, look for a name */
	String parseName(ResponseParser parser)
	{	String name = null;
		String name2 = null, value = null;

		String nextParam = parser.readWord();
		if (nextParam.equals("("))
		{
			while (parser.peekChar() != ')')
			{	name2 = parser.readString();
				value = parser.readString();
				if (name2.equalsIgnoreCase("name"))
					name = value;
				// The charset is stored on this message from any part parsed, so the last CHARSET
				// seen wins.
				if (name2.equalsIgnoreCase("CHARSET"))
					charset = value.toUpperCase();
			}
			parser.expect(")");
		}
		else if (nextParam.equalsIgnoreCase("NIL"))
		{
		}
		else
			throw new IllegalArgumentException(nextParam);

		return name;
	}

/** Get a description of an embedded message, empty for other messages */
	String getTitle()
	{	if (!embedded)
			return "";

		String fromAddr = from.formatWithFlags(true, false, true, true);
		int pos1 = fromAddr.indexOf('(');
		int pos2 = fromAddr.indexOf(')');
		if ((pos1 != -1) && (pos2 != -1))
			fromAddr = fromAddr.substring(pos1 + 1, pos2);

		return "message/rfc822 from " + fromAddr.trim() +
					(size > 0 ? (", " + size + " bytes") :
					(lineCount > 0 ? (", " + lineCount + " lines") : "")) +
					", subject " + subject;
	}

/** Get the message status: deleted, answered, etc */
	int getStatus()
	{	return status;
	}

	public void writeTo(DataOutputStream out) throws IOException
	{	out.writeBoolean(answered);
		out.writeBoolean(seen);
		out.writeBoolean(deleted);
		out.writeBoolean(recent);

		out.writeBoolean(wasAnswered);
		out.writeBoolean(wasSeen);
		out.writeBoolean(wasDeleted);

		out.writeInt(status);

		from.writeTo(out);
		to.writeTo(out);
		cc.writeTo(out);
		replyTo.writeTo(out);

		out.writeUTF(subject);
		out.writeUTF(dateText);
		out.writeLong(date.getTime());
		out.writeUTF(displayDate);

		out.writeInt(uid);
		out.writeInt(size);
		out.writeInt(lineCount);
		out.writeInt(msgNumber);
		out.writeUTF(partNumber);
		out.writeBoolean(embedded);
		out.writeBoolean(cloned);
		out.writeUTF(partSpec);
		writeText(out, headerText);
		out.writeUTF(textPartId);
		out.writeUTF(transferEncoding);
		out.writeBoolean(bodyLoaded);
		writeText(out, decodedText);
		out.writeInt(index);
		out.writeUTF(folderName);

// serialize child elements and lists
		copiedFolders.writeTo(out);
		copiedIds.writeTo(out);
		// readFrom reads this folder name only when cloned is set, so the flag and this write must
		// stay paired.
		if (cloned)
			out.writeUTF(folder.getName());

		// Parts go last; readFrom reads them only after folder and frame are restored from the
		// parent.
		parts.writeTo(out);
	}

/** Write a text as writeUTF does; one of 65535 bytes or more gets the mark 65535 for its byte count, then its length and chars */
	static void writeText(DataOutputStream out, String text) throws IOException
	{	int bytes = 0;
		// Counts the bytes of modified UTF-8 as writeUTF writes them: a char of 0 or from 0x80 to
		// 0x7FF takes 2 bytes, 0x800 and up takes 3, so "é" adds 2 and "€" adds 3.
		for (int i = 0; i < text.length(); i++)
			bytes += (text.charAt(i) >= 0x800) ? 3 : (text.charAt(i) >= 0x80 || text.charAt(i) == 0) ? 2 : 1;
		// writeUTF throws above 65535 bytes, and 65535 itself is kept as the mark, so a text of
		// exactly 65535 bytes also takes the long form.
		if (bytes < 65535)
			out.writeUTF(text);
		else
		{	out.writeShort(65535);
			out.writeInt(text.length());
			out.writeChars(text);
		}
	}

/** Read a text written by writeText */
	static String readText(DataInputStream in) throws IOException
	{	int length = in.readUnsignedShort();
		if (length == 65535)
		{	char[] text = new char[in.readInt()];
			for (int i = 0; i < text.length; i++)
				text[i] = in.readChar();
			return new String(text);
		}
		// Rebuilds the two-byte length prefix that was already consumed, so readUTF can decode the
		// body as written.
		byte[] utf = new byte[length + 2];
		utf[0] = (byte)(length >> 8);
		utf[1] = (byte)length;
		in.readFully(utf, 2, length);
		return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
	}

/** Erase any volatile data stored in the parts */
	void invalidate()
	{	Enumeration elements = parts.elements();
		while (elements.hasMoreElements())
			((AttachmentFetcher)elements.nextElement()).invalidate();
	}

/** Get the IMAP UID obtained after the folder open */
	int getUid()
	{	return uid;
	}

/** Called after loading the message to display, refreshes the read window */
	void open(MessageWindow readWindow)
	{
		readWindow.toFront();

// if the text part isn't loaded yet, fetch it
		if (!textPartId.equals("") && !bodyLoaded && frame.isConnected()
				&& frame.activeFolder == folder)
		{	String updateCommand = "fetch " + msgNumber + " BODY[" + textPartId + "]";
			frame.send(updateCommand, 5, readWindow);
		}
		else
		{	readWindow.refreshBody();
		}

// mark message read
		if ((bodyLoaded && !seen) || (!bodyLoaded && textPartId.equals("") && !seen))
		{	markSeen();
			frame.messageList.refresh();
			// When offline or in another folder only the local flag changes; seen then differs
			// from wasSeen, so flagsChanged reports it.
			if (frame.isConnected() && frame.activeFolder == folder)
				frame.send("STORE " + msgNumber + " +Flags \\Seen",
					30);
		}
	}

/** Toggle the deleted mark and refresh the message list */
	void toggleDeleted()
	{	deleted = !deleted;
		updateStatus();
	}

/** Add a child part unless it is the text part or already present */
	private void addPart(AttachmentFetcher part)
	{	// the text part is not kept as a separate part
		// Parts are unique by part number; the text part is held in decodedText, not in parts.
		String label = part.getPartNumber();
		if (label.equals(textPartId))
		{	return; // skip, has already been fetched
		}

		// skip parts already in the list
		Enumeration e = parts.elements();
		while (e.hasMoreElements())
		{
			AttachmentFetcher curPart = (AttachmentFetcher)e.nextElement();
			if (label.equals(curPart.getPartNumber()))
			{
				return;
			}
		}

		parts.addElement(part);
	}

/** Parse an IMAP date, a space-delimited entity
12-Jul-2004 16:39:39 -0400
16-Jul-2000 0:21:42 +0400 (GST)
28-Jul-2000 12:48:49 -0700
1999-04-16  01:20:57Z
*/
	void parseDate(ResponseParser parser)
	{	dateText = parser.readNil();

		try {
			// A missing or empty date shows the current time.
			if ((dateText == null) || (dateText.length() == 0))
			{
				dateText = "";
				date = new Date();
			}
			else
				date = new Date(UiUtil.parseDateMillis(dateText));

			displayDate = monthNames[date.getMonth()] + " ";

// add space after the month name if the day number is single-digit, otherwise not
			if (date.getDate() < 10)
				displayDate += " ";

			displayDate += date.getDate() + ", ";
			// Same year shows the time, else the year: "Jul  4, 09:05" or "Jul  4, 2003"; getYear
			// counts from 1900 and all getters use the local time zone.
			if (date.getYear() != new Date().getYear())
				displayDate += (1900 + date.getYear());
			else
			{	//	hh:mm
				if (date.getHours() < 10)
					displayDate += "0";
				displayDate += date.getHours() + ":";
				if (date.getMinutes() < 10)
					displayDate += "0";
				displayDate += date.getMinutes();
			}
		}
		catch (Exception e)
		{	System.out.println("date parse exception on <" + dateText +
							">, could be bad date or JVM bug. Using today's date:" + e);
			frame.status("Failed to parse message date. See console log.");
			date = new Date();
			// On failure the raw date text is shown as received.
			displayDate = dateText;
		}
	}

/** Clone the original attributes to compare with the modified status */
	void copyFlags(MailMessage original)
	{	wasAnswered = original.answered;
		wasSeen = original.seen;
		wasDeleted = original.deleted;
	}

/** Compute the status from the flags, refresh the read windows */
	void updateStatus()
	{	// status values index flagNames
		// Precedence is deleted, answered, new, seen, unread; each value indexes flagNames.
		if (deleted)
			status = 0;
		else if (answered)
			status = 2;
		else if (recent && !seen)
			status = 4;
		else if (seen)
			status = 1;
		else
			status = 3;

		frame.repaintReaders(this);
	}

/** Delete the temporary file uploaded to the server */
	void discard()
	{	String response = "";
		try {
			if (uploadedPath == null)
				return;
			String deleteFileUrl = MessageComposer.addFileCgi +  "?addfile4=" + uploadedPath;
			response = UiUtil.readUrl(frame.applet, deleteFileUrl);
			if (!response.startsWith("ok"))
				throw new IOException("delete failed " + deleteFileUrl);
			// The path is cleared only on an "ok" reply, so a failed delete leaves it set.
			uploadedPath = null;
		} catch (IOException ex) {
			System.out.println(response);
		}
	}

/** Deserialize the message from an input stream
	* The parent is the containing folder, message or composer.
	*/
	public void readFrom(DataInputStream in, Object parent) throws IOException
	{
		answered = in.readBoolean();
		seen = in.readBoolean();
		deleted = in.readBoolean();
		recent = in.readBoolean();

		wasAnswered = in.readBoolean();
		wasSeen = in.readBoolean();
		wasDeleted = in.readBoolean();

		status = in.readInt();

		from.readFrom(in, this);
		to.readFrom(in, this);
		cc.readFrom(in, this);
		replyTo.readFrom(in, this);

		subject = in.readUTF();
		dateText = in.readUTF();
		date = new Date(in.readLong());
		displayDate = in.readUTF();

		uid = in.readInt();
		size = in.readInt();
		lineCount = in.readInt();
		msgNumber = in.readInt();
		partNumber = in.readUTF();
		embedded = in.readBoolean();
		cloned = in.readBoolean();
		partSpec = in.readUTF();
		headerText = readText(in);
		textPartId = in.readUTF();
		transferEncoding = in.readUTF();
		bodyLoaded = in.readBoolean();
		decodedText = readText(in);
		index = in.readInt();
		folderName = in.readUTF();

		copiedFolders = new CacheVector(in, this);
		copiedIds = new CacheVector(in, this);
		String foldername = "";
		if (cloned)
			foldername = in.readUTF();

// depending on the call stack, restore this message to one folder or another
		if (parent instanceof MailFolder)
		{
			folder = (MailFolder)parent;
			frame = folder.getClient();
		}
		else if (parent instanceof MailMessage)
		{
			MailMessage parentMessage = (MailMessage)parent;
			this.folder = parentMessage.folder;
			this.frame = parentMessage.frame;
		}
		else if (parent instanceof MessageComposer)
		{
			frame = ((MessageComposer)parent).mailFrame;
			// A composer holds only the cloned message, so its folder is looked up by the name
			// written for cloned messages.
			folder = (MailFolder)frame.folders.get(foldername);
			if (folder == null)
				throw new IOException("Cannot restore folder for NewMsgFrame");
		}
		else
			throw new IOException("MailMessage restored with invalid parent, " + parent.getClass().toString());

// deserialize the rest
		parts = new CacheVector(in, this);
// top-level messages refresh their level and status
		if (!embedded)
		{	setMessageNumber(msgNumber);
			updateStatus();
		}
	}

/** Mark the message seen and refresh the message list */
	void markSeen()
	{	seen = true;
		recent = false;
		updateStatus();
	}

/** Get the message size, in bytes */
	int getSize()
	{	return size;
	}

/** Show this message in a read window, reusing one if only a single window is allowed */
	void view()
	{	Dimension displayDimensions = Toolkit.getDefaultToolkit().getScreenSize();
		MessageWindow readWindow;

		// Embedded messages always get their own window; otherwise a new one only in multi-window
		// mode or when none is open, else the first is reused.
		if (frame.prefs.getBoolean("multiplereadwindows") || frame.readWindows.size() == 0 || embedded)
		{	Point windowLocation = frame.readWinPos;
			if (frame.readWindows.size() != 0)
			{	windowLocation = ((Frame)frame.readWindows.lastElement()).location();
				// New windows cascade 80 right and 50 down from the last one.
				windowLocation.translate(80, 50);
			}
			else if ((windowLocation.x <= 0) && (windowLocation.y <= 0))
			{	windowLocation = frame.location();
				windowLocation.translate(80, 50);
			}
			// A position within 70 pixels of the right or bottom edge is moved to a tenth of the
			// screen size.
			if (windowLocation.x > (displayDimensions.width - 70) ||
                    windowLocation.y > (displayDimensions.height - 70))
			{	windowLocation = new Point(displayDimensions.width / 10, displayDimensions.height / 10);
			}
			readWindow = new MessageWindow(frame, this, windowLocation);
		}
		else
		{	readWindow = (MessageWindow)frame.readWindows.elementAt(0);
			readWindow.loadMessage(frame, this);
		}
		open(readWindow);
	}

/** Clone the object */
	public Object clone() throws CloneNotSupportedException
	{	MailMessage clone = (MailMessage)super.clone();
		// super.clone is shallow; cloned marks the copy, and the cache id and copy lists are reset
		// so the copy is not tied to the original's records.
		clone.cloned = true;
		clone.cacheId = -1;
		clone.copiedFolders = new CacheVector();
		clone.copiedIds = new CacheVector();

		// Date and address headers are copied so edits to the clone leave the original unchanged.
		clone.date = new Date(this.date.getTime());
		clone.to = (AddressHeader)this.to.clone();
		clone.from = (AddressHeader)this.from.clone();
		clone.cc = (AddressHeader)this.cc.clone();
		clone.replyTo = (AddressHeader)this.replyTo.clone();

		clone.parts = new CacheVector(this.parts.size());

		Enumeration elements = this.parts.elements();
		while (elements.hasMoreElements())
		{	Object part = elements.nextElement();
			// Attachments and embedded messages are cloned; any other part object is shared
			// between both.
			if (part instanceof Attachment)
				part = ((Attachment)part).clone();
			if (part instanceof MailMessage)
				part = ((MailMessage)part).clone();

			clone.parts.addElement(part);
		}

		return clone;
	}

/** Get information about the message as a multiline text */
	String getHeaderSummary()
	{
		return "From: " + from.formatWithFlags(true, true, true) + "\n" +
				"To: " + to.formatWithFlags(true, true, true) + "\n" +
				"CC: " + cc.formatWithFlags(true, true, true) + "\n" +
				"Subject: " + subject + "\n" +
				"Date:   " + dateText + "\n\n";
	}

/**  Parse the message size
   */
	void parseSize(ResponseParser parser)
	{
		try {
			size = parser.readNumber();
		} catch (IllegalArgumentException e) {
			// A failed read gives -1 for a message that no longer exists.
			size = -1;	// non-existing message
		}
	}

/** Fetch the text part if not loaded yet, then the parts selected by the mode,
	calling itself recursively on those parts
	*/
	void fetchParts(int mode)
	{	// fetch the message text if not yet fetched
		if (!textPartId.equals("") && !bodyLoaded)
		{	String updateCommand = "fetch " + msgNumber + " BODY.PEEK[" + textPartId + "]";
			frame.send(updateCommand, 31);
			frame.loadingParts = true;
		}

		// only modes 1 (all parts) and 2 (small parts) fetch the parts
		if (mode != 1 && mode != 2)
			return;

		Enumeration elements = parts.elements();
		while (elements.hasMoreElements())
		{	AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();

			// if this part's parts must be selected, do it now
			if ((mode == 1) || ((mode == 2) &&
					((part.getSize() == 0) || (part.getSize() < 1000 * frame.prefs.getInt("maxattlen")))))
				part.fetchParts(mode);
		}
	}

/** Check if the message belongs to the given folder */
	boolean belongsTo(MailFolder target)
	{
		if (folder != target)
			return false;
		return true;
	}

/** Read the item to HTTP socket output stream, fetching the data from the server as needed */
	int writePart(ProxyAwareSocket socket, boolean noDot) throws IOException
	{
		// The part is uploaded once; the stored path is reused on later writes until discard
		// deletes it.
		if (uploadedPath == null)
		{
			String response = fetchAttachment(frame.applet.getCodeBase(), frame.prefs,
											folder.getName(), uid, partNumber, "MESSAGE/RFC822",
											partSpec, "", "", frame.hasImap4Rev1);

			if (response.startsWith("ERROR:"))
				throw new IOException(response);

			uploadedPath = response;
		}

		int size = socket.writeFile(uploadedPath, noDot);
		return size;
	}


/* check if the attachment or the attachment in the text has to be selected
count messages need to be processed */
	boolean countUnloaded(int mode, int[] counts, boolean include)
	{
		// counts[0] counts text parts still to fetch, counts[1] sums their bytes; when this
		// message's own size is counted, part sizes are not added again.
		boolean addPartSizes = true;
		int selectedParts = 0;
		boolean thisSelected;

		// mark the overall message text if not yet fetched
		if ((textPartId.equals("")) || (bodyLoaded))
		{	if (!include)
				counts[1] -= getSize();
		}
		else
		{	addPartSizes = false;
			counts[0]++;
			selectedParts++;
			if (include)
				counts[1] += getSize();
		}

		Enumeration elements = parts.elements();
		while (elements.hasMoreElements())
		{
			AttachmentFetcher part = (AttachmentFetcher)elements.nextElement();

		// if this part's parts must be selected, do it now
			if ((mode == 1) || ((mode == 2) &&
					((part.getSize() == 0) || (part.getSize() < 1000 * frame.prefs.getInt("maxattlen")))))
				thisSelected = true;
			else
			{	thisSelected = false;
				// Unselected parts are taken off the byte total.
				counts[1] -= part.getSize();
			}

			if (thisSelected)
			{
				if (part.countUnloaded(mode, counts, false /* don't count this part */))
					selectedParts++;
				if ((include) && (addPartSizes))
					counts[1] += part.getSize();
			}
		}

		// True when this message or a selected part still has an unloaded text part.
		if (selectedParts > 0)
			return true;
		else
			return false;
	}


	/* parse a FLAGS list */
	void parseFlags(ResponseParser parser)
	{	seen = false;
		answered = false;
		deleted = false;
		recent = false;

		// Original flags are reset with the current ones, so flagsChanged is false right after a
		// parse; recent has no original to compare.
		wasSeen = false;
		wasAnswered = false;
		wasDeleted = false;

		parser.expect("(");
		String word;
		while (!(word = parser.readWord()).equals(")"))
		{
			// A flag may arrive with its backslash as a separate word.
			if (word.equals("\\"))
				word = parser.readWord();

			if (word.equalsIgnoreCase("recent"))
				recent = true;
			else if (word.equalsIgnoreCase("deleted"))
				deleted = wasDeleted = true;
			else if (word.equalsIgnoreCase("answered"))
				answered = wasAnswered = true;
			else if (word.equalsIgnoreCase("seen"))
				seen = wasSeen = true;
		}
		updateStatus();
	}

	/** Find out if the user have modified anything in this message structure
	*/
	boolean flagsChanged()
	{	if (answered != wasAnswered ||
						seen != wasSeen  ||
						deleted != wasDeleted)
			return true;
		else
			return false;
	}

	/** Check if this message's recorded flags match the ones on the server
	*/
	boolean sameFlags(MailMessage copy)
	{
		// Compares the recorded originals, not the current values, against the given copy.
		if (copy.answered != wasAnswered ||
						copy.seen != wasSeen  ||
						copy.deleted != wasDeleted)
			return false;
		else
			return true;
	}

	/** Save this message to a new folder */
	MailMessage copyTo(MailFolder folder)
	{
		// A clone copies through the original message, found by its folder name and index, so copy
		// records stay on the original.
		if (cloned)
		{
			String folderName = this.folderName;
			MailFolder foldersFolder = (MailFolder)frame.folderTable.get(folderName);
			MailMessage thisMessage = foldersFolder.message(index);
			return thisMessage.copyTo(folder);
		}

		try {
			MailMessage clone = (MailMessage)clone();
			// With a null folder the clone is returned without being stored or recorded.
			if (folder != null)
			{
				// Only the sequence number changes; folderName and index still point at the
				// original, which a later copyTo on this clone relies on.
				clone.setMessageNumber(folder.getHighestIndex() + 1);
				clone.folder = folder;
				folder.putMessage(clone);
				copiedIds.addElement(new Integer(clone.msgNumber));
				copiedFolders.addElement(folder.serverName());
			}
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

}
