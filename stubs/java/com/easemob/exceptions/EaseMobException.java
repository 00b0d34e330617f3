package com.easemob.exceptions;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: a failed chat call with its error code (-1015: the account exists).
 */
public class EaseMobException extends Exception {
	private final int errorCode;

	public EaseMobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
