package unnamed;

/**
 * HMAC (RFC 2104) over a Digest with 64-byte blocks.
 */
public final class Hmac {

	private static final int BLOCK_LENGTH = 64;

	private final Digest digest;
	private final byte[] outerPad = new byte[BLOCK_LENGTH];

	public Hmac(Digest digest) {
		this.digest = digest;
	}

	/**
	 * A key longer than one block is hashed first; a shorter one is padded with zeros.
	 */
	public final void init(KeyBlock key) {
		byte[] keyBytes = key.data;
		digest.reset();
		if (keyBytes.length > BLOCK_LENGTH) {
			digest.update(keyBytes, 0, keyBytes.length);
			keyBytes = new byte[digest.getDigestLength()];
			digest.doFinal(keyBytes, 0);
		}
		// innerPad starts as zeros, so a key shorter than 64 bytes ends up padded with zeros.
		byte[] innerPad = new byte[BLOCK_LENGTH];
		System.arraycopy(keyBytes, 0, innerPad, 0, keyBytes.length);
		for (int i = 0; i < BLOCK_LENGTH; i++) {
			outerPad[i] = (byte) (innerPad[i] ^ 0x5c);
			innerPad[i] ^= 0x36;
		}
		// Only init feeds innerPad, and doFinal does not feed it again. Each new message therefore
		// needs init first.
		digest.update(innerPad, 0, BLOCK_LENGTH);
	}

	public final void update(byte[] in, int off, int len) {
		digest.update(in, off, len);
	}

	public final int doFinal(byte[] out, int off) {
		byte[] inner = new byte[digest.getDigestLength()];
		// The inner hash is finished before outerPad goes in. The result is H(outerPad ||
		// H(innerPad || message)).
		digest.doFinal(inner, 0);
		digest.update(outerPad, 0, BLOCK_LENGTH);
		digest.update(inner, 0, inner.length);
		return digest.doFinal(out, off);
	}
}
