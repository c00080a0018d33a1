/*
 * Fetches a page by running a program from one of the product's locale directories and parsing its
 * standard output as XML. The constructor builds the command line once (program path, URL-encoded
 * ApInfo, Locale). getDocument appends a Length argument and writes the parameters to the
 * program's standard input. It then tries each locale directory in turn until one run yields a
 * document. A failed start or read moves on to the next directory, while unparseable output ends
 * the search at once.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

class PageSourceCmd extends PageSource implements CCGIConstants
{
  String commandLine ;
  Properties params ;
  private Locale dirLocale ;
  private String defaultLocale ;
  private String dirCgiBin ;
  private File workingDir ;

  PageSourceCmd(String productName, String location, String apInfo,
                                 CCGIConfig config, Properties params,
                                 Locale dirLocale)
    throws PageException
  {
    // Any location containing ".." is refused before the config is read or anything else is built.
    if ( location.indexOf("..") != -1 )
      throw new PageException(ERROR_REQUEST_ACCESS_DENIED, "Access denied") ;

    defaultLocale = config.getProductDefaultLocale(productName) ;

    try
    {
      // If the config can't supply the working directory, workingDir stays null and exec runs the
      // program in this process's current directory.
      workingDir = new File(config.getProductWorkingDir(productName)) ;
    }
    catch ( Exception e )
    {
      workingDir = null ;
    }

    this.dirLocale = dirLocale ;

    dirCgiBin = Utilities.changeFileSeperator(config.getProductDir(productName)) ;
    // Strips the four-character "cmd:" prefix, so "cmd:page.cgi" leaves "page.cgi".
    commandLine = Utilities.changeFileSeperator(location.substring(4)) ;

    if ( apInfo != null )
      commandLine += " ApInfo="+Utilities.urlEncode(apInfo) ;

    // Runtime.exec(String) splits the command on whitespace, so each appended name=value pair
    // reaches the program as a separate argument.
    commandLine += " Locale="+dirLocale.toString() ;

    this.params = params ;
  }

  XDocument getDocument()
    throws PageException
  {
    if ( commandLine != null )
    {
      byte[] data = null ;

      if ( params != null )
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
        
        try
        {
          PrintWriter out = new PrintWriter(new OutputStreamWriter(baos, "UTF-8")) ;
          
          Enumeration keys = params.keys() ;
          while ( keys.hasMoreElements() )
          {
            String key = (String)keys.nextElement() ;
            out.print(specialEncode(key)) ;
            out.print('=') ;
            out.print(specialEncode(params.getProperty(key))) ;
            out.print('\n') ;
          }
          
          out.flush() ;
          baos.close() ;
        }
        catch ( java.io.IOException ioe ) { }

        data = baos.toByteArray() ;
        // Tells the program how many bytes of UTF-8 parameter lines to expect on standard input.
        // With no parameters it becomes Length=0 and nothing is written.
        commandLine += " Length="+data.length ;
      }
      else
      {
        commandLine += " Length=0" ;
      }

      int nest = 0;
      // Candidate directories in order are the full locale, its language, then the product default
      // unless the locale already equals it. For ja_JP with default en this gives ja_JP, ja, en,
      // so at most three of the five slots are filled.
      String[] localesName = { null, null, null, null, null } ;

      localesName[nest++] = dirLocale.toString() ;
      localesName[nest++] = dirLocale.getLanguage() ;

      if ( !dirLocale.toString().equals(defaultLocale) )
      {
        // use default locale
        localesName[nest++] = defaultLocale ;
      }

      for ( int ii = 0 ; ii < nest ; ++ii )
      {
        String cmd = dirCgiBin+File.separator+localesName[ii]+File.separator+commandLine ;

        Process process = null ;
        try
        {
          process = Runtime.getRuntime().exec(cmd,
                                                      null, // envp
                                                      workingDir) ;

          if ( params != null )
          {
            OutputStream os = process.getOutputStream() ;
            // The whole parameter block is written before any output is read; closing the stream
            // marks end of input for the program.
            os.write(data) ;
            os.close() ;
          }

          BufferedInputStream btis = new BufferedInputStream(process.getInputStream()) ;

          XDocument doc = new XDocument (btis) ;

          btis.close() ;

          return doc ;
        }
        catch ( java.io.IOException ioe )
        {
          // An IO failure in this directory kills any started process and falls through to the
          // next candidate.
          Logger.log("CCGI", "IO not success, cmd: " + cmd, 4);
          if ( process != null )
            process.destroy() ;
          continue ;
        }
        catch (XMLException e)
        {
          // Unparseable output is final, and later directories are not tried.
          Logger.log("CCGI", "Error parse xml "+commandLine, e) ;
          process.destroy() ;
          throw new PageException(ERROR_PROCESS_PARSE_XML, e.getMessage()) ;
        }
      }

      // Reached only when every candidate directory failed with an IO error.
      Logger.log("CCGI", "IO error ,cmd:"+commandLine, 1) ;
      throw new PageException(ERROR_PROCESS_PAGE_IO, "IO error.") ;
    }
    else
      return null ;
  }
}
