/*
 * Renders a TM_Form node as an HTML form that posts to the URL built from the request's Page
 * parameter, followed by hidden inputs carrying the form ID, action type and next page. The ID
 * attribute becomes the message ID under which the form's result unit is looked up, and it is
 * handed to every nested handler. When that result unit reports a failed status, an error message
 * is printed in place of the form's children.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.res.LocalizedMessage;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

class CCForm extends CCHtmlElement implements CCGIConstants
{

    /**
     * These are consumed here, so genAttributes skips them on this TM_ node instead of copying
     * them onto the form tag.
     */
    private static ArrayList knownAttrs = new ArrayList();
    static
    {
        knownAttrs.add("ID");
        knownAttrs.add("ActionType");
        knownAttrs.add("NextPage");
    }

    CCForm (XNode xmlNode, HttpServletRequest r, DataManager dm, String mid, Locale loc)
    {
        super(xmlNode, r, dm, mid, loc);
        // Replaces the message ID passed in from the enclosing element, so nested elements look up
        // their data under this form's ID.
        messageID = xmlNode.getAttribute("ID");
        resolveBaseID();
        // Without an ID, genStartTag and genEndTag print nothing and subElements stays empty, so
        // the form and all its content are left out.
        if (null == messageID)  //no ID attribute
        {
            Logger.log("CCGI", "TM_Form element miss ID attribute", 1);
            return;
        }
    }

    protected void genStartTag(PrintWriter out)
    {
        if (null == messageID)  //no ID attribute
            return;
        String str =    "<form name=\"" + messageID + "\"";
        out.print(str);

        str =  " method=\"POST\" action=\"";
        String action = CCGIServlet.constructURL(request, request.getParameter("Page"), true);
        str += (null == action) ? "" : Utilities.encodeCharacterEntity(action);
        str += "\"";
        out.print(str);

        genAttributes(out, xmlNode, knownAttrs);
        out.println(">");
        out.print("<input name=\"" + "CCGI_Form_ID" + "\" type=\"HIDDEN\" value=\"" + messageID + "\">");
        out.println("");
        out.print("<input name=\"" + "CCGI_Form_ActionType" + "\" type=\"HIDDEN\" value=\"" +
                  xmlNode.getAttribute("ActionType", "") + "\">");
        out.println("");
        String nextPage = xmlNode.getAttribute("NextPage", "");
        out.print("<input name=\"" + "CCGI_Form_NextPage" + "\" type=\"HIDDEN\" value=\"" +
                  nextPage + "\">");
        out.println("");

        // This must run inside genStartTag because it fills subElements, which the caller iterates
        // only after this method returns.
        checkStatus(out);
    }

    protected void genEndTag(PrintWriter out)
    {
        if (null == messageID)  //no ID attribute
            return;
        out.print("</form>");
    }

    private void checkStatus(PrintWriter out)
    {
        //check dataunit status
        ResultUnit rUnit = dm.getResultUnit(messageID);
        // A missing result unit counts as success, and only an explicit false status shows the
        // error.
        if (null != rUnit && !rUnit.getStatus())
        {
            out.print("<font color=\"red\">"); //change font color
            String errMsg = rUnit.getEncodedMsg();
            if (null == errMsg)
                errMsg = Utilities.encodeSpace(Utilities.encodeCharacterEntity(LocalizedMessage.getString(locale, ERROR_UNKNOWN)));
            out.print(errMsg);
            out.print("</font>");
        }
        else
        {
            //if without error, output sub-elements
            subElements = xmlNode.getChildNodeList();
        }
    }
}
