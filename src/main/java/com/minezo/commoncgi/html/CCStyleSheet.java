/*
 * Turns a TM_StyleSheet node into a link element for a CSS stylesheet, with the Src attribute
 * resolved through CCGIServlet.constructURL. A missing Src is logged at construction, and then
 * nothing is printed.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class CCStyleSheet extends CCHtmlElement
{

    CCStyleSheet(XNode xmlNode, HttpServletRequest request, DataManager dataManager, String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
	src = xmlNode.getAttribute("Src");
	if (src == null)
	{
	    Logger.log("CCGI", "TM_StyleSheet must have Src attribute");
	}
    }

    protected void genStartTag(PrintWriter out)
    {
	if (src != null)
	{
	    String href = CCGIServlet.constructURL(request, src, false);
	    out.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
	    out.print(href);
	    out.print("\"/>");
	}
    }

    /**
     * Holds the raw Src value, resolved to a URL only at output time. It is null when the
     * attribute is absent.
     */
    private String src;
}
