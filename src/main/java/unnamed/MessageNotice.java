/*
 * Adds nothing to MessageForm; both constructors pass straight through.
 */
package unnamed;

public final class MessageNotice extends MessageForm {

	public MessageNotice() {
		super();
	}

	public MessageNotice(String s) {
		super(s);
	}

}
