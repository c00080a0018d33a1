/*
 * Reads a page from an XML file on disk. The constructor resolves the path through PathGenerator,
 * which searches the locale, language and default-locale directories and refuses paths outside the
 * product directory. Those failures are mapped to PageException codes, and getDocument then opens
 * and parses the resolved file.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

class PageSourceFile extends PageSource implements CCGIConstants
{
  String path ;

  PageSourceFile(String productName, String location, CCGIConfig config, Locale dirLocale)
    throws PageException
  {
    try
    {
      // Strips the five-character "file:" prefix, so "file:a/b.xml" resolves "a/b.xml".
      path = PathGenerator.getPath(productName, config, location.substring(5), dirLocale) ;
    }
    catch (FileNotFoundException e)
    {
      Logger.log("CCGI", "File not found "+e.getMessage(), 1) ;
      throw new PageException(ERROR_PROCESS_FILE_NOT_FOUND,
                                                 e.getMessage()) ;
    }
    catch ( AuthorizeException e )
    {
      Logger.log("CCGI", "Authorization failed", 1) ;
      throw new PageException(ERROR_REQUEST_ACCESS_DENIED,
		e.getMessage() );
    }
  }

  XDocument getDocument()
    throws PageException
  {
    if ( path != null )
    {
      try
      {
        BufferedInputStream btis = new BufferedInputStream(new FileInputStream(path)) ;
        // The inner finally closes the stream whether parsing returns or throws.
        try
        {
          XDocument doc = new XDocument(btis) ;

          return doc ;
        }
        finally
        {
          btis.close() ;
        }
      }
      catch ( java.io.FileNotFoundException fnfe )
      {
        // FileNotFoundException extends IOException, so this catch must stay before the
        // IOException one to be reachable.
        throw new PageException(ERROR_PROCESS_FILE_NOT_FOUND, fnfe.getMessage()) ;
      }
      catch ( java.io.IOException ioe )
      {
        Logger.log("CCGI", "Error read xml file "+path, ioe, 1) ;
        throw new PageException(ERROR_PROCESS_PAGE_IO, ioe.getMessage()) ;
      }
      catch (XMLException e)
      {
        // xml can not parse.
        Logger.log("CCGI", "Error parse xml file "+path, e, 1) ;
        throw new PageException(ERROR_PROCESS_PARSE_XML, e.getMessage()) ;
      }
    }
    else
      return null ;
  }
}
