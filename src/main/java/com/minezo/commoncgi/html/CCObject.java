/*
 * Builds an HTML object element from a TM_Object node. The ClassID, Data and Archive attributes
 * are resolved to URLs through CCGIServlet.constructURL. All other attributes are written by the
 * inherited genAttributes, which also receives knownAttrs naming these three. The child nodes are
 * kept in subElements for the base class, and genEndTag closes the tag.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Object&gt;
 */
class CCObject extends CCHtmlElement
{
    /**
     * Holds the attribute names genStartTag writes itself. The list is shared by every instance,
     * filled once by the static initializer below and passed to genAttributes with the node.
     */
    private static ArrayList knownAttrs = new ArrayList();
    
    CCObject(XNode xmlNode, HttpServletRequest request, DataManager dataManager, 
             String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
	subElements = xmlNode.getChildNodeList();
    }
    //////////////////////////////////////////////////////////////////////
    protected void genStartTag(PrintWriter out)
    {
        out.print("<object ");
        String attrValue;
        if (null != (attrValue=xmlNode.getAttribute("ClassID")))
	{
            out.print(" classid=\"");
            out.print(CCGIServlet.constructURL(request, attrValue, false));
            out.print("\"");
	}
        if (null != (attrValue=xmlNode.getAttribute("Data")))
	{
            out.print(" data=\"");
            out.print(CCGIServlet.constructURL(request, attrValue, false));
            out.print("\"");
	}
        if (null != (attrValue=xmlNode.getAttribute("Archive")))
	{
            out.print(" archive=\"");
            // Archive holds space-separated entries, and each one is resolved on its own and
            // rejoined with single spaces. For example, "a.jar  b.jar" gives two constructed URLs
            // separated by one space, because StringTokenizer skips the empty token between
            // repeated spaces.
            StringTokenizer st = new StringTokenizer(attrValue, " ");
            String tk;
            while (st.hasMoreTokens())
	    {
                tk = st.nextToken();
                out.print(CCGIServlet.constructURL(request, tk, false));
                if (st.hasMoreTokens()) out.print(" ");
	    }
            out.print("\"");
	}
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");
    }
    //////////////////////////////////////////////////////////////////////
    protected void genEndTag(PrintWriter out)
    {
        out.print("</object>");
    }
    //////////////////////////////////////////////////////////////////////
    static
    {
        knownAttrs.add("ClassID");
        knownAttrs.add("Data");
        knownAttrs.add("Archive");
    }
}
