/*
 * Checked exception carrying a message and an integer error ID, zero when unset.
 */
package com.minezo.commoncgi;

class PageException extends Exception {
	int errorID;

	PageException() {
		super();
	}
	
	PageException(int errorID, String s) {
		super(s);
		this.errorID = errorID;	
	}
	
	int getErrorID() { return errorID; }
}
