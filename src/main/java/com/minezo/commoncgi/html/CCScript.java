/*
 * Writes a script element for a TM_Script node. A Src attribute becomes the src URL through
 * CCGIServlet.constructURL. Other attributes go through genAttributes, the children kept in
 * subElements form the body, and genEndTag closes it.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Script&gt;
 */
class CCScript extends CCHtmlElement
{
    CCScript(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
             String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
        subElements = xmlNode.getChildNodeList();
    }

    //////////////////////////////////////////////////////////////////////
    protected void genStartTag(PrintWriter out)
    {
        out.print("<script");
	String value;
	if (null != (value=xmlNode.getAttribute("Src")))
        {
            out.print(" src=\"");
            out.print(CCGIServlet.constructURL(request, value, false));
            out.print("\"");
	}
        // Src is listed in knownAttrs, which genAttributes receives along with the node.
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");
    }
    //////////////////////////////////////////////////////////////////////
    protected void genEndTag(PrintWriter out)
    {
        out.print("</script>");
    }

    //////////////////////////////////////////////////////////////////////
    private static ArrayList knownAttrs = new ArrayList();

    /**
     * Runs once when the class loads, and every instance shares the list it fills.
     */
    static
    {
        knownAttrs.add("Src");
    }
}
