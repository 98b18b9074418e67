package infotoken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BaseScreen;
import unnamed.CipherUtil;
import unnamed.HashFunction;
import unnamed.OtpGenerator;
import unnamed.RecordStorage;

/**
 * Starts InfoToken in MicroEmulator's headless mode, with file record stores under target/, and
 * acts on the current screen as a user does.
 */
public abstract class Emulator {

	static final File HOME = new File("target/emulator-home").getAbsoluteFile();
	/**
	 * This file lies on the test classpath as infotoken/token.dat. It is deleted before each test,
	 * so only bundle() creates one.
	 */
	static final File BUNDLED = new File("target/test-classes/infotoken/token.dat");

	static {
		// This is set in a static block so that it takes effect before MicroEmulator reads it.
		// File record stores then land under target/.
		System.setProperty("user.home", HOME.getPath());
	}

	static final String PIN_SCREEN = "Insira o seu|PIN Token M\u00f3vel|";
	static final String DATA_SCREEN = "Insira o Dado|da opera\u00e7\u00e3o|";
	static final String CODE_SCREEN = "C\u00f3digo de Assinatura||";
	static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();

	InfoToken midlet;
	MIDlet running;

	@Before
	public void emptyStores() {
		// Every test starts with no record stores and no bundled token.
		delete(new File(HOME, ".microemulator"));
		BUNDLED.delete();
	}

	@After
	public void endApp() throws Exception {
		// A test that pressed Sair has already ended the MIDlet, so only a MIDlet that is still
		// current is terminated.
		if (running != null && ended() == false)
			running.getClass().getMethod("terminateApp").invoke(running);
	}

	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != running;
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}

	/** Starts the MIDlet; settings are JAD lines such as "InfoTOKEN-UsageTimeout: 2". */
	InfoToken start(String... settings) throws IOException {
		return midlet = (InfoToken) startAs("system", settings);
	}

	/**
	 * Starts the MIDlet with this class loader. Under "relaxed", as in the README's start,
	 * MicroEmulator loads the suite's classes itself and runs their timers on its own.
	 */
	MIDlet startAs(String classLoader, String... settings) throws IOException {
		List<String> args = new ArrayList<String>();
		args.add("--rms");
		args.add("file");
		args.add("--appclassloader");
		args.add(classLoader);
		// The JAD is written only when settings are given. Without settings, no --propertiesjad is
		// passed.
		if (settings.length > 0) {
			File jad = new File("target/test.jad");
			FileOutputStream out = new FileOutputStream(jad);
			for (String line : settings)
				out.write((line + "\n").getBytes("UTF-8"));
			out.close();
			args.add("--propertiesjad");
			args.add(jad.getPath());
		}
		args.add("infotoken.InfoToken");
		Headless.main(args.toArray(new String[0]));
		running = MIDletBridge.getCurrentMIDlet();
		return running;
	}

	/** An activation key block: seven digits and their Luhn check digit. */
	static String block(String seven) {
		// The result is eight characters: the seven digits plus Luhn's digit computed over them.
		return seven + OtpGenerator.luhnCheckDigit(Long.parseLong(seven), 7);
	}

	/** Activates the token from key blocks 1234567 and 7654321 with this PIN. */
	void activate(String pin, String... settings) throws Exception {
		start(settings);
		type(block("1234567"));
		press("Ok");
		type(block("7654321"));
		press("Ok");
		for (int i = 0; i < 2; i++) {
			type(pin);
			press("Ok");
		}
	}

	/** Bundles a token with PIN 1111 and KEY as its secret, laid out as Token.readToken reads it. */
	static void bundle(long counter, int type, int step) throws Exception {
		// The secret holds 32 key bytes, an 8-byte counter, then digits 6 and offset hint 16, then
		// type and step. A hint of 16 lies outside 0 to 15, so the dynamic offset is used.
		byte[] stored = "00112233445566778899aabbccddeeff".getBytes();
		byte[] secret = new byte[44];
		System.arraycopy(KEY, 0, secret, 0, 32);
		System.arraycopy(RecordStorage.longToBytes(counter), 0, secret, 32, 8);
		secret[40] = 6;
		secret[41] = 16;
		secret[42] = (byte) type;
		secret[43] = (byte) step;
		BUNDLED.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(BUNDLED);
		// A file that starts with 'K' instead is refused as malformed in ScreensTest.
		out.write(new byte[] { 'J', 1 });
		// The file holds the hash of PIN 1111, then the stored bytes, then the secret sealed under
		// a key derived from both.
		out.write(HashFunction.digestBytes("1111"));
		out.write(stored);
		out.write(CipherUtil.encrypt(CipherUtil.deriveKey(stored, "1111"), secret));
		out.close();
	}

	/** Registers PIN 4321 for the bundled token, which opens it. */
	void register(String... settings) throws Exception {
		start(settings);
		// 1111 opens the bundled token. 4321 is then chosen and confirmed.
		for (String pin : new String[] { "1111", "4321", "4321" }) {
			type(pin);
			press("Ok");
		}
	}

	void tap(int x, int y) throws Exception {
		// A tap is a press and a release at the same point.
		for (String event : new String[] { "pointerPressed", "pointerReleased" })
			screen().getClass().getMethod(event, int.class, int.class).invoke(screen(), x, y);
	}

	BaseScreen screen() throws InterruptedException {
		return (BaseScreen) shown();
	}

	/** The screen shown once the display has handled what was asked of it so far. */
	Displayable shown() throws InterruptedException {
		Display display = Display.getDisplay(running);
		final CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs after the events already queued, so passing the latch means earlier
		// keys and commands have been handled.
		display.callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		// The wait gives up after 5 s instead of hanging on a stuck display.
		handled.await(5, TimeUnit.SECONDS);
		return display.getCurrent();
	}

	String text() throws Exception {
		return text(shown());
	}

	/** The three text lines of a screen, joined by "|"; found by name, as MicroEmulator may load it. */
	static String text(Displayable shown) throws Exception {
		Class<?> screen = shown.getClass();
		// Walking up by simple name works even when MicroEmulator loaded BaseScreen through
		// another class loader, where a class comparison would fail.
		while (!screen.getSimpleName().equals("BaseScreen"))
			screen = screen.getSuperclass();
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			Field line = screen.getDeclaredField("line" + i);
			line.setAccessible(true);
			lines.append(i > 1 ? "|" : "").append(line.get(shown));
		}
		return lines.toString();
	}

	void type(String keys) throws Exception {
		type(shown(), keys);
	}

	static void type(Displayable screen, String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++)
			screen.getClass().getMethod("keyPressed", int.class).invoke(screen, (int) keys.charAt(i));
	}

	String commands() throws Exception {
		return commands(shown());
	}

	/** Labels of the commands a screen offers, in the order they were added. */
	static String commands(Displayable shown) throws Exception {
		StringBuilder labels = new StringBuilder();
		for (Object command : (Vector<?>) call(shown, "getCommands"))
			labels.append(labels.length() > 0 ? "," : "").append(((Command) command).getLabel());
		return labels.toString();
	}

	/** Fires the command with this label through the current screen's listener. */
	void press(String label) throws Exception {
		Displayable shown = shown();
		for (Object command : (Vector<?>) call(shown, "getCommands"))
			if (((Command) command).getLabel().equals(label)) {
				((CommandListener) call(shown, "getCommandListener")).commandAction((Command) command, shown);
				return;
			}
		throw new AssertionError("no command " + label + " among " + commands());
	}

	static Object call(Displayable shown, String name) throws Exception {
		// These methods are not public, so they are looked up on Displayable and made accessible.
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(shown);
	}
}
