/*
 * Integer codes for kinds of value: minus one for unknown, zero through four otherwise.
 */
package com.minezo.commoncgi;

public interface DataType
{
	public final int UNKNOWN_TYPE = -1;
	public final int DATE_TYPE = 0;
	public final int TIME_TYPE = 1;
	public final int CURRENCY_TYPE = 2;
	public final int NUMBER_TYPE = 3;
	public final int STRING_TYPE = 4;
}
