import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 MarkupTag - simple markup structure holding a tag name,
 a namespace and a value.
 **/

class MarkupTag
implements  Cloneable, //overriding clone() method
            StreamSerializable
{
    int type;
    private String value;
    private String displayValue;
    String tagName;
    String namespace;
    
    MarkupTag()
    {
        //default constructor
    }
    
    MarkupTag(int rType,
                        String rVal,
                        String rTagName,
                        String rNamespace)
    {
        type = rType;
        String internal = UiUtil.encodeHeader(rVal);
        if (internal.equals(rVal))
        {
            String display = UiUtil.decodeHeader(rVal);
            if (display.equals(rVal))
            {
                value = rVal;
                displayValue = rVal;
            }
            else
            {
                value = rVal;
                displayValue = display;
            }
        }
        else
        {
            value = internal;
            displayValue = rVal;
        }
        tagName = rTagName;
        namespace = rNamespace;
    }
    
    public void writeTo(DataOutputStream out)
    throws IOException
    {
        out.writeInt(type);
        out.writeUTF(value);
        out.writeUTF(displayValue);
        out.writeUTF(tagName);
        out.writeUTF(namespace);
    }
    
    
    /**
     Describes this tag without its value.
     @return  the tag as <name@namespace>
     **/
    String describe()
    {
        return formatDescriptor(false, false);
    }
    
    /**
     Formats this tag as <name@namespace>, optionally preceded
     by its quoted value.
     @return  the formatted tag
     **/
    String formatDescriptor
    (           boolean appendValue,
                boolean realValue,
                boolean bParens )
    {
        StringBuffer tmp = new StringBuffer();
        if (appendValue)
        {
            String val = (realValue) ? displayValue : value;
            if (val.length() > 0)
            {
                boolean hasOpenParen = val.startsWith("(");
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
                tmp.append(" ");
            }
        }
        
        //now append tag descriptor
        tmp.append("<" + tagName);
        //maybe add namespace
        if (namespace.length() > 0)
            tmp.append("@" + namespace);
            tmp.append(">");
            return tmp.toString();
    }
    
    String formatDescriptor
    (           boolean appendValue,
                boolean useDisplayValue )
    {
        return formatDescriptor(appendValue, useDisplayValue, false);
    }
    
    
    /**
     Compares this MarkupTag to the one provided, using the
     tag name and the namespace.
     @return true if the tags are equal, false otherwise
     **/
    public boolean sameTag(MarkupTag mt)
    {
        return (    namespace.equalsIgnoreCase(mt.namespace) &&
                tagName.equalsIgnoreCase(mt.tagName));
    }
    
    public void readFrom(DataInputStream in, Object obj)
    throws IOException
    {
        type = in.readInt();
        value = in.readUTF();
        displayValue = in.readUTF();
        tagName = in.readUTF();
        namespace = in.readUTF();
    }
    
    public Object clone()
    throws CloneNotSupportedException
    {
        return (MarkupTag)super.clone();
    }
    
    //package access constructor
    MarkupTag(String rTagName, String rNamespace)
    {
        type = -1;
        value = "";
        displayValue = "";
        tagName = rTagName;
        namespace = rNamespace;
    }
    
    //package access constructor
    MarkupTag(int rType,
                    String rVal,
                    String rDisplayVal,
                    String rTagName,
                    String rNamespace)
    {
        type = rType;
        value = rVal;
        displayValue = rDisplayVal;
        tagName = rTagName;
        namespace = rNamespace;
    }
    
}
