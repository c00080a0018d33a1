package com.minezo.commoncgi.comm;

/**
 * This class report any exceptions occured in communication agent to invoker.
 *
 *
 */
public class TMICommException extends CommException {
	/**
	 * Constructor of exception
	 * @param errorCode Error code of this exception
	 * @param errorMsg Detail error message of this exception
	 */
	public TMICommException(int errorCode, String errorMsg)
	{
		// Adds no state; only the type differs from CommException.
		super(errorCode, errorMsg);
	}

}
