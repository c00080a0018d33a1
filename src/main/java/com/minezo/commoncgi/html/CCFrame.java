/*
 * Renders a TM_Frame node as an HTML frame tag. Src and LongDesc are turned into URLs through
 * CCGIServlet.constructURL, and any other attributes are copied as they are.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

class CCFrame extends CCHtmlElement
{
    /**
     * genAttributes skips these only because this node's name starts with TM_. Otherwise Src and
     * LongDesc would also be printed raw, next to the built URLs.
     */
    private static ArrayList knownAttrs = new ArrayList();
    static
    {
        knownAttrs.add("Src");
        knownAttrs.add("LongDesc");
    }

    CCFrame (XNode xmlNode, HttpServletRequest r, DataManager dm, String mid, Locale loc)
    {
        super(xmlNode, r, dm, mid, loc);
        // No end tag is printed because genEndTag is inherited empty. The caller still renders
        // these children right after the start tag.
        subElements = xmlNode.getChildNodeList();
    }

    protected void genStartTag(PrintWriter out)
    {
        out.print("<frame ");
        String value = xmlNode.getAttribute("Src");
        if (null != value)
        {
            out.print(" src=\"");
            out.print(CCGIServlet.constructURL(request, value, true));
            out.print("\"");
        }
        value = xmlNode.getAttribute("LongDesc");
        if (null != value)
        {
            out.print(" longdesc=\"");
            out.print(CCGIServlet.constructURL(request, value, false));
            out.print("\"");
        }
        //deal with other attributes.
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");
    }
}
