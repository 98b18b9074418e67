/*
 * Screen offering the Com Dado choice and Sair, plus a progress bar whose width setBarWidth sets.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class DataChoiceScreen extends BaseScreen {

	public Command newCodeCommand;
	public Command exitCommand = new Command("Sair", Command.EXIT, 1);
	public Command dataCommand = new Command("Com Dado", Command.OK, 1);

	public DataChoiceScreen() {
		newCodeCommand = new Command("Sem Dado", Command.OK, 2);
		addCommand(exitCommand);
	}

	public final void setBarWidth(int percent) {
		// The full bar spans 80% of the screen, e.g. a width of 240 at 50% gives 240*80/100*50/100
		// = 96 pixels.
		progress = getWidth() * 80 / 100 * percent / 100;
		repaint();
	}

	public final void onKeyDigit(int key) {
	}
}
