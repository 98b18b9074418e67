package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The rules the codes rest on, through the project's own classes.
 */
public class RulesTest {

	@Test
	public void hotpMatchesRfc4226() {
		// These are RFC 4226's HOTP values for counters 0 to 9.
		String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922",
				"162583", "399871", "520489" };
		for (int counter = 0; counter < expected.length; counter++)
			assertEquals(expected[counter],
					OtpGenerator.truncatedOtp("12345678901234567890".getBytes(), counter, 6, -1));
		// An offset hint from 0 to 15 replaces the dynamic offset, which is 0 for counter 0.
		assertEquals("455891", OtpGenerator.truncatedOtp("12345678901234567890".getBytes(), 0, 6, 4));
	}

	@Test
	public void pbkdf2MatchesRfc6070() throws Exception {
		KeyDerivation kdf = new KeyDerivation();
		assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6",
				hex(kdf.pbkdf2("password".getBytes(), "salt".getBytes(), 1, 20)));
		assertEquals("4b007901b765489abead49d926f721d065a429c1",
				hex(kdf.pbkdf2("password".getBytes(), "salt".getBytes(), 4096, 20)));
		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
				hex(kdf.pbkdf2("passwordPASSWORDpassword".getBytes(),
						"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25)));
	}

	@Test
	public void cipherRoundTripUnderDerivedKey() throws Exception {
		byte[] key = CipherUtil.deriveKey("0123456789abcdef0123456789abcdef".getBytes(), "1234");
		byte[] data = "seventeen bytes!!".getBytes();
		byte[] sealed = CipherUtil.encrypt(key, data);
		// 17 bytes seal into two 16-byte blocks: 32 bytes.
		assertEquals(32, sealed.length);
		byte[] opened = CipherUtil.decrypt(key, sealed);
		// The opened data keeps the padded length, so only the first 17 bytes are compared.
		assertEquals(new String(data), new String(opened, 0, data.length));
		// A PIN one digit off gives different bytes instead of an error.
		assertNotEquals(hex(opened), hex(CipherUtil.decrypt(CipherUtil.deriveKey(
				"0123456789abcdef0123456789abcdef".getBytes(), "1235"), sealed)));
	}

	@Test
	public void luhnCheckDigit() {
		// 7992739871 gives check digit 3.
		assertEquals(3, OtpGenerator.luhnCheckDigit(7992739871L, 10));
		// Zero gives check digit 0.
		assertEquals(0, OtpGenerator.luhnCheckDigit(0L, 7));
	}

	@Test
	public void randomLongsAreNotZero() {
		assertNotEquals(0L, new SecureRandomGenerator().nextLong());
	}

	static String hex(byte[] data) {
		return new String(CodecUtil.encode(data));
	}
}
