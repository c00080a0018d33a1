package com.minezo.commoncgi;

import com.minezo.commoncgi.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 *  collect the functions about path generation
 */
class PathGenerator implements CCGIConstants
{
  /**
   *  get the real path for the file to read

   *  @param productName the name of product
   *  @param config CCGIConfig instance
   *  @param relativePath relative path
   *  @param dirLocale locale
   *  @return the real path of the given relative path with locale
   *  @throws FileNotFoundException can't find the file
   */
  static String getPath(String productName,
                        CCGIConfig config,
                        String relativePath,
                        Locale dirLocale)
                        throws FileNotFoundException, AuthorizeException
  {
    return getCanonicalPath(productName, config, relativePath, dirLocale, true);
  }

  /**
   *  get the real path for the cgi-bin of product

   *  @param productName the name of product
   *  @param config CCGIConfig instance
   *  @param dirLocale locale
   *  @return the real path of the cgi-bin with locale
   *  @throws FileNotFoundException can't find the file
   */
  static String getPath(String productName,
                        CCGIConfig config,
                        Locale dirLocale)
                        throws FileNotFoundException, AuthorizeException
  {
    return getCanonicalPath(productName, config, "." ,dirLocale, false);
  }
  
  private static String getCanonicalPath(String productName,
                                         CCGIConfig config,
                                         String relativePath,
                                         Locale dirLocale,
                                         boolean judgePath)
                                   throws FileNotFoundException, AuthorizeException
  {
    int index = 0 ;
    // There are three slots: the full locale such as "en_US", its language "en", and the product
    // default.
    String[] localesName = { null, null, null } ;
    localesName[index++] = dirLocale.toString() ;
    localesName[index++] = dirLocale.getLanguage() ;

    if ( !dirLocale.toString().equals(config.getProductDefaultLocale(productName)) )
    {
      // use default locale
      localesName[index++] = config.getProductDefaultLocale(productName) ;
    }

    final String dirCgiBin = config.getProductDir(productName) ;
    String partialPath = Utilities.changeFileSeperator(relativePath) ;

    String fullPath = null ;

    for( int ii = 0 ; ii < index ; ++ii )
    {
      String localeDir = dirCgiBin + File.separator + localesName[ii] + File.separator ;
      fullPath = localeDir + partialPath ;

      File file = new File(fullPath) ;

      String correctFullPath = null ;

      try
      {
        // Canonicalising resolves ".." and links, so the prefix test below sees the real location.
        correctFullPath = file.getCanonicalPath() ;

        /* The method startsWith will check the correct path, separator included,
         * to prevent some requests like"axd.cgi/../" or into a sibling directory;
         * when judging, entries directly under the product directory are refused.
         */
        if( !correctFullPath.startsWith(dirCgiBin + File.separator) ||
            judgePath && correctFullPath.lastIndexOf(File.separator) == dirCgiBin.length() )
        {
          throw new AuthorizeException(ERROR_REQUEST_UNAUTHORIZED, "Unauthorized access");
        }

        //do not judge for the cgi-bin of a product
        if( judgePath &&
            ( correctFullPath.equals(localeDir +"errtemplate.xhtml") ||
              correctFullPath.equals(localeDir +"infotemplate.xhtml") ) )
        {
          throw new AuthorizeException(ERROR_REQUEST_UNAUTHORIZED, "Unauthorized access");
        }
      } 
      catch ( java.io.IOException ioe )
      {
        // An error while canonicalising ends the search, so the later locales are not tried.
        break ;
      }

      if ( file.exists() )
      {
      	return correctFullPath ;
      }
    }

    // Reports the last path tried, or the one that failed while being canonicalised.
    throw new FileNotFoundException(fullPath) ;
  }
}
