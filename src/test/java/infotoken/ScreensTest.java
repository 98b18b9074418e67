package infotoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.Test;

import unnamed.ActivationKeyScreen;
import unnamed.DataEntryForm;
import unnamed.Keypad;
import unnamed.PinEntryScreen;
import unnamed.RecordStorage;
import unnamed.Token;
import unnamed.TokenException;

/**
 * The rules and error paths the jobs rest on: entry screens, keypad, token loading, record stores.
 */
public class ScreensTest extends Emulator {

	@Test
	public void pinAndDataEntryLimitTheirDigitsAndOfferCommandsByLength() throws Exception {
		start();
		PinEntryScreen pin = new PinEntryScreen();
		// '#' is not a digit. An empty entry offers only Sair.
		pin.keyPressed('#');
		assertEquals("", pin.pin);
		assertEquals("Sair", commands(pin));
		// Seventeen digits are typed and only the first 16 are kept.
		type(pin, "12345678901234567");
		assertEquals("1234567890123456", pin.pin);
		assertEquals("Insira o seu|PIN Token M\u00f3vel|XXXXXXXXXXXXXXXX", text(pin));
		assertEquals("Ok,Limpar", commands(pin));
		pin.clear();
		assertEquals("Sair", commands(pin));

		DataEntryForm data = new DataEntryForm();
		assertEquals("Sair,Sem Dado", commands(data));
		// Five digits offer only Limpar. Ok appears at six, the limit, and a seventh digit is
		// dropped.
		type(data, "12345");
		assertEquals("Limpar", commands(data));
		type(data, "67");
		assertEquals("123456", data.data);
		assertEquals("Limpar,Ok", commands(data));
		data.reset();
		assertEquals("Sair,Sem Dado", commands(data));
	}

	@Test
	public void activationKeyScreenKeepsBlocksWithoutCheckDigitsThenConfirmsThePin() throws Exception {
		start();
		ActivationKeyScreen screen = new ActivationKeyScreen();
		// A ninth digit is dropped. The screen shows the block with its check digit.
		type(screen, block("1234567") + "9");
		assertEquals("Chave de Ativa\u00e7\u00e3o A||" + block("1234567"), text(screen));
		assertFalse(screen.submit());
		assertEquals(1, screen.stage);
		type(screen, block("7654321"));
		assertFalse(screen.submit());
		// Both blocks are kept without their check digits: 7 + 7 = 14 digits.
		assertEquals("12345677654321", screen.activationKey);
		type(screen, "12345678901234567");
		assertEquals(PIN_SCREEN + "XXXXXXXXXXXXXXXX", text(screen));
		assertFalse(screen.submit());
		assertEquals("1234567890123456", screen.expectedPin);
		// A one-digit confirmation does not match, so a new PIN is asked for.
		screen.keyPressed('1');
		assertFalse(screen.submit());
		assertEquals(2, screen.stage);
		for (int entry = 0; entry < 2; entry++) {
			type(screen, "2468");
			assertEquals(entry == 1, screen.submit());
		}
		assertEquals("2468", screen.expectedPin);
	}

	@Test
	public void keypadOpensFromItsImageAndReleasesTheKeyUnderThePointer() throws Exception {
		start();
		// 200 x 220: keys 40 x 20 in two rows from y 180; the 24 x 24 image in the lower right.
		Keypad keypad = new Keypad(200, 220);
		// Before the keypad is opened, a press on a key is not taken and its release gives 0.
		assertFalse(keypad.press(20, 190));
		assertEquals(0, keypad.release(20, 190));
		// A press on the image opens the keypad. Its release gives no digit.
		assertTrue(keypad.press(190, 210));
		assertEquals(0, keypad.release(190, 210));
		assertTrue(keypad.press(20, 190));
		int key = keypad.release(20, 190);
		assertTrue(key >= '0' && key <= '9');
		// x 40 is the edge between the first two keys. The press is taken there, but the release
		// gives no digit.
		assertTrue(keypad.press(40, 190));
		assertEquals(0, keypad.release(40, 190));
		// After a press outside the keys, a press on a key is no longer taken.
		assertTrue(keypad.press(20, 100));
		assertFalse(keypad.press(20, 190));
	}

	@Test
	public void tokenTellsAWrongPinFromAMalformedToken() throws Exception {
		bundle(5, 1, 30);
		start();
		assertEquals(1, new Token(1, "1111").tokenType);
		assertTrue(Token.verifyToken(midlet.tokenData, "1111"));
		assertFalse(Token.verifyToken(midlet.tokenData, "2222"));
		// Code 1 means a wrong PIN. Code 2 means an unknown mode or a malformed token file.
		assertEquals(1, failure(1, "2222"));
		assertEquals(2, failure(7, "1111"));
		FileOutputStream out = new FileOutputStream(BUNDLED);
		// A one-byte file starting with 'K' is malformed.
		out.write('K');
		out.close();
		assertEquals(2, failure(1, "1111"));
	}

	/**
	 * 0 means the token loaded without error.
	 */
	static int failure(int mode, String pin) {
		try {
			new Token(mode, pin);
		} catch (TokenException x) {
			return x.code;
		}
		return 0;
	}

	@Test
	public void recordStoreRoundTripUnderAKey() throws Exception {
		start();
		byte[] key = RecordStorage.derivePinKey("1234");
		assertTrue(RecordStorage.writeRecord("T001", "secret".getBytes(), key));
		assertEquals("secret", new String(RecordStorage.readRecord("T001", key), 0, 6));
		// "secret", stored under a key, reads back as one 16-byte block. Read without the key, it
		// does not give the plain text.
		assertEquals(16, RecordStorage.readRecord("T001").length);
		assertFalse("secret".equals(new String(RecordStorage.readRecord("T001"), 0, 6)));
		RecordStorage.writeRecord("T001", "plain".getBytes());
		assertEquals("plain", new String(RecordStorage.readRecord("T001")));
		try {
			RecordStorage.readRecord("T002");
			throw new AssertionError("an empty store has no value");
		} catch (Exception expected) {
		}
	}

	@Test
	public void nokiaE61LetterKeysEnterTheirDigits() throws Exception {
		start();
		// The platform is changed only while this screen is built, then restored. Only that screen
		// maps letters.
		String platform = System.setProperty("microedition.platform", "NokiaE61i");
		PinEntryScreen nokia = new PinEntryScreen();
		System.setProperty("microedition.platform", platform);
		type(nokia, "tMn");
		// On that platform, 't', 'M' and 'n' give 2, 0 and 9.
		assertEquals("209", nokia.pin);
		PinEntryScreen other = new PinEntryScreen();
		type(other, "t");
		// Other platforms ignore letter keys.
		assertEquals("", other.pin);
	}
}
