import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Implements an InputStream that treats the underlying file as if it
 * were encrypted.  Data can be read from the
 * encrypted stream in blocks or bytes.
 **/
class DecryptingInputStream extends BufferedInputStream {
   private SymmetricCipher cipher;

   /**
    * Skip for this class is not yet implemented.  Throws IOException if used.
    *
    * @throws IOException
    **/
   public synchronized long skip(long n) throws IOException {
      throw new IOException("skip() not yet implemented");
   }

   /**
    * Mark is not supported by this stream.
    *
    * @return always false.
    **/
   public boolean markSupported() { return false; }

   /**
    * Create a new DecryptingInputStream to read from an encrypted file stream.
    *
    * @param in the underlying input stream that contains the encrypted data.
    * @param key the key to use to decrypt with.
    * @param bufSize the buffer size to use.
    *
    * @exception IOException if an file cannot be read or is the wrong length.
    **/

   DecryptingInputStream (InputStream in, String key, int bufSize) throws IOException {
      // The buffer is rounded up to the next multiple of 8 above bufSize, so 128 becomes 136 and
      // 130 becomes 136. The pushback wrapper lets fillBuffer peek one byte to spot the last
      // block.
      super(new PushbackInputStream(in), bufSize + 8 - (bufSize % 8));
      byte[] iv = new byte[8];
      cipher = new SymmetricCipher();
      // 16 bytes is the 8-byte header block plus at least one data block. The check uses
      // available(), that is, bytes readable without blocking.
      int total = 16;
      if (in.available() < total)
         throw new IOException("Encrypted input file must contain at least "+
            total + " bytes");
      cipher.allocate(16);
      byte[] k = new byte[key.length()];
      key.getBytes(0, key.length(), k, 0);
      cipher.expandKey(k);
      // The raw key bytes are zeroed once the cipher has expanded them.
      for (int j= 0; j < key.length(); j++) k[j] = (byte)0;
      k = null;
      // The first 8 bytes of the stream become the IV, so data reading starts at the next block.
      in.read(iv);
      cipher.setIv(iv);
      iv = null;
   }

   /**
    * Create a new DecryptingInputStream to read from an encrypted file stream.
    *
    * @param in the underlying input stream that contains the encrypted data.
    * @param key the key to use to decrypt with.
    *
    * @exception IOException if an file cannot be read or is the wrong length.
    **/
   DecryptingInputStream (InputStream in, String key) throws IOException {
        this(in, key, 128);
    }

  /**
   * Reads one byte from the encrypted file.  If no bytes are available at
   * end-of-file, -1 is returned.
   *
   * @exception IOException if an error occurs.
   **/
   public synchronized int read() throws IOException {
      if (pos >= count)  {
         fillBuffer();
         if (pos >= count) return -1;
      }
      // The mask returns the byte as 0 to 255, keeping -1 free to mean end of stream.
      return buf[pos++] & 0xff;
   }

   /**
    * Read the next filled block from the file and decrypt it in "buf".
    * "Pos" is set to zero, and "count" is set to remaining length
    * (less than 8 at end).
    */
   private boolean atEnd = false;
   /**
    * Decrypts whole 8-byte blocks while another block still fits in buf. When the peeked next byte
    * is -1, the block is the last one, and its final byte x gives the pad length (1 to 8); only
    * 8-x bytes are kept. For example, 5 data bytes carry x=3. x=8 means the whole block is
    * padding.
    */
   private void fillBuffer() throws IOException {
      byte[] dat = new byte[8];
      if (atEnd) return;
      pos = 0;
      count = 0;
      while (pos + count <= buf.length-8 && ! atEnd) {
         int n = in.read(dat);
         if (n < 0)
            throw new IOException(
               "Error read past logical end of file");
         // A read shorter than 8 bytes is treated as a bad file length, even if more bytes would
         // follow later.
         if (n != 8)
            throw new IOException(
               "Error encrypted file must be multiple of "+8+" in length");
         cipher.decryptBlock(dat);
         int next = in.read();
         if (next >= 0) ((PushbackInputStream) in).unread(next);
         if (next < 0) {
            byte x = dat[7];
            if (x == 8) { atEnd = true; return; }
            System.arraycopy(dat, 0, buf, pos+count, 8-x);
            count += 8-x;
            atEnd = true;
         }
         else {
            System.arraycopy(dat, 0, buf, pos+count, 8);
            count += 8;
         }
      }
   }

   /**
    * Read the next N bytes from the file.
    * The number of bytes read may be less than the number requested.
    *
    * @param data where to put the data read.
    * @param offset where in 'data' array to put the bytes.
    * @param count how many bytes to read.
   * @exception IOException if an error occurs.
    **/
   public synchronized int read(byte[] data, int offset, int count) throws IOException {
      // Returns only what is already buffered, so the result can be shorter than count. -1 comes
      // only when a refill yields nothing.
      int n = this.count - pos;
      if (n <= 0) {
         fillBuffer();
         n = this.count - pos;
         if (n <= 0) return -1;
      }
      int c = n < count ? n : count;
      System.arraycopy(buf, pos, data, offset, c);
      pos += c;
      return c;
    }

}
