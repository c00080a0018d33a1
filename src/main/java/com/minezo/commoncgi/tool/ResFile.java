/*
 * Produces a locale variant of a Java source file by copying base.java into base_<locale>.java
 * line by line. In a single pass, generate renames the first "Message" on each line to
 * "Message_<locale>". After any line holding a "{ new Integer(key).toString()" entry whose key the
 * ResDataLoader resolves, it writes that resource as a quoted string and drops the next input
 * line. The constructor opens both files in the platform default charset and generate closes them,
 * so each instance runs once.
 */
package com.minezo.commoncgi.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class ResFile
{
    private BufferedReader in;
    private BufferedWriter out;
    private String strLocale;
    ResFile(String base, String locale) throws IOException 
    {
      strLocale = locale;
      InputStreamReader isrInput = new InputStreamReader(new FileInputStream(base + ".java"));
      in = new BufferedReader(isrInput);
      String outfileName = base + "_" + locale + ".java";
      OutputStreamWriter oswOutput = new OutputStreamWriter(new FileOutputStream(outfileName));
      out = new BufferedWriter(oswOutput);
    }
    
    void generate(ResDataLoader resDL) throws IOException 
    {
      while(true)
      {
          String line = in.readLine();
          if(null == line)
          {
              break;
          }
          
          int iClassPos = line.indexOf("Message");
          if(-1 != iClassPos)
          {
              // With locale fr, "public class Message" becomes "public class Message_fr".
              line = line.substring(0, iClassPos) + "Message_" + strLocale + line.substring(iClassPos + "Message".length());
          }
          
          int iStart = line.indexOf("{ new Integer(");
          out.write(line);
          out.write("\n");
          
          if(-1 != iStart) //found one, read next line
          {
              int iEnd = line.indexOf(").toString()");
              if(iEnd <= iStart)
              {
                  continue; //mal form line
              }
              else
              {
                  // The key is the text between the marker and ").toString()", e.g. "12" for "{
                  // new Integer(12).toString(),".
                  String key = line.substring(iStart + "{ new Integer(".length(), iEnd);
                  if(null == resDL.getRes(key))
                  {
                      continue;
                  }
                  else
                  {
                      // The resource text is written as is between the quotes.
                      out.write("          \"");
                      out.write(resDL.getRes(key));
                      out.write("\"},\n");
                      // Drops the input line that the resource replaces; at end of input this
                      // returns null and the next readLine ends the loop.
                      in.readLine();
                  }
              }
          }
          else
          {
              continue;
          }
      }
      
      in.close();
      out.close();
    }
}
