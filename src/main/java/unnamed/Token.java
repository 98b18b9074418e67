/*
 * Loads and holds a PIN-protected token's key, counter and code parameters, and persists them in
 * RecordStorage records H001 to H007. The constructor picks the source by mode: 1 parses a bundled
 * resource, 2 reads the key and counter written by saveToken, and 3 and 4 read the records
 * rotateKey writes. A wrong PIN raises TokenException code 1, and any other load failure raises
 * code 2. Once ready, nextCounter hands out and saves successive counters, and getDerivedKey
 * returns a copy of the key.
 */
package unnamed;

import java.io.InputStream;

public final class Token {

	private byte[] header;
	private byte[] expectedHash;
	private byte[] derivedKey;
	private byte[] storedHash;
	private byte[] sharedKey;
	private long counter;
	public byte digits;
	public byte truncationOffset;
	public byte tokenType;
	private byte timeStep;
	/**
	 * Gates nextCounter and getDerivedKey; set only by setDefaults and by a passing
	 * validateFields.
	 */
	private boolean ready = false;
	private byte[] pinKey;
	private int loadMode;

	public Token(int mode, String pin) throws TokenException {
		sharedKey = new byte[16];
		header = new byte[2];
		expectedHash = new byte[32];

		loadMode = mode;
		derivedKey = new byte[32];

		if (load(pin)) {
			ready = true;
			return;
		}

		throw new TokenException(2);
	}

	/**
	 * Writes the PIN hash to H001 and a random 32-byte value to H004. Writes the key to H002 and
	 * the counter to H003 with a key derived from the PIN. Any exception yields false.
	 */
	public static final boolean saveToken(String pin, String key, long counter) {
		try {
			byte[] pinHash = HashFunction.digestBytes(pin);
			byte[] pinKeyBytes = RecordStorage.derivePinKey(pin);

			byte[] token = SecureRandomGenerator.nextBytes(32);

			RecordStorage.writeRecord("H004", token);
			RecordStorage.writeRecord("H001", pinHash);
			RecordStorage.writeRecord("H002", key.getBytes(), pinKeyBytes);
			RecordStorage.writeRecord("H003", RecordStorage.longToBytes(counter),
					pinKeyBytes);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Used by mode 2: six digits, offset 16 so OtpGenerator truncates dynamically, and type 1 with
	 * 30-second steps.
	 */
	private void setDefaults() {
		digits = 6;
		truncationOffset = 16;
		tokenType = 1;
		timeStep = 30;
		ready = true;
	}

	private final void saveCounter() {
		RecordStorage.writeRecord("H003", RecordStorage.longToBytes(counter),
				pinKey);
	}

	/**
	 * If H004 differs from storedHash or cannot be read, storedHash is written there and the
	 * bundled counter is kept; otherwise the counter saved in H003 replaces it.
	 */
	private final void syncCounter() {
		try {

			String saved = new String(CodecUtil.encode(RecordStorage
					.readRecord("H004")));
			String current = new String(CodecUtil.encode(storedHash));

			if (saved.compareTo(current) != 0) {

				RecordStorage.writeRecord("H004", storedHash);
				return;
			}

			byte[] stored = RecordStorage.readRecord("H003", pinKey);
			counter = RecordStorage.bytesToLong(stored);
		} catch (Exception e) {
			RecordStorage.writeRecord("H004", storedHash);
			return;
		}
	}

	/**
	 * Checks the 'J',1 header and that the PIN hashes to the next 32 bytes; data shorter than 34
	 * bytes throws inside the try and returns false.
	 */
	public static final boolean verifyToken(byte[] tokenData, String pin) {
		try {
			byte[] hdr = new byte[2];
			byte[] expHash = new byte[32];

			if (tokenData == null) {
				return false;
			}

			System.arraycopy(tokenData, 0, hdr, 0, 2);

			if (hdr[0] != 'J' || hdr[1] != 1) {
				return false;
			}

			System.arraycopy(tokenData, 2, expHash, 0, 32);

			String computed = HashFunction.hashString(pin);
			String expected = new String(CodecUtil.encode(expHash));

			if (computed.compareTo(expected) != 0) {
				return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Layout: 2-byte header, 32-byte PIN hash, 32-byte stored hash and 48 encrypted bytes. Those
	 * decrypt to a 32-byte key, an 8-byte counter and parameter bytes 40 to 43. Any short read
	 * returns false.
	 */
	private final boolean readToken(InputStream stream, String pin) throws TokenException {
		try {
			int n = stream.read(header, 0, 2);
			if (n != 2) {
				return false;
			}

			if (header[0] != 'J' || header[1] != 1) {
				return false;
			}

			n = stream.read(expectedHash, 0, 32);
			if (n != 32) {
				return false;
			}

			String computed = HashFunction.hashString(pin);
			String expected = new String(CodecUtil.encode(expectedHash));

			if (computed.compareTo(expected) != 0) {
				// Only a PIN mismatch escapes as an exception; it is rethrown below so the caller
				// can tell a wrong PIN from bad data.
				throw new TokenException(1);
			}

			storedHash = new byte[32];

			n = stream.read(storedHash, 0, 32);
			if (n != 32) {
				return false;
			}

			byte[] encKeys = new byte[48];
			n = stream.read(encKeys, 0, 48);
			if (n != 48) {
				return false;
			}

			pinKey = CipherUtil.deriveKey(storedHash, pin);

			byte[] plainKeys = CipherUtil.decrypt(pinKey, encKeys);

			System.arraycopy(plainKeys, 0, derivedKey, 0, 32);

			byte[] counterBytes = new byte[8];
			System.arraycopy(plainKeys, 32, counterBytes, 0, 8);
			counter = RecordStorage.bytesToLong(counterBytes);

			// Must run after the counter is decoded, because it may replace it with the one saved
			// in H003.
			syncCounter();

			digits = plainKeys[40];
			truncationOffset = plainKeys[41];
			tokenType = plainKeys[42];
			timeStep = plainKeys[43];

			return validateFields();
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Digits must be 6 or 8, the offset at most 16 and the type 0, 1 or 2; only type 1 restricts
	 * the step to 30 or 60 seconds.
	 */
	private final boolean validateFields() {
		if (digits != 6 && digits != 8) {
			return false;
		}

		// truncationOffset is a signed byte, so negative values also pass this check.
		if (truncationOffset > 16) {
			return false;
		}

		if (tokenType != 1 && tokenType != 0 && tokenType != 2) {
			return false;
		}

		if (tokenType == 1) {
			if (timeStep != 30 && timeStep != 60) {
				return false;
			}
		}

		ready = true;
		return true;
	}

	/**
	 * Compares the PIN's hash with the one saved in H001; a missing record returns false.
	 */
	private static boolean checkPin(String pin) {
		try {
			byte[] stored = RecordStorage.readRecord("H001");

			String computed = HashFunction.hashString(pin);
			String expected = new String(CodecUtil.encode(stored));

			if (computed.compareTo(expected) != 0) {
				return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Mode 2: the H002 record is unwrapped into derivedKey, and fixed defaults replace stored
	 * parameters.
	 */
	private boolean initFromPin(String pin) throws TokenException {
		try {
			if (!checkPin(pin)) {
				throw new TokenException(1);
			}

			pinKey = RecordStorage.derivePinKey(pin);

			sharedKey = RecordStorage.readRecord("H002", pinKey);

			derivedKey = RecordStorage.unwrapData(sharedKey);

			byte[] counterData = RecordStorage.readRecord("H003", pinKey);
			counter = RecordStorage.bytesToLong(counterData);

			setDefaults();
			return true;
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Modes 3 and 4 read the H006 key, H003 counter and H007 parameters, each with the PIN-derived
	 * key, in the layout rotateKey writes.
	 */
	private boolean loadExisting(String pin) throws TokenException {
		try {
			if (!checkPin(pin)) {
				throw new TokenException(1);
			}

			pinKey = RecordStorage.derivePinKey(pin);

			derivedKey = RecordStorage.readRecord("H006", pinKey);

			byte[] counterData = RecordStorage.readRecord("H003", pinKey);
			counter = RecordStorage.bytesToLong(counterData);

			byte[] params = RecordStorage.readRecord("H007", pinKey);

			digits = params[0];
			truncationOffset = params[1];
			tokenType = params[2];
			timeStep = params[3];

			return validateFields();
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean load(String pin) throws TokenException {
		// The resource stream is only used by mode 1, and is closed in every mode.
		InputStream stream = this.getClass().getResourceAsStream("/infotoken/token.dat");

		try {
			switch (loadMode) {
			case 1:
				return readToken(stream, pin);

			case 2:
				return initFromPin(pin);

			case 3:
			case 4:
				return loadExisting(pin);
			}
			return false;
		} finally {
			// Without bundled data the stream is null, which this catch also covers.
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Zero is replaced by 1 so that UsageTimerTask, which divides by the result, never divides by
	 * zero; e.g. 30 gives 30000 ms.
	 */
	public final int getStepMillis() {
		if (timeStep == 0) {
			timeStep = 1;
		}
		return timeStep * 1000;
	}

	/**
	 * Returns the current value and saves the incremented one to H003, so each call yields a new
	 * counter; 0 when not ready.
	 */
	public final long nextCounter() {
		if (!ready) {
			return 0;
		}
		long current = counter;
		counter += 1;
		saveCounter();
		return current;
	}

	public final byte[] nextCounterBytes() {
		return RecordStorage.longToBytes(nextCounter());
	}

	/**
	 * Returns a copy, all zeros when not ready.
	 */
	public final byte[] getDerivedKey() {
		byte[] output = new byte[32];
		if (ready) {
			System.arraycopy(derivedKey, 0, output, 0, 32);
		}
		return output;
	}

	/**
	 * Re-saves the key, counter and parameters under a key derived from newPin in the H006 and
	 * H007 layout; a hashing failure returns before any record is written.
	 */
	public final void rotateKey(String newPin) {
		try {
			expectedHash = HashFunction.digestBytes(newPin);
		} catch (Exception e) {
			return;
		}

		byte[] newPinKey = RecordStorage.derivePinKey(newPin);

		RecordStorage.writeRecord("H001", expectedHash);
		RecordStorage.writeRecord("H006", derivedKey, newPinKey);
		RecordStorage.writeRecord("H003", RecordStorage.longToBytes(counter), newPinKey);
		RecordStorage.writeRecord("H004", storedHash);

		byte[] params = new byte[4];
		params[0] = digits;
		params[1] = truncationOffset;
		params[2] = tokenType;
		params[3] = timeStep;

		RecordStorage.writeRecord("H007", params, newPinKey);
	}
}
