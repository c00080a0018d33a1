/*
 * Carries an authorization failure message together with a numeric error ID that callers can read
 * back.
 */
package com.minezo.commoncgi;

class AuthorizeException extends Exception {
	int errorID;

	public AuthorizeException() {
		super();
	}

	AuthorizeException(int errorID, String message) {
		super(message);
		this.errorID = errorID;
	}

	int getErrorID() {
		return errorID;
	}
}
