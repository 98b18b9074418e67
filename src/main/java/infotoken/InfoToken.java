package infotoken;

import java.io.InputStream;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AccessDeniedScreen;
import unnamed.ActivationKeyScreen;
import unnamed.DataChoiceScreen;
import unnamed.DataEntryForm;
import unnamed.ExitScreen;
import unnamed.MenuForm;
import unnamed.OtpGenerator;
import unnamed.PinEntryScreen;
import unnamed.RecordStorage;
import unnamed.Token;
import unnamed.TokenException;
import unnamed.UsageTimerTask;

public final class InfoToken extends MIDlet implements CommandListener {

	// Application state.
	public static final int STATE_TERMINATED = 0;
	public static final int STATE_TOKEN_INSTALLED = 1;
	public static final int STATE_TOKEN_READY = 2;
	private static final int STATE_CONFIGURED = 3;
	public static final int STATE_FULLY_REGISTERED = 4;

	private static final int TOKEN_ACCESS_DENIED = 1;

	public int state;

	// Forms
	public final Display display;
	private final AccessDeniedScreen messageForm;
	public final DataChoiceScreen otpForm;
	private final PinEntryScreen tokenForm;
	private final ActivationKeyScreen activationForm;
	private final DataEntryForm dataForm;
	private final ExitScreen errorForm;
	private final MenuForm menuForm;

	private Displayable returnScreen;

	// Recording attempts for accessing token
	private int accessCounter;
	// Recording attempts for activating and reactivating the token
	private int activationCounter;

	public byte[] tokenData;

	// Active token session
	public Token session;
	private Timer refreshTimer;
	private UsageTimerTask refreshTask;

	public InfoToken() {
		this.display = Display.getDisplay(this);
		this.messageForm = new AccessDeniedScreen();
		this.otpForm = new DataChoiceScreen();
		this.tokenForm = new PinEntryScreen();
		this.activationForm = new ActivationKeyScreen();
		this.dataForm = new DataEntryForm();
		this.errorForm = new ExitScreen();
		this.menuForm = new MenuForm(this);
		this.state = STATE_TERMINATED;
		loadTokenData();
		loadCounters(false);
		this.tokenForm.setCommandListener(this);
	}

	/*
	 * Loads the bundled token data from the JAR file; leaves it null when it is
	 * missing or incomplete.
	 */
	private boolean loadTokenData() {
		try {
			InputStream dataStream = this.getClass().getResourceAsStream("/infotoken/token.dat");
			// Exactly 114 bytes must be read in one call; a shorter read drops the data and a
			// missing resource lands in the catch, so tokenData is either full or null.
			this.tokenData = new byte[114];
			int read = dataStream.read(this.tokenData, 0, 114);
			dataStream.close();
			if (read == 114)
				return true;
			this.tokenData = null;
		} catch (Throwable e) {
			this.tokenData = null;
		}
		return false;
	}

	/*
	 * Show initial application screen depending on current state.
	 */
	private void showInitialScreen() {
		// The state is worked out again on every start, so it follows the record stores and the
		// bundled data rather than the value left from the constructor.
		this.state = determineState();
		switch (this.state) {
		default:
			this.display.setCurrent(this.tokenForm);
			this.tokenForm.setCommandListener(this);
			break;
		case STATE_CONFIGURED:
			this.display.setCurrent(this.menuForm);
			this.menuForm.setCommandListener(this);
			break;
		case STATE_TERMINATED:
			this.display.setCurrent(this.activationForm);
			this.activationForm.setCommandListener(this);
			break;
		}
	}

	/*
	 * Determines state from registered record store names.
	 */
	private int determineState() {
		// Record stores named H001 to H007 are counted; five matches mean a token is ready and six
		// mean fully registered. Otherwise bundled token data means STATE_CONFIGURED, and without it
		// the activation screen follows.
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames != null) {
			int storeCount = 0;
			for (int i = 0; i < storeNames.length; i++)
				if (storeNames[i].compareTo("H001") == 0 || storeNames[i].compareTo("H002") == 0
						|| storeNames[i].compareTo("H003") == 0 || storeNames[i].compareTo("H004") == 0
						|| storeNames[i].compareTo("H005") == 0 || storeNames[i].compareTo("H006") == 0
						|| storeNames[i].compareTo("H007") == 0)
					storeCount++;
			switch (storeCount) {
			case 5:
				return STATE_TOKEN_READY;
			case 6:
				return STATE_FULLY_REGISTERED;
			}
		}
		if (this.tokenData != null)
			return STATE_CONFIGURED;
		return STATE_TERMINATED;
	}

	/*
	 * Block application, showing that the token is protected.
	 */
	public final void blockApp() {
		this.stopRefresh();
		this.returnScreen = this.tokenForm;
		this.messageForm.setLine(1, "Token");
		this.messageForm.setLine(2, "Protegido");
		this.display.setCurrent(this.messageForm);
		this.messageForm.setCommandListener(this);
	}

	/**
	 * With writeFlag false the counters are read from H005, and when that fails the defaults or
	 * property values are written back. With writeFlag true the default or property values are
	 * saved again, which resets the attempts.
	 */
	private void loadCounters(boolean writeFlag) {
		// By default, allow for 10 attempts at activating/reactivating and accessing
		this.activationCounter = this.accessCounter = 10;
		try {
			// May override counter defaults with property value
			this.activationCounter = Integer
					.parseInt(this.getAppProperty("InfoTOKEN-ActivationLockdownCounter"));
		} catch (NumberFormatException x) {
		}
		try {
			this.accessCounter = Integer.parseInt(this.getAppProperty("InfoTOKEN-AccessLockdownCounter"));
		} catch (NumberFormatException x) {
		}
		// Counters must fit into one byte!
		if (this.activationCounter > 255)
			this.activationCounter = 255;
		if (this.accessCounter > 255)
			this.accessCounter = 255;
		byte[] entryData = new byte[2];
		entryData[0] = (byte) this.activationCounter;
		entryData[1] = (byte) this.accessCounter;
		try {
			if (writeFlag)
				// Save counters
				RecordStorage.writeRecord("H005", entryData);
			else
				// Get counters
				entryData = RecordStorage.readRecord("H005");
			// The mask reads the byte as unsigned, so a stored 255 comes back as 255 and not -1.
			this.activationCounter = entryData[0] & 0xFF;
			this.accessCounter = entryData[1] & 0xFF;
		} catch (Exception e) {
			RecordStorage.writeRecord("H005", entryData);
		}
	}

	/*
	 * Uses up one access (0) or activation (1) attempt and saves both counters.
	 * Returns false when the attempts are exhausted or saving fails.
	 */
	private boolean consumeAttempt(int entryPoint) {
		// The counter is checked before it is decremented, so with 10 stored, ten attempts succeed.
		switch (entryPoint) {
		case 0: // Entering Token
			if (this.accessCounter-- <= 0)
				return false;
			break; // to counter save code
		case 1: // (Re)activating Token
			if (this.activationCounter-- <= 0)
				return false;
			break; // to counter save code
		default:
			return false;
		}
		try {
			byte[] entryData = new byte[2];
			entryData[0] = (byte) this.activationCounter;
			entryData[1] = (byte) this.accessCounter;
			RecordStorage.writeRecord("H005", entryData);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/*
	 * Handle button actions. Buttons behave differently depending on current screen.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (s == this.menuForm) {
			if (c == this.menuForm.exitCommand) { // Exit
				this.terminateApp();
				return;
			} else if (c == this.menuForm.clearCommand) { // Clear
				this.menuForm.clearInput();
				return;
			} else if (c == this.menuForm.okCommand) { // OK
				int selectedAction = this.menuForm.advanceStep();
				// Options 1 and 4 use up an activation attempt
				if ((selectedAction == 1 || selectedAction == 4) && !this.consumeAttempt(1)) {
					this.errorForm.setLine(1, "Tentativas");
					this.errorForm.setLine(2, "Esgotadas");
					this.display.setCurrent(this.errorForm);
					this.errorForm.setCommandListener(this);
					return;
				}
				switch (selectedAction) {
				case 0:
					this.session.rotateKey(this.menuForm.pin);
					this.openToken(this.menuForm.pin);
					break;
				case 1:
					this.display.setCurrent(this.messageForm);
					this.messageForm.setCommandListener(this);
					this.returnScreen = this.menuForm;
					break;
				case 2:
					this.display.setCurrent(this.messageForm);
					this.messageForm.setCommandListener(this);
					this.returnScreen = this.menuForm;
					break;
				case 4:
					break;
				default:
					// Application must terminate!
					this.errorForm.clearLines();
					this.errorForm.setLine(1, "Falha no Token");
					this.display.setCurrent(this.errorForm);
					this.errorForm.setCommandListener(this);
					return;
				}
			}
		} else if (s == this.activationForm) {
			if (c == this.activationForm.exitCommand) { // Exit
				this.terminateApp();
				return;
			} else if (c == this.activationForm.okCommand) { // OK
				if (this.activationForm.submit()) {
					// Save the token from the activation data
					this.saveActivatedToken(this.activationForm.expectedPin, this.activationForm.activationKey);
					// Open the token with the entered PIN
					this.openToken(this.activationForm.expectedPin);
					return;
				} else {
					this.messageForm.setCommandListener(this);
					this.returnScreen = this.activationForm;
					return;
				}
			} else if (c == this.activationForm.clearCommand) { // Clear
				this.activationForm.reset();
				return;
			}
		} else if (s == this.tokenForm) {
			if (c == this.tokenForm.exitCommand) { // Exit
				this.terminateApp();
				return;
			} else if (c == this.tokenForm.okCommand) { // OK
				this.openToken(this.tokenForm.pin);
				return;
			} else if (c == this.tokenForm.clearCommand) { // Clear
				this.tokenForm.clear();
				return;
			}
		} else if (s == this.dataForm) {
			if (c == this.dataForm.okCommand) { // OK
				// Generate Signature Code
				this.showSignatureCode();
			} else if (c == this.dataForm.clearCommand) { // Clear
				// Clear Data Form
				this.dataForm.reset();
				return;
			} else if (c == this.dataForm.noDataCommand) { // Sem Dado
				// Show the code without operation data
				this.showNewCode();
				this.display.setCurrent(this.otpForm);
				this.otpForm.setCommandListener(this);
				return;
			} else if (c == this.dataForm.exitCommand) { // Exit
				this.terminateApp();
				return;
			}
		} else if (s == this.otpForm) {
			if (c == this.otpForm.newCodeCommand) { // New code
				this.showNewCode();
				return;
			} else if (c == this.otpForm.dataCommand) { // Enter operation data
				// Pausing the refresh task stops the code on screen from changing while operation
				// data is being typed.
				if (this.refreshTask != null)
					this.refreshTask.blocked = true;
				this.display.setCurrent(this.dataForm);
				this.dataForm.setCommandListener(this);
				return;
			} else if (c == this.otpForm.exitCommand) { // Exit
				this.terminateApp();
				return;
			}
		} else if (s == this.messageForm) {
			if (c == this.messageForm.backCommand) { // Back
				this.tokenForm.clear();
				this.display.setCurrent(this.returnScreen);
				this.returnScreen.setCommandListener(this);
				return;
			}
		} else if (s == this.errorForm) {
			if (c == this.errorForm.exitCommand) { // Close
				this.terminateApp();
				return;
			}
		}
	}

	/*
	 * Refreshes the displayed code once per second.
	 */

	private void startRefresh() {
		// Any earlier timer is cancelled first so that only one refresh task updates the form at a
		// time.
		this.stopRefresh();
		this.refreshTimer = new Timer();
		this.refreshTask = new UsageTimerTask(this);
		this.refreshTimer.scheduleAtFixedRate(this.refreshTask, 1000, 1000);
	}

	private void stopRefresh() {
		if (this.refreshTimer != null)
			this.refreshTimer.cancel();
		if (this.refreshTask != null)
			this.refreshTask.cancel();
	}

	public final void terminateApp() {
		this.stopRefresh();
		this.display.setCurrent(null);
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	private void showNewCode() {
		// Update operations and buttons
		this.otpForm.clearLines();
		byte tokenType = this.session.tokenType;
		// Type 1 codes follow the clock and are refreshed by the timer, so the button to ask for a
		// new code is removed.
		if (tokenType == 1)
			this.otpForm.removeCommand(this.otpForm.newCodeCommand);
		if (tokenType == 1 || tokenType == 2) {
			this.startRefresh();
		}
		if (tokenType == 0 || tokenType == 2) {
			this.generateNewOtp();
		}
	}

	private boolean prepareCodeScreen(byte tokenType) {
		// Reset operations and buttons
		this.otpForm.clearLines();
		switch (tokenType) {
		case 0:
			this.otpForm.addCommand(this.otpForm.newCodeCommand);
			break;
		case 1:
			this.startRefresh();
			break;
		case 2:
			this.otpForm.addCommand(this.otpForm.newCodeCommand);
			this.generateNewOtp();
			this.startRefresh();
			break;
		default:
			return false;
		}
		return true;
	}

	/*
	 * Opens the token with the given PIN, using up one access attempt. On success
	 * the counters are saved and the data entry form is shown.
	 */
	private void openToken(String pin) {
		try {
			// Check Access Counters
			if (!this.consumeAttempt(0)) {
				this.errorForm.clearLines();
				this.errorForm.setLine(1, "Tentativas");
				this.errorForm.setLine(2, "Esgotadas");
				this.display.setCurrent(this.errorForm);
				this.errorForm.setCommandListener(this);
				return;
			}
			// Authenticate
			this.session = new Token(this.state, pin);
			// Wipe any buttons and operations
			if (!prepareCodeScreen(this.session.tokenType)) {
				this.errorForm.clearLines();
				this.errorForm.setLine(1, "Falha no Token");
				this.display.setCurrent(this.errorForm);
				this.errorForm.setCommandListener(this);
			} else {
				this.otpForm.addCommand(this.otpForm.dataCommand);
				// After a successful open the counters are saved again, which resets them to their
				// default or property values.
				this.loadCounters(true);
				this.display.setCurrent(this.dataForm);
				this.dataForm.setCommandListener(this);
			}
		} catch (TokenException x) {
			// Only an access-denied code leads back to the PIN screen; every other token error
			// ends on the terminating error screen.
			if (x.code == TOKEN_ACCESS_DENIED) {
				this.messageForm.setLine(1, "Acesso");
				this.messageForm.setLine(2, "Negado");
				this.display.setCurrent(this.messageForm);
				this.messageForm.setCommandListener(this);
				this.returnScreen = this.tokenForm;
				return;
			}
			// Application must terminate!
			this.errorForm.clearLines();
			this.errorForm.setLine(1, "Falha no Token");
			this.display.setCurrent(this.errorForm);
			this.errorForm.setCommandListener(this);
			return;
		} catch (Exception e) {
			// Application must terminate!
			this.errorForm.clearLines();
			this.errorForm.setLine(1, "Falha no Token");
			this.display.setCurrent(this.errorForm);
			this.errorForm.setCommandListener(this);
			return;
		}
	}

	/*
	 * MIDlet callbacks. Pausing terminates the application.
	 */
	public final void startApp() {
		this.showInitialScreen();
	}

	/**
	 * Pausing ends the application instead of keeping it in the background.
	 */
	public final void pauseApp() {
		this.terminateApp();
	}

	public final void destroyApp(boolean try_unconditional) {
	}

	/*
	 * Callback to update the displayed codes.
	 */
	public final void updateOTPDisplayed(String top, String bottom) {
		this.otpForm.setHints(top, bottom);
	}

	/*
	 * Callback to update the progress bar.
	 */
	public final void updateProgressBar(int progress) {
		this.otpForm.setBarWidth(progress);
	}

	/*
	 * Generation of OTPs based on selected mode. No interface details here, just
	 * algorithm step inputs.
	 */
	public final void generateNewOtp() {
		String otp;
		// This is the number of whole time steps since the epoch; with a 30000 ms step, 60000 ms
		// gives 2.
		long synchronizedTime = new Date().getTime() / this.session.getStepMillis();
		if (this.refreshTask != null)
			this.refreshTask.blocked = false;
		switch (this.session.tokenType) {
		case 0: {
			otp = OtpGenerator.truncatedOtp(this.session.getDerivedKey(), this.session.nextCounter(),
					this.session.digits, this.session.truncationOffset);
			break;
		}
		case 1: {
			otp = OtpGenerator.truncatedOtp(this.session.getDerivedKey(), synchronizedTime,
					this.session.digits, this.session.truncationOffset);
			break;
		}
		case 2: {
			otp = OtpGenerator.generateWithData(this.session.getDerivedKey(), synchronizedTime,
					this.session.nextCounterBytes(), this.session.digits, this.session.truncationOffset);
			break;
		}
		default: {
			// Application must terminate!
			this.errorForm.clearLines();
			this.errorForm.setLine(1, "Falha no Token");
			this.display.setCurrent(this.errorForm);
			this.errorForm.setCommandListener(this);
			return;
		}
		}
		this.otpForm.setLine(1, "C\u00f3digo de Assinatura");
		this.updateOTPDisplayed(otp, "");
		this.otpForm.setLine(2, "");
		this.display.setCurrent(this.otpForm);
		this.otpForm.setCommandListener(this);
	}

	/*
	 * Attempt to generate code with entered data.
	 */
	private void showSignatureCode() {
		String otp;
		switch (this.session.tokenType) {
		case 0:
			otp = OtpGenerator.generateWithData(this.session.getDerivedKey(),
					this.session.nextCounter(), this.dataForm.getBytes(), this.session.digits,
					this.session.truncationOffset);
			break;
		case 1:
		case 2: {
			this.updateProgressBar(-1);
			// For types 1 and 2 refreshTask must already exist here; the refresh is paused so that
			// the signed code stays on screen.
			this.refreshTask.blocked = true;
			long synchronizedTime = new Date().getTime() / this.session.getStepMillis();
			otp = OtpGenerator.generateWithData(this.session.getDerivedKey(), synchronizedTime,
					this.dataForm.getBytes(), this.session.digits, this.session.truncationOffset);
			break;
		}
		default: {
			// Application must terminate!
			this.errorForm.clearLines();
			this.errorForm.setLine(1, "Falha no Token");
			this.display.setCurrent(this.errorForm);
			this.errorForm.setCommandListener(this);
			return;
		}
		}
		this.otpForm.setLine(1, "Dado da opera\u00e7\u00e3o");
		this.otpForm.setLine(2, "C\u00f3digo de Assinatura");
		this.updateOTPDisplayed(this.dataForm.data, otp);
		this.dataForm.reset();
		this.otpForm.addCommand(this.otpForm.newCodeCommand);
		this.display.setCurrent(this.otpForm);
		this.otpForm.setCommandListener(this);
	}

	/*
	 * Saves the token from the activation data; the number in the activation key
	 * from position 11 on is passed along.
	 */
	private void saveActivatedToken(String pin, String activationKey) {
		// The activation key must be longer than 11 characters, and everything from index 11 on
		// must be a decimal number, or parseLong throws.
		Token.saveToken(pin, activationKey, Long.parseLong(activationKey.substring(11)));
		this.state = STATE_TOKEN_READY;
	}

}
