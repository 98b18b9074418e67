/*
 * Buffers input into 4-byte words and hands each full word to processWord; finish appends a 0x80
 * byte, zero-pads to the next word boundary, then passes the message length in bits to
 * processLength and calls finishBlock.
 */
package unnamed;

public abstract class BlockDigest implements Digest {

  /**
   * Words are 4 bytes long.
   */
  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  private long byteCount;

  public final void updateByte(byte in) {
    buffer[bufferPos++] = in;
    if (bufferPos == buffer.length) {
      processWord(buffer, 0);
      bufferPos = 0;
    }
    byteCount++;
  }

  /**
   * A partly filled buffer is drained byte by byte first; whole words then go straight from the
   * input, leaving one to four bytes for the final byte loop.
   */
  public final void update(byte[] in, int off, int length) {
    while ((bufferPos != 0) && (length > 0)) {
      updateByte(in[off]);
      off++;
      length--;
    }

    while (length > buffer.length) {
      processWord(in, off);
      off += buffer.length;
      length -= buffer.length;
      byteCount += buffer.length;
    }
    while (length > 0) {
      updateByte(in[off]);
      off++;
      length--;
    }
  }

  public final void finish() {
    long bitLength = byteCount << 3;
    updateByte((byte) 128);
    while (bufferPos != 0) {
      updateByte((byte)0);
    }

    processLength(bitLength);
    finishBlock();
  }

  public void reset() {
    byteCount = 0;

    bufferPos = 0;
    for(int i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
  }

  public abstract void processWord(byte[] b, int off);
  public abstract void processLength(long len);
  public abstract void finishBlock();
}
