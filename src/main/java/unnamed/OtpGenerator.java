/*
 * Computes HOTP-style one-time codes. An HMAC over an 8-byte big-endian counter, optionally
 * preceded by extra data, is truncated to 31 bits. The result is reduced to a set number of
 * decimal digits and left-padded with zeros. It also computes the Luhn check digits that validate
 * activation key blocks.
 */
package unnamed;

public final class OtpGenerator {

	private static final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000,
			1000000, 10000000, 100000000 };

	/**
	 * Entry d is the digit sum of 2*d, e.g. 7 doubles to 14, which counts as 5.
	 */
	private static final int[] luhnTable = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

	private static byte[] hmac(byte[] key, byte[] message) {
		Hasher digest = new Hasher();
		Hmac mac = new Hmac(digest);
		mac.init(new KeyBlock(key));
		mac.update(message, 0, message.length);
		// The result is fixed at 20 bytes, so the offset rules below assume a 20-byte HMAC.
		byte[] output = new byte[20];
		mac.doFinal(output, 0);
		return output;
	}

	public static String truncatedOtp(byte[] key, long counter, int digits,
			int offsetHint) {
		byte[] counterBytes = new byte[8];
		for (int i = counterBytes.length - 1; i >= 0; i--) {
			counterBytes[i] = (byte) (counter & 0xFF);
			counter >>= 8;
		}

		byte[] full = OtpGenerator.hmac(key, counterBytes);

		// The low nibble of the last byte picks 0 to 15 unless offsetHint is in 0 to 15, in which
		// case the hint wins; Token's default of 16 falls back to the nibble.
		int offset = full[full.length - 1] & 0x0F;
		if (0 <= offsetHint && offsetHint < full.length - 4) {
			offset = offsetHint;
		}

		// The top bit is masked so the value is non-negative, and digits indexes powersOfTen, so
		// it must be 0 to 8.
		int codeInt = (full[offset] & 0x7F) << 24
				| (full[offset + 1] & 0xFF) << 16
				| (full[offset + 2] & 0xFF) << 8 | full[offset + 3] & 0xFF;

		String code = Integer.toString(codeInt % powersOfTen[digits]);
		while (code.length() < digits) {
			code = "0" + code;
		}
		return code;
	}

	public static String generateWithData(byte[] key, long counter,
			byte[] extraData, int digits, int offsetHint) {
		// The extraData bytes keep their positions at the front, and the counter fills the last
		// eight bytes.
		byte[] input = new byte[8 + extraData.length];
		for (int i = input.length - 1; i >= 0; i--) {
			if (input.length - i <= 8) {
				input[i] = (byte) (counter & 0xFF);
				counter >>= 8;
			} else {
				input[i] = extraData[i];
			}
		}

		byte[] full = OtpGenerator.hmac(key, input);

		int offset = full[full.length - 1] & 0x0F;
		if (0 <= offsetHint && offsetHint < full.length - 4) {
			offset = offsetHint;
		}

		int codeInt = (full[offset] & 0x7F) << 24
				| (full[offset + 1] & 0xFF) << 16
				| (full[offset + 2] & 0xFF) << 8 | full[offset + 3] & 0xFF;

		String code = Integer.toString(codeInt % powersOfTen[digits]);
		while (code.length() < digits) {
			code = "0" + code;
		}
		return code;
	}

	/**
	 * Checks digitCount digits from the low end, doubling the rightmost; the result makes the sum
	 * a multiple of 10.
	 */
	public static int luhnCheckDigit(long payload, int digitCount) {
		int sum = 0;
		boolean doubleIt = true;

		while (0 < digitCount--) {
			int digit = (int) (payload % 10);
			payload /= 10;

			if (doubleIt) {
				digit = luhnTable[digit];
			}

			sum += digit;
			doubleIt = !doubleIt;
		}

		// E.g. 1234567 gives a sum of 26 and a check digit of 4; a sum already divisible by 10
		// gives 0.
		int mod = sum % 10;
		if (mod > 0) {
			mod = 10 - mod;
		}
		return mod;
	}
}
