/*
 * Checked exception for this package's crypto failures, wrapping either a message or a cause.
 */
package jalvazo.com.crypt;

public class CryptException extends Exception {

	protected CryptException(String message) {
		super(message);
	}

	protected CryptException(Exception e) {
		super(e);
	}
}
