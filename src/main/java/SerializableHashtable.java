/*
 * A Hashtable that writes and reads itself as a "Hashtable" tag, an entry count, and then
 * alternating keys and values, using CacheVector's element helpers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class SerializableHashtable extends Hashtable implements StreamSerializable {
    public void writeTo(DataOutputStream b) throws IOException {
        int s = size();

        b.writeUTF("Hashtable");
        // The count comes before the entries, so a reader knows how many key/value pairs follow.
        b.writeInt(s);

        Enumeration e = keys();

        while (e.hasMoreElements()) {
            Object element = e.nextElement();

            CacheVector.writeElement(b, element);
            CacheVector.writeElement(b, get(element));
        }
    }

    SerializableHashtable(int size) {
        super(size);
    }

    SerializableHashtable() {
    }

    public void readFrom(DataInputStream b, Object userData) throws IOException {
        try {
            String tagString = b.readUTF();
            int size = b.readInt();

            // The tag is compared without regard to case, and only after the count has been read.
            if (!tagString.equalsIgnoreCase("Hashtable"))
                throw new IOException("Error HashTable class " + tagString + " is invalid");

            for (int i = 0; i < size; i++) {
                Object key = CacheVector.readElement(b, userData);
                Object value = CacheVector.readElement(b, userData);

                // Entries are added to whatever the table already holds, and a repeated key keeps
                // the last value read.
                put(key, value);
            }
        } catch (EOFException ce) {
            throw new IOException("Unexpected EOF reading cache " + ce);
        } catch (IOException ie) {
            // Other IOExceptions, including the tag check above, are wrapped again with "Error
            // reading cache".
            throw new IOException("Error reading cache " + ie);
        }
    }

    SerializableHashtable(DataInputStream b, Object userData) throws IOException {
        readFrom(b, userData);
    }
}
