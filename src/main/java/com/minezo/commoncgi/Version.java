/*
 * Reports the library's version as a fixed string constant.
 */
package com.minezo.commoncgi;

public class Version
{
  public static String getVersion()
  {
    return "2.0.0.1274" ;
  }
}
