package com.minezo.commoncgi.err;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XMLException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Send the error message to browser with some properties. The general usage
 * of this class is is like following. <br>
 *
 * <pre>
 * {
 *     ErrSender sender;
 *     Properties prop;
 *
 *     prop=new Properties();
 *     prop.put(ErrSender.SERVER_NAME, "server name");
 *     prop.put(ErrSender.MODULE_NAME, "module name");
 *     prop.put(ErrSender.MESSAGE_TYPE, ErrSender.ERROR_TYPE);
 *     prop.put(ErrSender.ERROR_CODE, "0");
 *     prop.put(ErrSender.MESSAGE, "Error message");
 *     prop.put(ErrSender.TARGET_FRAME, "window.framename");
 *
 *     try{
 *         sender=ErrSender.getInstance(null, null);
 *         sender.output(out, prop, -1, null, request, locale);
 *     }catch(Exception e){
 *             Logger.log(e);
 *     }
 * }
 * </pre>
 *
 */

public abstract class ErrSender{
    /**
     * the property key for server name
     */
    public final static String SERVER_NAME="ServerName";
    /**
     * the property key for module name
     */
    public final static String MODULE_NAME="ModuleName";
    /** message type, currently ErrSender.ERROR_TYPE and ErrSender.INFO_TYPE
     */
    public final static String MESSAGE_TYPE="MessageType";
    /**
     * the property key for error code
     */
    public final static String ERROR_CODE="ErrorCode";
    /**
     * The actual message
     */
    public final static String MESSAGE="Message";
    /**
     * Target frame for reload, default is top
     */
    public final static String TARGET_FRAME="TargetFrame";

    /**
     * Error Message Type
     */
    public final static String ERROR_TYPE="Error";

    /**
     * Information message type
     */
    public final static String INFO_TYPE="Info";

    /**
     * Create ErrSender instance.
     *
     * @param networkName directory of the template xml file, value null means using default.
     * @param path name of the template xml file.
     */
    public static ErrSender getInstance(String networkName,
                    String path){
        // no network name means use HtmlErrSender definitely
        if(null==networkName)
            return new HtmlErrSender();

        // The template path is the directory and file name joined with the platform separator; a
        // null path becomes the text "null".
        StringBuffer strbuff=new StringBuffer(networkName)
                  .append(File.separatorChar).append(path);

        try{
            // Any failure here falls back to an HtmlErrSender, so a missing or broken template
            // never stops the error page from being sent.
            BufferedInputStream in=new BufferedInputStream(
                            new FileInputStream(strbuff.toString()));
            try{
                XDocument xdoc=new XDocument(in);
                return new TmplErrSender(xdoc);
            }finally{
                in.close();
            }
        }catch(FileNotFoundException fe){
        }catch(XMLException xe){
            Logger.log("CCGI", "Error parse xml file "+strbuff.toString(),
                       xe, 1);
        }catch(Exception e){
            // A missing file is expected and passes silently, while parse and read failures are
            // logged before the fallback.
            Logger.log("CCGI", "Error read xml file"+strbuff.toString(),
                       e, 1);
	    }

        //if we can't find template file, create html error sender
        return new HtmlErrSender();
    }

    /**
     * Send error message to client with specified property.
     * @param out writer.
     * @param prop properties to send.
     */
    public abstract void output(PrintWriter out, Properties prop,
                      int delay, String redirectURL, HttpServletRequest request, Locale locale);

    /** send expiration/redirect script */
    protected static final String headScript=
    new StringBuffer()
             .append("<!--\n")
             .append("function Redirect(url)\n")
             .append("{\n").toString();

    /**
     * headScript and tailScript are split so a sender can insert a frame-specific redirect branch
     * between them; together they form one Redirect function, so neither should be emitted alone.
     */
    protected static final String tailScript=
    new StringBuffer()
             .append("  top.location.href= url;\n")
             .append("}\n")
             .append("function RedirectWithDelay(url,interval)\n")
             .append("{\n")
             .append("  window.setTimeout(function(){ Redirect(url); }, interval*1000);\n")
             .append("}\n")
             .append("//-->").toString();
}
