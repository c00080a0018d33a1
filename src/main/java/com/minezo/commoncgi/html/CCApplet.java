/*
 * Turns a template applet element into an html applet tag whose Archive list is rewritten into
 * request-based urls. The element's other attributes are written through genAttributes, child
 * nodes are kept as sub elements, and the end tag closes the applet.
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

class CCApplet extends CCHtmlElement{

    /**
     * Names the attribute that this class writes itself; the list is handed to genAttributes.
     */
    private static ArrayList knownAttrs = new ArrayList();

    static{
        knownAttrs.add("Archive");
    }

    CCApplet(XNode element, HttpServletRequest req, DataManager dm,
                   String menuInfo, Locale locale){

           super(element, req, dm, menuInfo, locale);
           subElements=element.getChildNodeList();

    }

    protected void genStartTag(PrintWriter out){
        out.print("<applet ");

        String attStr=xmlNode.getAttribute("Archive");
        if(null != attStr){
            out.print(" archive=\"");
            // Archive is comma separated and each entry is converted on its own. For "a.jar,b.jar"
            // the output is archive="X,Y", where X and Y are the constructURL results, with no
            // comma after the last entry.
            StringTokenizer stringtoken=new StringTokenizer(attStr, ",");
            while(stringtoken.hasMoreTokens()){
               String strt=stringtoken.nextToken();
               out.print(CCGIServlet.constructURL(request, strt, false));
               if(stringtoken.hasMoreTokens())
                 out.print(",");
            }
            out.print("\"");
        }

        genAttributes(out, xmlNode, knownAttrs);

        out.print(">");
    }

    protected void genEndTag(PrintWriter out){
        out.print("</applet>");
    }

}
