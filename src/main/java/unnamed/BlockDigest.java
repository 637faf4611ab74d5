package unnamed;

public abstract class BlockDigest {
   /**
    * 4-byte block size: processBlock always receives 4 bytes.
    */
   private byte[] buffer = new byte[4];
   private int bufferPos = 0;   // position in the cache 'buffer'
   private long byteCount;       // how many bytes processed

   public void update(byte b) {   // update 1 byte
      buffer[bufferPos++] = b;
      if (bufferPos == buffer.length) {   // buffer is full
         processBlock(buffer, 0);        // then process it
         bufferPos = 0;
      }
      byteCount++;
   }

   public void update(byte[] in, int inOff, int len) {
      // Complete a partly filled buffer byte by byte before taking whole blocks from the input.
      for (; (bufferPos != 0) && (len > 0); len--) {  // fill the buffer and process it
         update(in[inOff]);
         inOff++;
      }
      // Strictly greater keeps at least one byte for the buffer, so a full final block goes
      // through update().
      while (len > buffer.length) {   // process whole blocks directly from the input
         processBlock(in, inOff);
         inOff += buffer.length;
         len -= buffer.length;
         byteCount += buffer.length;
      }
      for (; len > 0; len--) {   // buffer the remaining bytes
         update(in[inOff]);
         inOff++;
      }
   }
   
   public abstract int doFinal(byte[] out, int outOff);

 
   protected BlockDigest() {
   }

   public void finish() {
      // Length is recorded before padding so the padding bytes are not counted.
      long bitCount = byteCount << 3;
      update((byte)128);          // pad with one 1 bit
      // Pad with zero bytes until a block boundary, then append the length.
      while (bufferPos != 0) {    // then with 0 bits until at bufferPos==0
         update((byte)0);
      }
      processLength(bitCount);        // then append the length in bits
      compress();
   }

   public void reset() {
      byteCount = 0;
      bufferPos = 0;
      for (int n = 0; n < buffer.length; ++n) {
         buffer[n] = 0;
      }
   }

   protected abstract void processBlock(byte[] buf, int off);

   protected abstract void processLength(long bitCount);

   protected abstract void compress();
}
