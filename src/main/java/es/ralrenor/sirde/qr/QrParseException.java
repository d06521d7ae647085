package es.ralrenor.sirde.qr;

/**
 * Exception class to encapsulate processing errors of QR codes.
 */
public class QrParseException extends Exception {

	/**
	 * 
	 * @param message
	 *            a message to describe error details
	 */
	public QrParseException(String message) {
		super(message);
	}

	/**
	 * 
	 * @param message
	 *            a message to describe error details
	 * @param cause
	 *            previous exception cause of this error
	 */
	public QrParseException(String message, Exception cause) {
		// The cause is kept so the underlying stack trace stays reachable through getCause().
		super(message, cause);
	}
}
