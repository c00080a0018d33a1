/*
 * Writes an html area start tag. The Href attribute becomes a url built from the request by
 * CCGIServlet.constructURL, the remaining attributes are passed to genAttributes, and children are
 * kept as sub elements.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

class CCArea extends CCHtmlElement{

    private static ArrayList knownAttrs = new ArrayList();

    static{
        // Href is listed because genStartTag writes it itself.
        knownAttrs.add("Href");
    }

    CCArea(XNode element, HttpServletRequest req, DataManager dm,
                   String menuInfo, Locale locale){

           super(element, req, dm, menuInfo, locale);
           subElements=element.getChildNodeList();

    }

    protected void genStartTag(PrintWriter out){
        out.print("<area ");

        String attStr=xmlNode.getAttribute("Href");
        if(null != attStr){
            out.print(" href=\"");
            out.print(CCGIServlet.constructURL(request, attStr, false));
            out.print("\"");
        }

        genAttributes(out, xmlNode, knownAttrs);

        out.print(">");
    }

}
