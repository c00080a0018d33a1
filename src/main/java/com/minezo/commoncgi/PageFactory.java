package com.minezo.commoncgi;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XDocument;

import java.util.Locale;
import java.util.Properties;

/**
 *  a factory for web pages.According to the address of the source, creates
 *  one or more PageSource.
 */
public class PageFactory
{
  /**
   *  Create a document.
   *
   *  @param productName  the name of product
   *  @param location     The address of the page source. It has the following format
   *                      [file|cmd|url]:filepath. "file" points to a file, "cmd" is a
   *                      executable file, and "url" is a complete url. file is treated
   *                      as a relative pathname.
   *  @param apInfo       The information for access to Ap(<key>=<value>/). It can be null.
   *  @param commonInfo   The information for common conmmands. It can be null.
   *  @param locale       The locale used for customizing the page. The default one for
   *                      the product will be used if no available page is found for the
   *                      locale. Furthermore, if this locale is not the default one, it
   *                      will use the default one to try again while still couldn't find
   *                      the correct page.
   */
  public static XDocument getDocument(String productName,
                               String location,
                               String apInfo,
                               CCGIConfig config,
                               Properties commonInfo,
                               Locale locale)
                               throws PageException
  {
    PageSource source = null ;

    // The prefix picks the source type and is matched case-sensitively, so "File:" falls through
    // to the unknown branch.
    if ( location.startsWith("file:") )
    {
      source = new PageSourceFile(productName, location, config, locale) ;
    }
    else if ( location.startsWith("cmd:") )
    {
      source = new PageSourceCmd(productName, location, apInfo, config, commonInfo, locale) ;
    }
    else if ( location.startsWith("url:") )
    {
      source = new PageSourceURL(productName, location, apInfo, config, commonInfo, locale) ;
    }
    else
    {
      // An unrecognised prefix is logged and yields null rather than an exception, so callers must
      // check for null.
      Logger.log("CCGI", "Unknown page location format "+location, 1) ;
      return null ;
    }

    // Construction may already throw, for example on a denied path, before any document is read.
    return source.getDocument() ;
  }

  public static void main(String[] args)
    throws Exception
  {
  }
}
