/*
 * Writes a complete standalone html error page straight to the writer, with no template. The head
 * always carries the Redirect and RedirectWithDelay script functions built from headScript and
 * tailScript, optionally preceded by a guarded redirect into a named frame. The body shows the
 * MESSAGE property in red; when a redirect url is given, it either redirects automatically after
 * delay seconds or offers a localized manual link. Urls placed inside script strings go through
 * escapeScriptString first.
 */
package com.minezo.commoncgi.err;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.res.LocalizedMessage;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

class HtmlErrSender extends ErrSender{

    /**
     * Send html error message to client.
     */
    public void output(PrintWriter out, Properties prop, int delay, String redirectURL,
                       HttpServletRequest request, Locale loc){

        out.println("<html>");
        out.println("<head>");
        out.println("<script langauage=\"JavaScript\">");

	    out.println(headScript);

        // TARGET_FRAME is a dot path such as "main.content". It yields
        // if((null!=top.main)&&(null!=top.main.content)) top.main.content.location.href= url;
        // else, and that else then takes the first statement of tailScript, which redirects top.
        // An empty value leaves Redirect going to top only.
        String target=prop.getProperty(TARGET_FRAME, "");
        if(!"".equals(target)){
            StringTokenizer stringtoken=new StringTokenizer(target, ".");
           // the first frame should be top
            if(stringtoken.hasMoreTokens()){

                StringBuffer strbuff=new StringBuffer(stringtoken.nextToken());
                out.print(new StringBuffer("  if((null!=top.")
                                          .append(strbuff.toString())
                                          .append(")").toString());

                while(stringtoken.hasMoreTokens()){
                    strbuff.append(".").append(stringtoken.nextToken());
                    out.print(new StringBuffer("&&(null!=top.")
                                              .append(strbuff.toString())
                                              .append(")").toString());
                }

                out.println(")");
                out.println(new StringBuffer("  top.").append(target)
                                   .append(".location.href= url;").toString());
                out.println("  else");
            }

        }

 	out.println(tailScript);
	out.println("</script>");
        out.println("</head>");

        // With no redirect url the delay is ignored and only the message is shown.
        if(null != redirectURL){
            // A delay of zero or more starts RedirectWithDelay on load, which waits delay seconds;
            // a negative delay means no automatic redirect. Backslashes in the url become forward
            // slashes before escaping.
            if(delay >= 0){
                    out.print("<body");
                    out.print(new StringBuffer(" onload=\"RedirectWithDelay('")
                            .append(escapeScriptString(redirectURL.replace('\\', '/'))).append("',").append(delay).append(");\"")
                            .toString());
                    out.println(">");

                    out.println("<font face=\"Arial\" color=\"red\" size=\"2\">\n<strong>");
                    out.println(prop.getProperty(ErrSender.MESSAGE, ""));
                    out.println(LocalizedMessage.getString(loc, CCGIConstants.MSG_AUTO_REDIRECT));
                    out.println("</strong>\n</font>");
            }else{
                    out.println("<body>");
                    out.println("<font face=\"Arial\" color=\"red\" size=\"2\">\n<strong>");
                    out.println(prop.getProperty(ErrSender.MESSAGE, ""));
                    out.println("</strong>\n</font>");

                    // Only the opening anchor tag is built here. It is handed to the localized
                    // MSG_MANUAL_REDIRECT pattern as argument 0, and the zero interval makes the
                    // click redirect at once.
                    Object[] args=new Object[1];
                    StringBuffer strbuff=new StringBuffer("<a href=\"javascript:RedirectWithDelay('");
                    strbuff.append(escapeScriptString(redirectURL.replace('\\', '/')));
                    strbuff.append("', 0);\">");
                    args[0]= strbuff.toString();
                    out.println(LocalizedMessage.format(loc, CCGIConstants.MSG_MANUAL_REDIRECT, args));
            }
        }else{
            out.println("<body>");
            out.println("<font face=\"Arial\" color=\"red\" size=\"2\">\n<strong>");
            out.println(prop.getProperty(ErrSender.MESSAGE, ""));
            out.println("</strong>\n</font>");
        }

        out.println("</body>");
        out.println("</html>");

        out.flush();
    }

    /**
     * Escape a value for use inside a single-quoted JavaScript string
     * that is itself placed in an html attribute.
     */
    private static String escapeScriptString(String s){
        StringBuffer sb=new StringBuffer(s.length());
        for(int i=0; i<s.length(); i++){
            char c=s.charAt(i);
            if(c<128 && (Character.isLetterOrDigit(c)
                    || "/:._-?=,;~+#!*@$()".indexOf(c)>=0)){
                sb.append(c);
            }else{
                String hex=Integer.toHexString(c);
                sb.append("\\u");
                // A char is at most 16 bits, so the hex never exceeds four digits and only left
                // padding with zeros is needed.
                for(int j=hex.length(); j<4; j++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

}
