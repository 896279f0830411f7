package com.lenovo.datahub.exception;

public class DatahubException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DatahubException(Throwable cause) {
		super(cause);
	}

	public String getSuperMessage() {
		return super.getMessage();
	}

	/**
	 * The text of the deepest cause, or its class name when it has no message.
	 */
	public static String getCauseMsg(Throwable ex) {
		Throwable cause = ex;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
	}
}
