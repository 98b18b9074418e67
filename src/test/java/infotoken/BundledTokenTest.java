package infotoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.OtpGenerator;
import unnamed.RecordStorage;

/**
 * The jobs of a token bundled in the suite, each through InfoToken in MicroEmulator.
 */
public class BundledTokenTest extends Emulator {

	@Test
	public void registersThePinOnceThenOpensOnThePinScreen() throws Exception {
		// The token is bundled with counter 5, type 1 and a 30-second step, under PIN 1111.
		bundle(5, 1, 30);
		start();
		assertEquals("Informe PIN Inicial||", text());
		type("2222");
		press("Ok");
		// 2222 is not the bundled PIN 1111, so access is denied before registration starts.
		assertEquals("Acesso|Negado|", text());
		press("Voltar");
		type("1111");
		press("Ok");
		assertEquals("Cadastre o PIN||", text());
		type("4321");
		press("Ok");
		assertEquals("Confirme seu PIN||", text());
		// A confirmation that does not match sends the user back to choosing the PIN after Voltar.
		type("4320");
		press("Ok");
		press("Voltar");
		assertEquals("Cadastre o PIN||", text());
		type("4321");
		press("Ok");
		type("4321");
		press("Ok");
		assertEquals(DATA_SCREEN, text());
		press("Sair");
		start();
		assertEquals(PIN_SCREEN, text());
		type("4321");
		press("Ok");
		assertEquals(DATA_SCREEN, text());
	}

	@Test
	public void registrationStopsWhenTheActivationAttemptsRunOut() throws Exception {
		bundle(5, 1, 30);
		// With the activation counter at 1, the second wrong PIN ends registration.
		start("InfoTOKEN-ActivationLockdownCounter: 1");
		type("2222");
		press("Ok");
		press("Voltar");
		type("2222");
		press("Ok");
		assertEquals("Tentativas|Esgotadas|", text());
	}

	@Test
	public void counterCodeAdvancesWithEachSemDadoAndAcrossStarts() throws Exception {
		bundle(5, 0, 30);
		register();
		press("Sem Dado");
		assertEquals(CODE_SCREEN, text());
		// The first code uses the bundled counter 5. Each Sem Dado adds one, and the count
		// survives a restart.
		assertEquals(OtpGenerator.truncatedOtp(KEY, 5, 6, 16), screen().topHint);
		press("Sem Dado");
		assertEquals(OtpGenerator.truncatedOtp(KEY, 6, 6, 16), screen().topHint);
		press("Sair");
		start();
		type("4321");
		press("Ok");
		press("Sem Dado");
		assertEquals(OtpGenerator.truncatedOtp(KEY, 7, 6, 16), screen().topHint);
	}

	@Test
	public void timeAndCounterCodeClearsAfterOneStep() throws Exception {
		// Type 2 with a 1-second step. The code depends on both the time and the counter.
		bundle(5, 2, 1);
		register();
		// The press may land in the next second, so both seconds are accepted below.
		long second = System.currentTimeMillis() / 1000;
		press("Sem Dado");
		assertEquals(CODE_SCREEN, text());
		// The first code was made when the token opened, so this one takes counter 6.
		String code = screen().topHint;
		assertTrue(code.equals(OtpGenerator.generateWithData(KEY, second, RecordStorage.longToBytes(6), 6, 16))
				|| code.equals(OtpGenerator.generateWithData(KEY, second + 1, RecordStorage.longToBytes(6), 6, 16)));
		// 2.5 s is well past the one-second step, so the code has been cleared by then.
		Thread.sleep(2500);
		assertEquals("Seleccione Sem Dado|para novo|C\u00f3digo de Assinatura", text());
		assertEquals("", screen().topHint);
		press("Sem Dado");
		assertEquals(CODE_SCREEN, text());
	}
}
