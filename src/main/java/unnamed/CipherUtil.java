package unnamed;

/*
 * Generate encryption key from value loaded into memory and calls helper class
 * to encrypt or decrypt the input.
 */
public final class CipherUtil {

  private CipherUtil() {}

  public static byte[] deriveKey(byte[] stored, String pin) throws Exception {
    try {
      // The decoded text must have at least 4 characters; the key is its last 4 characters, then
      // the PIN, then its first 2.
      String storedText = new String(CodecUtil.decode(stored));
      String key = storedText.substring(storedText.length() - 4, storedText.length()) + pin
          + storedText.substring(0, 2);
      try {
        return HashFunction.digestBytes(key);
      } catch (Exception e) {
        throw new Exception("Failed to generate cryptographic hash");
      }
    } catch (Exception e) {
      throw new Exception("Failed to generate cryptographic key");
    }
  }

  public static byte[] encrypt(byte[] key, byte[] data) {
    BlockCipher cipher = new BlockCipher();
    KeyBlock keyBlock = new KeyBlock(key);
    int blockLen = BlockCipher.blockSize();
    // Rounds up to whole blocks; with a 16-byte block, 17 bytes give 2 blocks. An empty array
    // gives 1 block.
    int nBlocks = (data.length - 1) / blockLen + 1;
    byte[] outBuf = new byte[nBlocks * blockLen];
    byte[] buffer = new byte[nBlocks * blockLen];
    cipher.init(true, keyBlock);
    // The tail of the last block is left as zeros, so the output is always a multiple of the block
    // size.
    System.arraycopy(data, 0, buffer, 0, data.length);
    for (int block = 0; block < nBlocks; ++block) {
      cipher.processBlock(buffer, blockLen * block, outBuf, blockLen * block);
    }
    return outBuf;
  }

  public static byte[] decrypt(byte[] key, byte[] data) {
    BlockCipher cipher = new BlockCipher();
    KeyBlock keyBlock = new KeyBlock(key);
    int blockLen = BlockCipher.blockSize();
    // The input length should be a multiple of the block size, or the last block reads past the
    // end of data.
    int nBlocks = (data.length - 1) / blockLen + 1;
    byte[] result = new byte[nBlocks * blockLen];
    cipher.init(false, keyBlock);
    for (int block = 0; block < nBlocks; ++block) {
      cipher.processBlock(data, blockLen * block, result, blockLen * block);
    }
    return result;
  }
}
