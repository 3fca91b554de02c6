import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// An output buffer whose writes are synchronized on the owning session.

class SynchronizedByteBuffer extends ByteArrayOutputStream
{
   HttpProxySocket session;

   // Not synchronized itself; callers should hold the session lock.
   void flushTo(OutputStream output) throws IOException
   {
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
      super(128);
      this.session = owner;
   }

   public void write(byte []b, int off, int len)
   {
      synchronized(session)
      {
         super.write(b, off, len);
      }
   }

   public void flush() throws IOException
   {
      // do nothing
   }

   public void close() throws IOException
   {
      session.exchange("data");
   }

   public void write(int b)
   {
      synchronized(session)
      {
         super.write(b);
      }
   }

   public int pendingCount()
   {
      return this.count;
   }
}
