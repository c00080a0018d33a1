package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for HTML element. Since between HTML elements, there is no any
 * individual artifacts among them, one base class is enough for most HTML
 * elements.
 */

class CCHtmlElement implements CCGIConstants
{
    protected XNode xmlNode;
    protected HttpServletRequest request;
    protected DataManager dm;
    // store node for iteration
    protected ArrayList subElements = new ArrayList();
    protected String messageID = null;
    protected Locale locale = null;

    CCHtmlElement (XNode xmlNode, HttpServletRequest r, DataManager dm, String mid, Locale loc)
    {
        this.xmlNode = xmlNode;
        this.request = r;
        this.dm = dm;
        this.messageID = mid;
        locale = loc;
    }

    protected void genStartTag(PrintWriter out)
    {
    }

    protected void genEndTag(PrintWriter out)
    {
    }

    /**
     * Copies attribute values entity-encoded. knownAttrs are skipped only on TM_ nodes, and names
     * match case-sensitively. Plain HTML nodes pass null and keep every attribute.
     */
    protected void genAttributes(PrintWriter out, XNode node, ArrayList knownAttrs)
    {
        ArrayList al = node.getAttributeNameList();
        for (int i = 0; i < al.size(); i++)
        {
            String attrName = (String)al.get(i);
            //only skipped when
            // 1. node is tm tag
            // 2. knownAttrs contains attrName
            if (null != knownAttrs && node.getNodeName().startsWith("TM_") && knownAttrs.contains(attrName))
                continue;
            out.print(" ");
            out.print(attrName);
            out.print("=\"");
            out.print(Utilities.encodeCharacterEntity(node.getAttribute(attrName, "")));
            out.print("\"");
        }
    }
    /**
     * For a HTML element, two rules are applied in genHtml, the first of which is applied
     * to the common elements ,wihch are not belonging to the "TM_" name space.
     * In this case, the element node may has child elements.
     * My solution to that is search its subElements recursively. The second rule is applied
     * to the xhtml elements, which specify some special function. The prefix string of their
     * tag names indicate the special function.So in our solution, it is direclty instantiated
     * a special HTML process entity and then call its genHtml method.
     */
    protected void genHtml(PrintWriter out, XNode child)
    {
        // rule 1 ---    outputs elements as common html
        if (!child.isElement())
        {
            // CDATA and entity references are written raw. Other non-element nodes are
            // entity-encoded.
            if (child.isCDATA() || child.isEntityReference())
                out.print(child.getNodeValue());
            else
                out.print(Utilities.encodeCharacterEntity(child.getNodeValue()));
        }
        else
        {
            String htmlTagName = child.getNodeName();
            if (!htmlTagName.startsWith("TM_"))
            {
                out.print("<");
                out.print(htmlTagName);
                genAttributes(out, child, null);
                out.print(">");
                for (XNode cn = child.getFirstChild(); cn != null; cn = cn.getNextSibling())
                    genHtml(out, cn);
                // Tags listed in CCSpecialTags get no closing tag, but their children are still
                // written.
                if (!CCSpecialTags.contains(htmlTagName))
                {
                    out.print("</");
                    out.print(htmlTagName);
                    out.print(">");
                }
                return;
            }
            // rule 2
            StringBuffer buf = new StringBuffer("com.minezo.commoncgi.html");
            // "TM_" is replaced by "CC", so TM_IMG maps to CCIMG. Case must match the class name
            // exactly.
            buf.append(".");
            buf.append("CC");
            buf.append(htmlTagName.substring(3));
            try
            {
                Class[] clzArray =
                {
                    Class.forName("com.minezo.commoncgi.xml.XNode"),
                    Class.forName("javax.servlet.http.HttpServletRequest"),
                    Class.forName("com.minezo.commoncgi.comm.DataManager"),
                    Class.forName("java.lang.String"),
                    Class.forName("java.util.Locale")
                };

                // Each handler needs an (XNode, HttpServletRequest, DataManager, String, Locale)
                // constructor. getDeclaredConstructor also finds the package-private ones.
                Constructor constructor = Class.forName(buf.toString()).getDeclaredConstructor(clzArray);
                // The handler inherits this element's message ID and locale.
                Object[] paraValues =
                {
                    child, request, dm, messageID, locale
                };
                CCHtmlElement handler = (CCHtmlElement)
                                        constructor.newInstance(paraValues);
                // Nested children go through the handler's own genHtml, so TM_ elements inside it
                // recurse.
                handler.genStartTag(out);
                for (int i = 0; i < handler.subElements.size(); i++)
                {
                    handler.genHtml(out, (XNode)handler.subElements.get(i));
                }
                handler.genEndTag(out);
            }
            catch (Exception ex)
            {
                // An unknown TM_ tag or a failing handler is logged and dropped with its children.
                // Anything already written stays in out.
                Logger.log("CCGI", "Error while create " + child.getNodeName() + " node", ex, 1);
            }
        }
    }

    /**
     * If Base-ID specified, replace all the kind of ID name.
     * Current idea is use the same element identification.
     */
    void resolveBaseID()
    {
        String value = xmlNode.getAttribute("BaseID");
        if (value != null)
        {
            // Removes "Id" and "iD", then sets "id" to the BaseID value. "ID" is left in place.
            xmlNode.removeAttribute("Id");
            xmlNode.removeAttribute("iD");
            xmlNode.removeAttribute("BaseID");
            xmlNode.setAttribute("id", value);
        }
    }
}
