/*
 * Derives key bytes from a password and salt with PBKDF2-style chaining, where each HMAC call
 * builds a new Hmac over the shared Hasher. pbkdf2 fills the output one digest-sized block at a
 * time. For each block it hashes the salt plus the block index as four big-endian bytes, then
 * repeatedly re-hashes the previous result. Every result is XORed into that block.
 */
package unnamed;

public final class KeyDerivation {

	private int digestLength;
	private Hasher digest;

	public KeyDerivation() {
		digest = new Hasher();
		digestLength = digest.getDigestLength();
	}

	private byte[] hmac(byte[] key, byte[] message) {
		Hmac mac = new Hmac(digest);
		byte[] output = new byte[digestLength];
		mac.init(new KeyBlock(key));
		mac.update(message, 0, message.length);
		mac.doFinal(output, 0);
		return output;
	}

	public final byte[] pbkdf2(byte[] password, byte[] salt,
			int iterationCount, int length) throws Exception {
		int iterator;
		byte[] u1 = null;
		byte[] uN = new byte[digestLength];
		int u1Length = salt.length + 4;
		byte[] ui = new byte[u1Length];
		byte[] derivedKey = new byte[length];

		// Caps the output at 29 digests, e.g. 580 bytes with a 20-byte digest.
		if (length > 29 * digestLength) {
			throw new Exception("Derived key too long.");
		}
		if (iterationCount <= 0) {
			throw new Exception("Invalid Iterator specified.");
		}
		if (length <= 0) {
			throw new Exception("Invalid Length specified.");
		}

		// chunks rounds length up to whole digests, and remainder is how much of the last one is
		// used, e.g. length 50 with a 20-byte digest gives 3 chunks and 10 bytes.
		int chunks = ((length - 1) / digestLength) + 1;
		int remainder = length - ((chunks - 1) * digestLength);

		System.arraycopy(salt, 0, ui, 0, salt.length);

		for (int index = 1; index <= chunks; index++) {
			// uN accumulates XORs, so it must be zeroed before each block.
			for (int entry = 0; entry < digestLength; entry++) {
				uN[entry] = 0;
			}

			for (iterator = 1; iterator <= iterationCount; iterator++) {
				if (iterator == 1) {

					ui[salt.length] = (byte) (index >> 24 & 0xFF);
					ui[salt.length + 1] = (byte) (index >> 16 & 0xFF);
					ui[salt.length + 2] = (byte) (index >> 8 & 0xFF);
					ui[salt.length + 3] = (byte) (index & 0xFF);
					u1 = hmac(password, ui);
				} else {
					u1 = hmac(password, u1);
				}

				for (int entry = 0; entry < digestLength; entry++) {
					uN[entry] = (byte) (uN[entry] ^ u1[entry]);
				}
			}

			System.arraycopy(uN, 0, derivedKey, (index - 1) * digestLength,
					index == chunks ? remainder : digestLength);
		}

		return derivedKey;
	}
}
