package com.minezo.commoncgi;

import com.minezo.commoncgi.xml.XDocument;

/**
 * A place a page comes from: a file, a program or a URL.
 */
abstract class PageSource
{
  abstract XDocument getDocument()
    throws PageException ;

  /**
   * Encodes a key or value for one "key=value" line: '%', '=', CR and LF become %25, %3D, %0D and
   * %0A, so none of them can break the line.
   */
  static String specialEncode(String s)
  {
    // A null string encodes to the empty string, so a missing key or value still gives a
    // "key=value" line.
    if ( s == null )
      return "" ;

    StringBuffer buffer = new StringBuffer() ;
    for ( int i = 0 ; i < s.length() ; i++ )
    {
      // For example, "x=1%" becomes "x%3D1%25". The other characters, non-ASCII ones too, pass
      // through unchanged.
      char c = s.charAt(i) ;
      if ( c == '%' || c == '=' || c == '\r' || c == '\n' )
      {
        buffer.append('%') ;
        // All four escaped characters are below 0x80, so two hex digits are enough. For '='
        // (0x3D), c >> 4 gives 3 and c & 0xF gives 13, written as 'D'.
        buffer.append(Character.toUpperCase(Character.forDigit(c >> 4, 16))) ;
        buffer.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16))) ;
      }
      else
        buffer.append(c) ;
    }
    return buffer.toString() ;
  }
}
