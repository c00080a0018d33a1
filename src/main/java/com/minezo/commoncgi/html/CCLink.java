/*
 * Writes an HTML anchor whose href comes from the first attribute present, checked in the order
 * URL, Page, File, Src, ID. The ID case looks up a value returned for this element's messageID.
 * The element's child nodes are stored in subElements, and genEndTag closes the anchor.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

class CCLink extends CCHtmlElement
{
	/**
	 * Attribute names this class consumes itself; genAttributes receives them as names already
	 * handled.
	 */
	private static ArrayList	knownAttrs;
	static
	{
		knownAttrs = new ArrayList();
		knownAttrs.add("URL");
        knownAttrs.add("ID");
		knownAttrs.add("Page");
        knownAttrs.add("File");
		knownAttrs.add("Src");
	}

	CCLink(XNode xmlNode, HttpServletRequest request,
			DataManager dm, String msgId, Locale locale)
	{
		super(xmlNode, request, dm, msgId, locale);

		super.resolveBaseID();

		// <CCLink>
		// <CCText>
		// <CCImage>
		// </CCLink>
		this.subElements = xmlNode.getChildNodeList();
	}

	protected void genStartTag(PrintWriter out)
	{
		String address = null;

		// URL is printed exactly as given. Page, File, Src and an ID-derived value all pass
		// through constructURL.
		if (this.xmlNode.getAttribute("URL") != null)
		{
			address = this.xmlNode.getAttribute("URL");
		}
        else if (this.xmlNode.getAttribute("Page") != null)
        {
            String loc = this.xmlNode.getAttribute("Page");
            // Page is the only attribute whose prefix is checked. Without file:, cmd: or url:, a
            // bare <a> with no href or other attributes is written.
            if (loc.startsWith("file:") || loc.startsWith("cmd:") ||
                loc.startsWith("url:"))
            {
                address = CCGIServlet.constructURL(request,
                    this.xmlNode.getAttribute("Page"), false);
            }
            else
            {
                Logger.log("CCGI", "Page attribute of " +
                    this.xmlNode.getNodeName() + " must begin with \"file:\", \"cmd:\" or \"url:\"", 1);
                out.print("<a>");
                return;
            }
        }
        else if (this.xmlNode.getAttribute("File") != null)
        {
            address = CCGIServlet.constructURL(request,
                this.xmlNode.getAttribute("File"), false);
        }
		else if (this.xmlNode.getAttribute("Src") != null)
		{
			address = CCGIServlet.constructURL(request,
				this.xmlNode.getAttribute("Src"), false);
		}
		else if (this.xmlNode.getAttribute("ID") != null)
		{
            String id = this.xmlNode.getAttribute("ID");

            ResultUnit ru = dm.getResultUnit(messageID);

            // If no ResultUnit or parameter exists for the ID, address stays null and an empty
            // href is printed below.
            if (null != ru && null != ru.getParameter(id))
            {
                Parameter p = ru.getParameter(id);
			    address = CCGIServlet.constructURL(request, p.getValue(), false);
            }
            else
            {
                Logger.log("CCGI",
                    this.xmlNode.toXML() + " can't retrieve data from aphost",
                    1);
            }
		}
		else
		{
			Logger.log("CCGI", "Wrong syntax " +
								this.xmlNode.toXML(), 1);
			// This bare anchor still gets its closing tag from genEndTag, so the markup stays
			// balanced.
			out.print("<a>");
			return;
		}

		out.print("<a href=\"");
		// address can only be null here when the ID lookup failed.
		out.print((null == address) ? "" : address);
		out.print("\"");

		super.genAttributes(out, xmlNode, CCLink.knownAttrs);

		out.print(">");
	}

	protected void genEndTag(PrintWriter out)
	{
		out.print("</a>");
	}

}
