/*
 * Renders a navigation link. genHtml writes an anchor whose href was set earlier through setHref,
 * then renders each child node of the XML element inside it with the inherited per-node genHtml,
 * then closes the anchor. setHref has to be called before genHtml, or the anchor prints the text
 * "null" as its href.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of navigation button
 */
class CCNavBtn extends CCHtmlElement
{
    CCNavBtn(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
             String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
        subElements = xmlNode.getChildNodeList();
    }

    protected void genStartTag(PrintWriter out)
    {
        out.print("<a href=\"");
        out.print(href);
        out.print("\">");
    }

    protected void genEndTag(PrintWriter out)
    {
        out.print("</a>");
    }
    void genHtml(PrintWriter out)
    {
        genStartTag(out);
	// The children are walked directly through sibling links, not through the subElements list the
	// constructor fills.
	for (XNode xo = xmlNode.getFirstChild(); xo != null;
	     xo = xo.getNextSibling())
        {
            genHtml(out, xo);
        }        
        genEndTag(out);
    }
    
    void setHref(String href)
    {
        this.href = href;
    }
    
    private String href;
}
