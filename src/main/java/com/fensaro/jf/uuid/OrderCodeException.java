/*
 * Unchecked exception OrderCodeBean throws when a range cannot be refilled from the database or no
 * sequence is obtained.
 */
package com.fensaro.jf.uuid;

/**
 * Serial number bean exception.
 *
 */
public class OrderCodeException extends RuntimeException {
	public OrderCodeException() {}
	public OrderCodeException(String message, Throwable cause) {super(message, cause);}
	public OrderCodeException(String message) {super(message);}
	public OrderCodeException(Throwable cause) {super(cause);}
}
