package com.zallavia.helper.exceptions;

/**
 * Unchecked exception that carries an error code, such as 500, beside its message.
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * Tests expect code 500 when a device script fails.
	 */
	public BaseException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
