/*
 * Encrypts everything written through it in 8-byte blocks with a SymmetricCipher, in the layout
 * DecryptingInputStream reads. The constructor seeds a random IV, expands the key and writes one
 * 8-byte header block before any data. write(int) fills an 8-byte buffer and emits it as soon as
 * it is full. close() pads the final block, clears the key and closes the underlying stream,
 * acting only on its first call.
 */
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Output stream that encrypts its data in 8-byte blocks;
 * the counterpart of DecryptingInputStream.
 **/
class EncryptingOutputStream extends FilterOutputStream {
   private SymmetricCipher cipher;
   private int blockPos;
   private byte[] block;
   private boolean closed;
   EncryptingOutputStream (OutputStream out, String key) throws IOException {
      super(out);
      byte[] iv = new byte[8];
      cipher = new SymmetricCipher();
      cipher.allocate(16);
      // generate 8-byte initialization vector from random #'s
      SecureRandom r = new SecureRandom();
      for (int j = 0; j < 8; j++)
         iv[j] = (byte) r.nextInt();
      cipher.setIv(iv);
      byte[]k = new byte[key.length()];
      key.getBytes(0, key.length(), k, 0);
      cipher.expandKey(k);
      for (int j= 0; j < key.length(); j++) k[j] = (byte)0;
      k = null;
      for (int j = 0; j < 8; j++) iv[j] = (byte)0;
      cipher.encryptBlock(iv);
      out.write(iv);
      iv = null;
      block = new byte[8];
      blockPos = 0;
      closed = false;
   }

   public void write(int b) throws IOException {
      block[(blockPos++)] = (byte)b;
      if (blockPos == 8) {
         cipher.encryptBlock(block);
         out.write(block);
         blockPos = 0;
         for (int i=0; i< 8; i++) block[i] = 0;
      }
   }
   public void write(byte[] b) throws IOException {
      this.write(b, 0, b.length);
   }
   public void write(byte[] b, int offset, int count) throws IOException {
      for (int i = 0; i < count; i++) this.write(b[offset+i]);
   }
   public void flush() throws IOException { out.flush(); }
   public void close() throws IOException {
      if (closed) return;
      closed = true;
      // pad the last block with bytes holding the pad length
      int pad = 8 - blockPos;
      try {
         for (int i = blockPos; i < 8; i++) {
             this.write(pad);
         }
      } finally {
         cipher.clearKey();
         out.close();
      }
   }
   public void finalize() {
       try {
          this.close();
       }
       catch (IOException e) {
       }
   }

}
