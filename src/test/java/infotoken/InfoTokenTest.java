package infotoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.KeyDerivation;
import unnamed.OtpGenerator;
import unnamed.PinEntryScreen;

/**
 * The jobs of an activated token, each through InfoToken in MicroEmulator.
 */
public class InfoTokenTest extends Emulator {

	@Test
	public void startsOnTheActivationKeyScreenWithoutTokenOrRecords() throws Exception {
		start();
		assertEquals("Chave de Ativa\u00e7\u00e3o A||", text());
	}

	@Test
	public void activationTakesTwoCheckedBlocksAndAConfirmedPin() throws Exception {
		start();
		// This changes the check digit to one more, mod 10. For example, a check digit of 9
		// becomes 0.
		String wrong = block("1234567").substring(0, 7) + (block("1234567").charAt(7) - '0' + 1) % 10;
		type(wrong);
		press("Ok");
		assertEquals("Chave de Ativa\u00e7\u00e3o A||INV\u00c1LIDO", text());
		type(block("1234567"));
		press("Ok");
		assertEquals("Chave de Ativa\u00e7\u00e3o B||", text());
		type(block("7654321"));
		press("Ok");
		assertEquals(PIN_SCREEN, text());
		type("1234");
		press("Ok");
		assertEquals("Confirme seu PIN|PIN Token M\u00f3vel|", text());
		type("4321");
		press("Ok");
		// A failed confirmation goes back to the first PIN entry, marked INVÁLIDO.
		assertEquals(PIN_SCREEN + "INV\u00c1LIDO", text());
		type("1234");
		press("Ok");
		type("1234");
		press("Ok");
		assertEquals(DATA_SCREEN, text());
	}

	@Test
	public void laterStartOpensWithThePinUntilTheAccessAttemptsRunOut() throws Exception {
		// Only the access setting is given: it must be read without the activation one.
		activate("1234", "InfoTOKEN-AccessLockdownCounter: 2");
		press("Sair");
		start("InfoTOKEN-AccessLockdownCounter: 2");
		assertEquals(PIN_SCREEN, text());
		type("1234");
		press("Ok");
		assertEquals(DATA_SCREEN, text());
		press("Sair");
		start("InfoTOKEN-AccessLockdownCounter: 2");
		// Each of the two wrong PINs is denied. After that, even the right PIN finds the attempts
		// exhausted.
		for (int attempt = 0; attempt < 2; attempt++) {
			type("9999");
			press("Ok");
			assertEquals("Acesso|Negado|", text());
			press("Voltar");
			assertEquals(PIN_SCREEN, text());
		}
		type("1234");
		press("Ok");
		assertEquals("Tentativas|Esgotadas|", text());
		press("Sair");
		assertTrue(ended());
	}

	@Test
	public void timeStepCodeFollowsEachStepAndSignsOperationData() throws Exception {
		// The refresh switches to the code at each new step, so the test starts well inside one.
		while (System.currentTimeMillis() % 30000 > 25000)
			Thread.sleep(500);
		activate("1234");
		// The 14-digit activation key is padded with zero bytes to 16. It is stretched with an
		// empty salt and 10 iterations into 32 bytes.
		byte[] key = new KeyDerivation().pbkdf2(Arrays.copyOf("12345677654321".getBytes(), 16),
				new byte[0], 10, 32);
		// step counts 30-second windows.
		long step = System.currentTimeMillis() / 30000;
		press("Sem Dado");
		assertEquals(CODE_SCREEN, text());
		assertEquals("Sair,Com Dado", commands());
		assertEquals(OtpGenerator.truncatedOtp(key, step, 6, 16), screen().topHint);
		assertTrue(screen().progress >= 0);
		// The sleep lasts until 1.5 s into the next step.
		Thread.sleep((step + 1) * 30000 + 1500 - System.currentTimeMillis());
		assertEquals(OtpGenerator.truncatedOtp(key, step + 1, 6, 16), screen().topHint);

		press("Com Dado");
		assertEquals(DATA_SCREEN, text());
		type("12");
		// Limpar drops the partial data and stays on the data screen.
		press("Limpar");
		assertEquals(DATA_SCREEN, text());
		type("123456");
		press("Ok");
		assertEquals("Dado da opera\u00e7\u00e3o|C\u00f3digo de Assinatura|", text());
		assertEquals("123456", screen().topHint);
		// The signing code uses the current step together with the data's ASCII bytes.
		assertEquals(OtpGenerator.generateWithData(key, step + 1, "123456".getBytes(), 6, 16),
				screen().bottomHint);
	}

	@Test
	public void usageTimeoutProtectsTheToken() throws Exception {
		activate("1234");
		press("Sair");
		// Started as the README does, so that MicroEmulator runs the token's timer.
		startAs("relaxed", "InfoTOKEN-UsageTimeout: 2");
		type("1234");
		press("Ok");
		// 3.5 s is past the 2-second usage timeout.
		Thread.sleep(3500);
		assertEquals("Token|Protegido|", text());
		press("Voltar");
		Thread.sleep(2000);
		assertEquals(PIN_SCREEN, text());
		type("1234");
		press("Ok");
		assertEquals(DATA_SCREEN, text());
	}

	@Test
	public void keypadTapsEnterShuffledDigitsOnThePinScreen() throws Exception {
		activate("1234");
		press("Sair");
		start();
		PinEntryScreen pinScreen = (PinEntryScreen) screen();
		// The keypad is five keys wide. Its two rows sit above the bottom pixel, each one eleventh
		// of the height minus one pixel.
		int width = pinScreen.getWidth() / 5;
		int height = (pinScreen.getHeight() - 1) / 11;
		int top = pinScreen.getHeight() - 1 - 2 * height;
		// Before the keypad is opened, a tap on a key enters nothing.
		tap(width / 2, top + height / 2);
		assertEquals("", pinScreen.pin);
		// A tap in the lower right corner opens the keypad.
		tap(pinScreen.getWidth() - 2, pinScreen.getHeight() - 3);
		for (int key = 0; key < 10; key++)
			tap(key % 5 * width + width / 2, top + key / 5 * height + height / 2);
		char[] digits = pinScreen.pin.toCharArray();
		Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));
		assertNotEquals("1234567890", pinScreen.pin);
	}

	@Test
	public void sairAndPauseEndTheApp() throws Exception {
		start();
		press("Sair");
		assertTrue(ended());
		start();
		// Pausing ends the app just as Sair does.
		midlet.pauseApp();
		assertTrue(ended());
	}
}
