import java.io.*;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

class CacheCipherTest {

    private static byte[] encrypt(String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new EncryptingOutputStream(bytes, password));
        out.writeUTF("test");
        out.writeInt(143);
        out.writeUTF("a longer line that spans several cipher blocks of eight bytes");
        out.close();
        return bytes.toByteArray();
    }

    @Test
    void readsBackWithThePasswordItWasWrittenWith() throws IOException {
        byte[] data = encrypt("secret");
        assertFalse(new String(data, "ISO-8859-1").contains("cipher blocks"));
        DataInputStream in = new DataInputStream(new DecryptingInputStream(new ByteArrayInputStream(data), "secret"));
        assertEquals("test", in.readUTF());
        assertEquals(143, in.readInt());
        assertEquals("a longer line that spans several cipher blocks of eight bytes", in.readUTF());
    }

    @Test
    void wrongPasswordDoesNotGiveTheDataBack() throws IOException {
        byte[] data = encrypt("secret");
        String first;
        try {
            DataInputStream in = new DataInputStream(new DecryptingInputStream(new ByteArrayInputStream(data), "wrong"));
            first = in.readUTF();
        } catch (Exception e) {
            return;
        }
        assertNotEquals("test", first);
    }
}
