/*
 * Holds one mail address made of a type code, a name in an encoded form and a display form, a
 * mailbox and a host. The main constructor derives the two name forms through UiUtil.encodeHeader
 * and UiUtil.decodeHeader, while the package constructors store values as given. The format
 * methods build the text form from these fields, and writeTo and readFrom stream them in one fixed
 * order, so the two must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 MarkupTag - one mail address: a mailbox at a host
 and a personal name.
 **/

class MarkupTag
implements  Cloneable, //overriding clone() method
            StreamSerializable
{
    int type;
    private String name;
    private String displayName;
    String mailbox;
    String host;
    
    MarkupTag()
    {
        //default constructor
    }
    
    MarkupTag(int rType,
                        String rName,
                        String rMailbox,
                        String rHost)
    {
        type = rType;
        // If encoding changes the name, the encoded text becomes name and the given text becomes
        // displayName; otherwise the decoded text, which may equal the input, becomes displayName.
        String internal = UiUtil.encodeHeader(rName);
        if (internal.equals(rName))
        {
            String display = UiUtil.decodeHeader(rName);
            if (display.equals(rName))
            {
                name = rName;
                displayName = rName;
            }
            else
            {
                name = rName;
                displayName = display;
            }
        }
        else
        {
            name = internal;
            displayName = rName;
        }
        mailbox = rMailbox;
        host = rHost;
    }
    
    /**
     * Writes the fields in the order readFrom reads them; writeUTF rejects null, so all four
     * strings must be set.
     */
    public void writeTo(DataOutputStream out)
    throws IOException
    {
        out.writeInt(type);
        out.writeUTF(name);
        out.writeUTF(displayName);
        out.writeUTF(mailbox);
        out.writeUTF(host);
    }
    
    
    /**
     Describes this address without its name.
     @return  the address as <mailbox@host>
     **/
    String describe()
    {
        // Resolves to the two-argument overload, which passes bParens as false.
        return format(false, false);
    }
    
    /**
     Formats this address as <mailbox@host>, optionally preceded
     by its quoted name.
     @return  the formatted address
     **/
    String format
    (           boolean appendName,
                boolean useDisplayName,
                boolean bParens )
    {
        // With name Ann and no parentheses this yields "Ann" in quotes followed by a space and
        // <box@host>; with bParens set the quoted name is wrapped in parentheses.
        StringBuffer tmp = new StringBuffer();
        if (appendName)
        {
            String val = (useDisplayName) ? displayName : name;
            if (val.length() > 0)
            {
                boolean hasOpenParen = val.startsWith("(");
                // A name already wrapped in parentheses, such as (Ann), is copied as is with no
                // quotes added.
                if (hasOpenParen && val.endsWith(")"))
                {
                    //don't add quotes
                    tmp.append(val);
                }
                else
                {
                    if (bParens)
                        tmp.append("(");
                    
                    if (!val.startsWith("\""))
                        tmp.append("\"");
                    
                    tmp.append(val);
                }
                
                if (!val.endsWith(")") || !hasOpenParen)
                {
                    if (!val.endsWith("\""))
                        tmp.append("\"");
                    
                    if (bParens)
                        tmp.append(")");
                }
                // An empty name adds nothing, not even the separating space.
                tmp.append(" ");
            }
        }
        
        //now append the address
        tmp.append("<" + mailbox);
        //maybe add host
        if (host.length() > 0)
            tmp.append("@" + host);
            // The closing bracket is appended whether or not a host was added, so an empty host
            // gives <box>.
            tmp.append(">");
            return tmp.toString();
    }
    
    String format
    (           boolean appendName,
                boolean useDisplayName )
    {
        return format(appendName, useDisplayName, false);
    }
    
    
    /**
     Compares this MarkupTag to the one provided, using the
     mailbox and the host.
     @return true if the addresses are equal, false otherwise
     **/
    public boolean sameAddress(MarkupTag mt)
    {
        // Only mailbox and host are compared, ignoring case; type and both name forms are not
        // considered.
        return (    host.equalsIgnoreCase(mt.host) &&
                mailbox.equalsIgnoreCase(mt.mailbox));
    }
    
    public void readFrom(DataInputStream in, Object obj)
    throws IOException
    {
        // Reads fields in the same order writeTo writes them.
        type = in.readInt();
        name = in.readUTF();
        displayName = in.readUTF();
        mailbox = in.readUTF();
        host = in.readUTF();
    }
    
    public Object clone()
    throws CloneNotSupportedException
    {
        // Object.clone copies the fields, so the copy refers to the same String instances.
        return super.clone();
    }
    
    //package access constructor
    MarkupTag(String rMailbox, String rHost)
    {
        // An address with no name: empty names make format add no name part.
        type = -1;
        name = "";
        displayName = "";
        mailbox = rMailbox;
        host = rHost;
    }
    
    //package access constructor
    MarkupTag(int rType,
                    String rName,
                    String rDisplayName,
                    String rMailbox,
                    String rHost)
    {
        // Stores both name forms as given, without passing them through UiUtil.
        type = rType;
        name = rName;
        displayName = rDisplayName;
        mailbox = rMailbox;
        host = rHost;
    }
    
}
