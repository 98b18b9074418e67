/*
 * Screen whose only command is Sair, of type STOP; it ignores digit keys.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ExitScreen extends BaseScreen {

	public Command exitCommand = new Command("Sair", Command.STOP, 1);

	public ExitScreen() {
		addCommand(exitCommand);
	}

	public final void onKeyDigit(int key) {
	}
}
