/*
 * Drives a staged entry flow on one screen: activation key blocks A and B, each ending in a check
 * digit, then a PIN and its confirmation. onKeyDigit collects digits in input up to maxLength and
 * swaps Sair for Limpar and Ok. submit moves stage from 0 to 1 to 2 to 3. Each accepted block,
 * minus its check digit, is appended to activationKey. Stage 3 returns true only when the
 * confirmation equals the first PIN; a mismatch sends the flow back to stage 2.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ActivationKeyScreen extends BaseScreen {

	public Command clearCommand;
	public Command exitCommand;
	public Command okCommand;
	/**
	 * Stages 0 and 1 are key blocks, 2 is the first PIN entry and 3 is the confirmation; the title
	 * letter is stage + 'A', so A or B.
	 */
	public int stage;

	private String input;

	public String expectedPin;
	public String activationKey;
	private boolean confirming;
	/**
	 * Starts at 8 for key blocks and is raised to 16 for PIN entry; zero makes onKeyDigit ignore
	 * every key.
	 */
	public int maxLength;

	public ActivationKeyScreen() {
		confirming = false;
		enablePointerMenu(false);
		clearCommand = new Command("Limpar", Command.OK, 1);
		exitCommand = new Command("Sair", Command.CANCEL, 1);
		okCommand = new Command("Ok", Command.BACK, 1);
		input = "";
		activationKey = "";
		stage = 0;
		maxLength = 8;
		setLine(1, "Chave de Ativa\u00e7\u00e3o " + (char) (stage + 'A'));
		addCommand(exitCommand);
	}

	public final void reset() {
		input = "";
		updateDisplay();
		removeCommand(clearCommand);
		removeCommand(okCommand);
		addCommand(exitCommand);
	}

	public final void pointerReleased(int x, int y) {
		keyPressed(handlePointerRelease(x, y));
	}

	public final void pointerPressed(int x, int y) {
		handlePointerPress(x, y);
	}

	public final void pointerDragged(int x, int y) {
	}

	public final void onKeyDigit(int key) {
		if (maxLength == 0) {
			return;
		}

		// Non-digit keys and digits past maxLength are dropped, but the commands and the display
		// are still refreshed.
		if (input.length() < maxLength && key >= '0' && key <= '9') {
			input = input + (char) key;
		}

		if (input.length() > 0 && input.length() != maxLength) {
			addCommand(clearCommand);
			addCommand(okCommand);
			removeCommand(exitCommand);
		} else if (input.length() == maxLength) {
			addCommand(clearCommand);
			addCommand(okCommand);
			removeCommand(exitCommand);
		}

		if (confirming) {
			showMasked();
		} else {
			updateDisplay();
		}
	}

	/**
	 * Left-pads with '-' to eight characters, e.g. "123" becomes "-----123"; input of eight or
	 * more digits is shown as is.
	 */
	private void updateDisplay() {
		if (input.length() > 0) {
			String padded = input;
			for (int i = 0; i < 8 - input.length(); i++) {
				padded = "-" + padded;
			}
			setLine(3, padded);
		} else {
			setLine(3, "");
		}
	}

	private void showMasked() {
		String mask = "";
		for (int i = 0; i < input.length(); i++) {
			mask = mask + "X";
		}
		setLine(3, mask);
	}

	private boolean pinMatches() {
		if (expectedPin.compareTo(input) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Expects non-empty, all-digit input: an empty input indexes -1 and throws before any stage
	 * logic runs.
	 */
	public final boolean submit() {
		int lastDigit = input.getBytes()[input.length() - 1] - '0';
		long payload = Long.parseLong(input);

		if (stage == 3) {
			// FINAL STAGE - VERIFY PIN
			if (pinMatches()) {
				return true;
			}
			confirming = true;
			setLine(1, "Insira o seu");
			setLine(2, "PIN Token M\u00f3vel");
			stage = 2;
			input = "";
			reset();
			setLine(3, "INV\u00c1LIDO");
		} else if (stage == 2) {
			// GET CONFIRMATION OF PIN
			setLine(1, "Confirme seu PIN");
			maxLength = 16;
			confirming = true;
			expectedPin = input;
			stage = 3;
			reset();
		} else {
			// VALIDATE ACTIVATION KEY DIGIT
			payload /= 10;
			int calculated = OtpGenerator.luhnCheckDigit(payload, input
					.length() - 1);

			if (calculated == lastDigit) {
				if (stage == 1) {
					// LAST ACTIVATION KEY BLOCK - SWITCH TO PIN ENTRY
					setLine(1, "Insira o seu");
					setLine(2, "PIN Token M\u00f3vel");
					maxLength = 16;
					confirming = true;
					activationKey = activationKey
							+ input.substring(0, input.length() - 1);
					stage = 2;
					reset();
				} else {
					// CONTINUE BLOCK ENTRY
					confirming = false;
					stage = stage + 1;
					setLine(1, "Chave de Ativa\u00e7\u00e3o " + (char) (stage + 'A'));
					activationKey = activationKey
							+ input.substring(0, input.length() - 1);
					reset();
				}
			} else {
				// INVALID KEY
				setLine(3, "INV\u00c1LIDO");
				input = "";
				confirming = false;
			}
		}

		// Reached by every path that returns false, so Ok and Limpar are removed and Sair comes
		// back until new digits are typed.
		removeCommand(okCommand);
		removeCommand(clearCommand);
		addCommand(exitCommand);
		return false;
	}
}
