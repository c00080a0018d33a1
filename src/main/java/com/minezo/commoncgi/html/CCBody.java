/*
 * Writes the body tags for a template body element. The BackGround attribute is rewritten into a
 * request-based url with CCGIServlet.constructURL, the remaining attributes go through
 * genAttributes, and the child nodes become sub elements rendered between the tags.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

class CCBody extends CCHtmlElement{

    /**
     * BackGround is listed here because genStartTag writes it itself.
     */
    private static ArrayList knownAttrs = new ArrayList();

    static{
        knownAttrs.add("BackGround");
    }

    CCBody(XNode element, HttpServletRequest req, DataManager dm,
                   String menuInfo, Locale locale){

           super(element, req, dm, menuInfo, locale);
           subElements=element.getChildNodeList();

    }

    protected void genStartTag(PrintWriter out){
        out.print("<body ");

        String attStr=xmlNode.getAttribute("BackGround");
        if(null != attStr){
            out.print(" background=\"");
            out.print(CCGIServlet.constructURL(request, attStr, false));
            out.print("\"");
        }

        genAttributes(out, xmlNode, knownAttrs);

        out.print(">");
    }

    protected void genEndTag(PrintWriter out){
        out.print("</body>");
    }
}
