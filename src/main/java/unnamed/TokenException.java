/*
 * Carries a numeric code: Token uses 1 for a wrong PIN and 2 for a failed load.
 */
package unnamed;

public final class TokenException extends Exception {

	public int code;

	public TokenException() {
		code = 0;
	}

	public TokenException(int code) {
		super("Error: " + code);
		this.code = code;
	}
}
