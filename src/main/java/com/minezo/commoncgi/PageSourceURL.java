/*
 * Fetches a page over plain HTTP/1.0 and parses the response body as XML. The constructor resolves
 * the URL against the product base URL and builds a UTF-8 body of ApInfo, CCGI_Locale and the
 * common parameters. getDocument opens a socket to the proxy or the target host and writes the
 * request by hand. It then checks for a 200 status, skips the headers and hands the rest of the
 * stream to the XML parser. The socket is closed in every outcome.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

class PageSourceURL extends PageSource implements CCGIConstants
{
  String url ;
  CCGIConfig config ;
  byte[] postInfo = null ;

  PageSourceURL(String productName, String location, String apInfo,
                                 CCGIConfig config, Properties commonInfo,
                                 Locale dirLocale)
  {
    this.config = config ;
    // Strips the four-character "url:" prefix.
    url = location.substring(4) ;

    // If not start with "http", append product base url
    if ( !url.startsWith("http") && ( config.getProductBaseURL(productName) != null ) )
    {
      url = config.getProductBaseURL(productName)+url ;
    }

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
      PrintWriter out = new PrintWriter(new OutputStreamWriter(baos, "UTF-8")) ;

      if ( apInfo != null )
        out.print("ApInfo="+Utilities.urlEncode(apInfo)+'\n') ;

      // Body lines are name=value pairs separated by '\n', with keys and values URL-encoded.
      // postInfo stays null only if building the body threw, and then a GET without a body is
      // sent.
      out.print("CCGI_Locale="+dirLocale.toString()+'\n') ;

      if ( commonInfo != null )
      {
        Enumeration keys = commonInfo.keys() ;
        while ( keys.hasMoreElements() )
        {
          String key = (String)keys.nextElement() ;
          out.print(Utilities.urlEncode(key)) ;
          out.print('=') ;
          out.print(Utilities.urlEncode(commonInfo.getProperty(key))) ;
          out.print('\n') ;
        }
      }

      out.flush() ;
      baos.close() ;
      postInfo = baos.toByteArray() ;
    }
    catch ( java.io.IOException ioe ) { }
  }

  XDocument getDocument()
    throws PageException
  {
    java.net.Socket socket = null ;
    try
    {
      java.net.URL urlTmp = new java.net.URL(url) ;

      if ( config.usingProxy() )
      {
        socket = new java.net.Socket(config.getProxyHost(),
                                     config.getProxyPort()) ;
      }
      else
      {
        // Without a proxy the socket goes straight to the URL's host. It uses the URL's explicit
        // port, or 80 when the URL gives none (getPort returns -1).
        socket = new java.net.Socket(urlTmp.getHost(),
                                     (urlTmp.getPort() > 0) ? urlTmp.getPort() : 80 ) ;
      }

      java.io.DataOutputStream dos =
        new java.io.DataOutputStream(
                          new java.io.BufferedOutputStream(socket.getOutputStream())) ;

      if ( postInfo == null )
        dos.writeBytes("GET ") ;
      else
        dos.writeBytes("POST ") ;

      if ( config.usingProxy() )
      {
        // Through a proxy the request line carries the full URL, as HTTP proxies expect. Directly,
        // only the path (or "/" when it is empty) and the query are sent.
        dos.writeBytes(urlTmp.toExternalForm()) ;
      }
      else
      {
        dos.writeBytes(urlTmp.getPath().length() == 0 ? "/" : urlTmp.getPath()) ;

        if ( urlTmp.getQuery() != null )
        {
          dos.writeByte('?') ;
          dos.writeBytes(urlTmp.getQuery()) ;
        }
      }

      // Write HTTP header
      dos.writeBytes(" HTTP/1.0\r\n") ;
      dos.writeBytes("Host: "+urlTmp.getHost()+"\r\n") ;
      dos.writeBytes("Proxy-Connection: Close\r\n") ;
      dos.writeBytes("Pragma: no-cache\r\n") ;
      dos.writeBytes("Cache-Control: no-cache\r\n") ;
      dos.writeBytes("User-Agent: Mozilla/4.04 [en] (Win95; I ;Nav)\r\n") ;
      dos.writeBytes("Content-Encoding: UTF-8\r\n") ;

      // Content-Length is the byte count of the UTF-8 body, so a multi-byte character counts as
      // several.
      if ( postInfo != null )
        dos.writeBytes("Content-Length: "+postInfo.length+"\r\n") ;

      dos.writeBytes("\r\n") ;

      if ( postInfo != null )
        dos.write(postInfo) ;

      dos.flush() ;

      java.io.DataInputStream dis = new java.io.DataInputStream(
            new java.io.BufferedInputStream(socket.getInputStream()) ) ;

      // Read response line
      String line = dis.readLine() ;
      // A null line, meaning the connection closed with no response, becomes empty and fails the
      // three-token check.
      java.util.StringTokenizer token = new java.util.StringTokenizer(null == line ? "" : line) ;

      // The status line must split into exactly three whitespace-separated tokens. "HTTP/1.0 200
      // OK" passes and has its second token checked, while "HTTP/1.1 404 Not Found" has four
      // tokens and is reported as a bad response line.
      if ( token.countTokens() != 3 )
      {
        throw new java.io.IOException("Bad response line : "+line) ;
      }
      else
      {
        token.nextToken() ;
        if ( ! token.nextToken().equals("200") )
        {
          throw new java.io.IOException("Error response : "+line) ;
        }
      }

      // Skip remaining header
      while( null != (line=dis.readLine()) && !line.equals("") ) ;

      // After the header-skipping loop the stream sits just past the blank line, so the parser
      // reads only the body.
      XDocument doc = new XDocument(dis) ;

      dis.close() ;

      return doc ;
    }
    catch ( MalformedURLException mfe )
    {
      // MalformedURLException extends IOException, so its catch must precede the IOException one.
      Logger.log("CCGI", "URL format error "+url, mfe) ;
      throw new PageException(ERROR_PROCESS_PAGE_URL, mfe.getMessage()) ;
    }
    catch ( java.io.IOException ioe )
    {
      Logger.log("CCGI", "IO error "+url, ioe) ;
      throw new PageException(ERROR_PROCESS_PAGE_IO, ioe.getMessage()) ;
    }
    catch (XMLException e)
    {
      Logger.log("CCGI", "Error parse xml "+url, e) ;
      throw new PageException(ERROR_PROCESS_PARSE_XML, e.getMessage()) ;
    }
    finally
    {
      try
      {
        // Closing in finally covers success and every failure, and a close error is swallowed so
        // it can't replace the result or exception.
        if ( socket != null )
          socket.close() ;
      }
      catch ( java.io.IOException ioe ) { }
    }
  }
}
