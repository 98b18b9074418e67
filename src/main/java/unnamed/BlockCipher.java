package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES with 16-byte blocks, the work handed on to Bouncy Castle's AES engine.
 */
public final class BlockCipher {

	private final org.bouncycastle.crypto.BlockCipher engine = AESEngine.newInstance();

	/**
	 * AES always works on 16-byte blocks, whatever the key length.
	 */
	public static int blockSize() {
		return 16;
	}

	public final void init(boolean encrypting, KeyBlock key) {
		// init must come before processBlock. The key's length picks the AES variant: 16, 24 or 32
		// bytes.
		engine.init(encrypting, new KeyParameter(key.data));
	}

	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		return engine.processBlock(in, inOff, out, outOff);
	}
}
