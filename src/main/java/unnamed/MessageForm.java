package unnamed;

/**
 * Plain screen that shows a message on its first line.
 */
public class MessageForm extends BaseScreen {

	public MessageForm() {
	}

	public MessageForm(String s) {
		setLine(1, s);
	}

	/**
	 * Digit keys are ignored. This screen only shows its message.
	 */
	public final void onKeyDigit(int key) {
	}
}
