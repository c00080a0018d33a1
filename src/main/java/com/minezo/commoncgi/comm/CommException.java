/*
 * Checked exception for communication failures; it carries an integer error code alongside its
 * message, and getErrorID reads the code back.
 */
package com.minezo.commoncgi.comm;

public class CommException extends Exception
{
  private int errorID;

  public CommException(int status, String msg)
  {
    super(msg);
    errorID = status;
  }

  public int getErrorID()
  {
    return errorID;
  }
}
