import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// An output buffer whose writes are synchronized on the owning proxy socket.

class SynchronizedByteBuffer extends ByteArrayOutputStream
{
   HttpProxySocket owner;

   // Not synchronized itself; callers should hold the owner's lock.
   void flushTo(OutputStream output) throws IOException
   {
      // Pending bytes go out in one call. reset follows, so a failed write leaves them buffered.
      if (this.count > 0)
      {
         if (HttpProxySocket.debugLevel > 0)
         System.out.println("writing data: count=" + count
                    + ", data=" + new String(this.buf, 0, 0, count));
         output.write(this.buf, 0, count);
      }
      this.reset();
   }

   SynchronizedByteBuffer(HttpProxySocket owner)
   {
      // Starts at 128 bytes and grows as needed.
      super(128);
      this.owner = owner;
   }

   public void write(byte []b, int off, int len)
   {
      // Locks the owner so writes do not interleave with code holding the same lock.
      synchronized(owner)
      {
         super.write(b, off, len);
      }
   }

   /**
    * Bytes leave only through flushTo.
    */
   public void flush() throws IOException
   {
      // do nothing
   }

   public void close() throws IOException
   {
      // Closing calls the owner's exchange with "data" and keeps the buffer's contents.
      owner.exchange("data");
   }

   public void write(int b)
   {
      synchronized(owner)
      {
         super.write(b);
      }
   }

   public int pendingCount()
   {
      return this.count;
   }
}
