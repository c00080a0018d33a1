/*
 * Renders an error page through a parsed xml template that the sender keeps for its whole life.
 * output folds any redirect notice into the MESSAGE property and has setRedirect insert the
 * redirect script and the body onload handler into the template document. It then turns every
 * property into a parameter of a result unit named CCGI and lets CCHtml render the template
 * against that data. Each call changes the template document in place, and the caller's Properties
 * object receives the extended message.
 */
package com.minezo.commoncgi.err;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.html.CCHtml;
import com.minezo.commoncgi.res.LocalizedMessage;
import com.minezo.commoncgi.xml.XDocument;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends the error message using a template xml document.
 */
class TmplErrSender extends ErrSender{

    /**
     * Template document read from the xml error message file.
     */
    private XDocument tmplDoc;

    /**
     * treate the xdoc as the template document
     */
    TmplErrSender(XDocument xdoc){
        tmplDoc=xdoc;
    }

    /**
     * Send template error message to client.
     */
    public void output(PrintWriter out, Properties prop, int delay, String redirectURL,
                       HttpServletRequest request, Locale loc){
        // Both branches append the redirect notice to the end of the caller's MESSAGE and write it
        // back into prop, so the template shows the notice wherever it places the message.
        if(null != redirectURL){
            if(delay >= 0){
                prop.setProperty(ErrSender.MESSAGE, new StringBuffer(prop.getProperty(ErrSender.MESSAGE, ""))
                        .append(LocalizedMessage.getString(loc, CCGIConstants.MSG_AUTO_REDIRECT)).toString());
            }else{
                // As in the plain html sender, only the opening anchor tag goes into the localized
                // manual-redirect pattern as argument 0. The link calls RedirectWithDelay, which
                // setRedirect places in the template's head.
                Object[] args=new Object[1];
                StringBuffer strbuff=new StringBuffer("<a href=\"javascript:RedirectWithDelay('");
                strbuff.append(escapeScriptString(redirectURL.replace('\\', '/')));
                strbuff.append("', 0);\">");
                args[0]= strbuff.toString();
                prop.setProperty(ErrSender.MESSAGE, new StringBuffer(prop.getProperty(ErrSender.MESSAGE, ""))
                        .append(LocalizedMessage.format(loc, CCGIConstants.MSG_MANUAL_REDIRECT, args)).toString());
            }
        }

        // Must run before CCHtml is built, so the rendered template already carries the script and
        // onload changes.
        setRedirect(delay, redirectURL, prop.getProperty(TARGET_FRAME, ""));

        DataManager dm=new DataManager();
        ResultUnit unit=new ResultUnit("CCGI");
        // Property names are taken in the Properties' own enumeration order, and each becomes a
        // parameter of the single CCGI result unit.
        Enumeration e=prop.propertyNames();
        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            Parameter param=new Parameter(key, (String)prop.get(key));
            // Only the message parameter is marked with setNoProcess(true); it is the one that may
            // now contain the anchor markup built above.
            if(ErrSender.MESSAGE.equals(key))
                param.setNoProcess(true);

            unit.addParameter(param);
        }

        dm.addResultUnit(unit);

        CCHtml cHtml=new CCHtml(tmplDoc.getRootNode(), request,
                                dm, null, loc);

        cHtml.outputHtml(out);

        out.flush();
    }

    /**
     * Add the redirect script to the head and set the "redirectURL" into
     * the "onLoad" event of body.
     */
    private void setRedirect(int delay, String redirectURL, String target){

        // Only direct children of the root are scanned, so a head or body nested any deeper is not
        // found.
        XNode rootNode=tmplDoc.getRootNode();
        XNode subNode=rootNode.getFirstChild();
        boolean findHead=false;

        // The script text is built once and reused for either the existing head or a newly created
        // one.
        StringBuffer strbuff=new StringBuffer();
        strbuff.append(headScript);

        // Same frame guard as in the plain html sender, but with explicit newline chars because
        // the text goes into a CDATA node rather than through println.
        if(!"".equals(target)){
            StringTokenizer stringtoken=new StringTokenizer(target, ".");
            // the first frame should be top
            if(stringtoken.hasMoreTokens()){

                StringBuffer strbuff1=new StringBuffer(stringtoken.nextToken());
                strbuff.append(new StringBuffer("  if((null!=top.")
                                          .append(strbuff1.toString())
                                          .append(")").toString());

                while(stringtoken.hasMoreTokens()){
                    strbuff1.append(".").append(stringtoken.nextToken());
                    strbuff.append(new StringBuffer("&&(null!=top.")
                                              .append(strbuff1.toString())
                                              .append(")").toString());
                }

                strbuff.append(")\n");
                strbuff.append(new StringBuffer("  top.")
                        .append(target)
                        .append(".location.href= url;\n").toString());
                strbuff.append("  else\n");
            }
        }

        strbuff.append(tailScript);

        while(null!=subNode){
            if(subNode.isElement()){
                String subElementName=subNode.getNodeName();

                // Head matching ignores case, and every matching head gets its own script element
                // appended as its last child.
                if("head".equalsIgnoreCase(subElementName)){
                    findHead=true;
                    XNode scriptNode=tmplDoc.createNode("script");
                    scriptNode.setAttribute("language", "JavaScript");
                    XNode cNode=tmplDoc.createCDATANode(strbuff.toString());
                    scriptNode.addChildNode(cNode);
                    subNode.addChildNode(scriptNode);
                }else if(null!=redirectURL){
                    // Elements named body in any case, or exactly TM_Body, get the onload handler
                    // only when there is a url and a delay of zero or more, and the javascript:
                    // prefix stays in the attribute value. With a negative delay, the manual link
                    // in the message is the only way to redirect.
                    if(delay >= 0){
                        if("body".equalsIgnoreCase(subElementName)
                                    || "TM_Body".equals(subElementName)){
                            subNode.setAttribute("onload",
                            new StringBuffer("javascript:RedirectWithDelay('")
                                .append(escapeScriptString(redirectURL.replace('\\', '/'))).append("',").append(delay).append(");").toString());
                        }
                    }
                }
            }

            subNode=subNode.getNextSibling();
        }

        // When no head is among the root's children, a new head holding the script is appended as
        // the root's last child, after any body.
        if(findHead==false){
            XNode head=tmplDoc.createNode("head");
            XNode scriptNode=tmplDoc.createNode("script");
            scriptNode.setAttribute("language", "JavaScript");
            XNode cNode=tmplDoc.createCDATANode(strbuff.toString());
            scriptNode.addChildNode(cNode);
            head.addChildNode(scriptNode);
            rootNode.addChildNode(head);
        }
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
                for(int j=hex.length(); j<4; j++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

}
