/*
 * Command-line entry that takes a resource file, its encoding and a locale, loads the resources
 * and has ResFile turn Message.java in the current directory into Message_<locale>.java.
 */
package com.minezo.commoncgi.tool;

import java.io.IOException;

/**
 * This tool is for commone cgi resource file generation (g10n)
 */
public class ResG10NTool
{
  public static void main(String[] args)
  {
      // Any argument count other than three prints usage and returns normally.
      if(3 != args.length)
      {
          usage();
          return;
      }
      String strResFile  = args[0];
      String strResEnc   = args[1];
      String strLocale   = args[2];
      String strBaseName = "Message";
      
      ResDataLoader resDL = null;

      try
      {
          resDL = new ResDataLoader(strResFile, strResEnc);
            
          ResFile resFile = new ResFile(strBaseName, strLocale);
          resFile.generate(resDL);
      }
      catch(IOException ioe)
      {
          // Only IOException is caught here; other exceptions leave main.
          System.err.print("Error:");
          System.err.println(ioe.toString());
      }

  }
  
  static void usage()
  {
      System.out.println("Usage:");
      System.out.println("java com.minezo.commoncgi.tool.ResG10NTool [Resource file] [Resource encoding] [Locale]");
      System.out.println("Note: Message.java must be in current directory");  
      
  } 
}
