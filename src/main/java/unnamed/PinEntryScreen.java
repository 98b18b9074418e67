/*
 * Collects a PIN of up to 16 digits and shows one X per digit. The first digit swaps Sair for
 * Limpar and Ok, and clear empties the PIN and restores Sair. Pointer releases are turned into key
 * codes by the base screen and fed through keyPressed.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class PinEntryScreen extends BaseScreen {

	public Command clearCommand;
	public Command exitCommand;
	public Command okCommand;
	public String pin;

	public PinEntryScreen() {
		enablePointerMenu(true);
		clearCommand = new Command("Limpar", Command.OK, 1);
		exitCommand = new Command("Sair", Command.EXIT, 1);
		okCommand = new Command("Ok", Command.BACK, 0);
		pin = "";

		setLine(1, "Insira o seu");
		setLine(2, "PIN Token M\u00f3vel");
		addCommand(exitCommand);
	}

	public final void clear() {
		pin = "";
		removeCommand(clearCommand);
		removeCommand(okCommand);
		addCommand(exitCommand);
		refreshMask();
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

		// Non-digit keys and digits past 16 are dropped, yet the mask is still redrawn.
		if (pin.length() < 16 && key >= '0' && key <= '9') {
			pin = pin + (char) key;
		}

		// Both branches show Limpar and Ok for any non-empty PIN and differ only in the order the
		// commands are added.
		if (pin.length() > 0 && pin.length() != 4) {
			addCommand(okCommand);
			addCommand(clearCommand);
			removeCommand(exitCommand);
		} else if (pin.length() == 4) {
			addCommand(clearCommand);
			addCommand(okCommand);
			removeCommand(exitCommand);
		}

		refreshMask();
	}

	private void refreshMask() {
		String mask = "";
		for (int i = 0; i < pin.length(); i++) {
			mask = mask + "X";
		}
		setLine(3, mask);
	}
}
