/*
 * Produces random bytes from a running digest: seeds and counters are absorbed into it, output is
 * read from finished digest blocks, and a shared instance reseeded with the clock serves
 * nextBytes.
 */
package unnamed;

import java.util.Random;

/*
 * Digest-based pseudorandom generator used instead of the default Random.
 */
public final class SecureRandomGenerator extends Random {

  private static SecureRandomGenerator shared;
  private long counter;
  private Hasher digest;
  private byte[] block;
  private byte[] intBuffer;
  private byte[] longBuffer;

  static {
    shared = new SecureRandomGenerator();
  }

  public SecureRandomGenerator() {
    super(0L);
    this.counter = 1L;
    this.digest = new Hasher();
    this.block = new byte[this.digest.getDigestLength()];
    this.intBuffer = new byte[4];
    this.longBuffer = new byte[8];
    this.setSeed(System.currentTimeMillis());
  }

  public static byte[] nextBytes(int size) {
    byte[] nextBytes = new byte[size];
    SecureRandomGenerator.shared.setSeed(System.currentTimeMillis());
    SecureRandomGenerator.shared.fill(nextBytes);
    return nextBytes;
  }

  private void absorb(byte[] input) {
    this.digest.update(input, 0, input.length);
  }

  /**
   * Copies digest output into target, refreshing the block from the next counter and the old block
   * when it runs out; afterwards both are absorbed again so the next call starts from a different
   * state.
   */
  private void fill(byte[] target) {
    int cursor = 0;
    this.digest.doFinal(this.block, 0);
    for (int dstCursor = 0; dstCursor != target.length; ++dstCursor) {
      if (cursor == this.block.length) {
        this.absorb(this.toBytes(this.counter++));
        this.digest.update(this.block, 0, this.block.length);
        this.digest.doFinal(this.block, 0);
        cursor = 0;
      }
      target[dstCursor] = this.block[cursor++];
    }
    this.absorb(this.toBytes(this.counter++));
    this.digest.update(this.block, 0, this.block.length);
  }

  public final void setSeed(long seed) {
    // The zero check lets the setSeed call made from super(0L) return before digest is assigned.
    if (seed != 0L) {
      this.absorb(this.toBytes(seed));
    }
  }

  public final int nextInt() {
    this.fill(this.intBuffer);
    int result = 0;
    for (int i = 0; i < 4; ++i) {
      result = (result << 8) + (this.intBuffer[i] & 0xFF);
    }
    return result;
  }

  public final int next(int bits) {
    // Reads just enough bytes for the requested bits, then masks. Example: bits 12 reads 2 bytes
    // and keeps the low 12 bits.
    int bytes = (bits + 7) / 8;
    byte[] buffer = new byte[bytes];
    this.fill(buffer);
    int result = 0;
    for (int i = 0; i < bytes; ++i) {
      result = (result << 8) + (buffer[i] & 0xFF);
    }
    // The shift is done in long, so for bits = 32 the mask keeps all 32 bits.
    int mask = (int) ((1L << bits) - 1);
    result &= mask;
    return result;
  }

  /**
   * Writes least significant byte first into the reused longBuffer, so each result must be
   * absorbed before the next call.
   */
  private byte[] toBytes(long num) {
    for (int i = 0; i != 8; ++i) {
      this.longBuffer[i] = (byte) num;
      num >>>= 8;
    }
    return this.longBuffer;
  }
}
