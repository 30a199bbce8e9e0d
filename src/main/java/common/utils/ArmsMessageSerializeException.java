package common.utils;

/**
 * This exception will be thrown, if there was an error on serializing an arms
 * message.
 */
public class ArmsMessageSerializeException extends Exception {

	/**
	 * Instantiates a new message serialize exception.
	 *
	 * @param message
	 *            the message
	 */
	public ArmsMessageSerializeException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new message serialize exception.
	 *
	 * @param cause
	 *            the cause
	 */
	public ArmsMessageSerializeException(Throwable cause) {
		// With only a cause, Throwable sets the message to the cause's toString, or null for a
		// null cause.
		super(cause);
	}

	/**
	 * Instantiates a new message serialize exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public ArmsMessageSerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
