/*
 * Shows a fixed "Acesso Negado" message with a Voltar back command, and ignores digit keys.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class AccessDeniedScreen extends BaseScreen {

	public Command backCommand = new Command("Voltar", Command.BACK, 1);

	public AccessDeniedScreen() {
		addCommand(backCommand);
		setLine(1, "Acesso");
		setLine(2, "Negado");
	}

	public final void onKeyDigit(int key) {
	}
}
