import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A Vector contains StreamSerializable objects (or Integers, Strings or Dates),
 * which can be read and written as a data stream.  The size of the
 * Vector can be changed while reading, or when the elements are modified.
 */
class CacheVector extends java.util.Vector implements StreamSerializable {

    /**
    * Serialize this object to a stream
    *
    **/
    public void writeTo(DataOutputStream d) throws IOException {
        int n = size();
        // Stream format is the tag "Vector", an int count, then each element as a type tag
        // followed by its data.
        d.writeUTF("Vector");
        d.writeInt(n);
        Enumeration e = elements();
        while (e.hasMoreElements()) writeElement(d, e.nextElement());
    }


    /**
     * Tags "null", "String", "Integer" and "Date" are matched ignoring case. Any other tag is
     * taken as a class name. That class is built through its no-argument constructor, must
     * implement StreamSerializable, and receives 'a' as the owner in readFrom.
     */
    static Object readElement(DataInputStream d, Object a) throws IOException {
        String type ;
        StreamSerializable s = null;
        Object o = null;
        type = d.readUTF();
        try {
           if (type.equalsIgnoreCase("null"))  o = null;
           else if (type.equalsIgnoreCase("String"))  o = d.readUTF();
           else if (type.equalsIgnoreCase("Integer")) o = new Integer(d.readInt());
           else if (type.equalsIgnoreCase("Date")) o = new java.util.Date(d.readLong());
           else {
               o = Class.forName(type).newInstance();
               if (o instanceof StreamSerializable) {
                   s = (StreamSerializable) o;
                   s.readFrom(d, a);
               }
               else throw new IOException("Class saved in cache is not Cachable");
           }
        }
        catch (InstantiationException ex) {
            // Reflection failures are rethrown as IOException, so callers only need to handle one
            // exception type.
            throw new IOException("Error creating object, " + ex);
        }
        catch (IllegalAccessException ex) {
            throw new IOException("Error creating object, " + ex);
        }
        catch (java.lang.ClassNotFoundException ex) {
            throw new IOException("Program bug, class not found "+ex);
        }
        return o;
    }

    /**
     * Create a new CacheVector with a given initial capacity.
     *
     * @param size Initial capacity of vector.
     **/
     CacheVector(int size) { super(size); }

     /**
      * Create a new CacheVector with default capacity of 10.
      */
     CacheVector( ) { super(); }

    /**
    * Write a single object to a stream
    *
    **/
    static void writeElement(DataOutputStream d, Object o) throws IOException {
         // String and Integer are tested before StreamSerializable, and Date after it. A
         // StreamSerializable Date is therefore written under its class name. Any other type
         // throws, after earlier elements have already been written.
         if (o == null) {
             d.writeUTF("null");
         }
         else if (o instanceof String) {
             d.writeUTF("String");
             d.writeUTF((String)o);
         }
         else if (o instanceof Integer) {
             d.writeUTF("Integer");
             d.writeInt(((Integer)o).intValue());
         }
         else if (o instanceof StreamSerializable) {
             StreamSerializable s = (StreamSerializable)o;
             d.writeUTF(o.getClass().getName());
             s.writeTo(d);
         }
         else if (o instanceof java.util.Date) {
             d.writeUTF("Date");
             d.writeLong(((java.util.Date)o).getTime());
         }
         else {
             throw new IOException("Invalid element class cached! class=" + o.getClass().toString());
         }
    }

    /**
    * Replace the contents from a stream
    *
    **/
    public void readFrom(DataInputStream d, Object a) throws IOException {
        try {
            String tag = d.readUTF();
            int n = d.readInt();
            if (!tag.equalsIgnoreCase("Vector")) throw new IOException(
               "Error Vector class " + tag + " is invalid");
            // The size is set first so that setElementAt has a slot for every index up to n-1.
            setSize(n);
            for (int i = 0; i < n; i++) {
                setElementAt(readElement(d, a), i);
            }
        } catch (EOFException ex) {
            throw new IOException("Unexpected EOF reading cache " + ex);
        }
        catch (IOException ex) {
            throw new IOException("Error reading cache "+ex);
        }
    }

    /**
     * Deserialize by creating a vector and calling read method.
     *
     * @param d DataInputStream to read from.
     * @param a Object to pass to sub-objects.
     * @exception IOException if an error occurs reading from the stream.
     */
    CacheVector(DataInputStream d, Object a) throws IOException {
        readFrom(d, a);
    }

}
