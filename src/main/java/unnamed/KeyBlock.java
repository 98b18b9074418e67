/*
 * Holds its own copy of a byte array, which the HMAC code passes to Hmac.init as the key.
 */
package unnamed;

public final class KeyBlock {

	public byte[] data;

	public KeyBlock(byte[] input) {
		this(input, 0, input.length);
	}

	private KeyBlock(byte[] input, int offset, int length) {
		data = new byte[length];
		System.arraycopy(input, offset, data, 0, length);
	}
}
