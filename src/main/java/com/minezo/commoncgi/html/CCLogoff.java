package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders a logoff anchor. CCGI_Logoff=yes is inserted before the cross sign part of the address,
 * and the link targets a frame.
 */
class CCLogoff extends CCHtmlElement implements CCGIConstants
{
	private static ArrayList	knownAttrs;
	static
	{
		knownAttrs = new ArrayList();
		knownAttrs.add("URL");
		knownAttrs.add("ID");
		knownAttrs.add("Page");
		knownAttrs.add("File");
	}

	CCLogoff(XNode xmlNode, HttpServletRequest request, DataManager dm,
			String msgId, Locale locale)
	{
		super(xmlNode, request, dm, msgId, locale);

		this.subElements = xmlNode.getChildNodeList();
	}

	protected void genStartTag(PrintWriter out)
	{
		String address = null;

		if (this.xmlNode.getAttribute("Page") != null)
		{
                address = CCGIServlet.constructURL(request,
                    this.xmlNode.getAttribute("Page"), false);
		}
		else if (this.xmlNode.getAttribute("File") != null)
		{
            address = CCGIServlet.constructURL(request,
                this.xmlNode.getAttribute("File"), false);
		}
		else
		{
			// Without Page or File, the link goes back to the current URI and keeps only ApHost,
			// CGIAlias and CCGI_Locale. For example the query "a=1&ApHost=h&x" gives
			// "/uri?ApHost=h".
			StringBuffer buf = new StringBuffer(request.getRequestURI());
			buf.append('?');
			StringTokenizer st =
					new StringTokenizer(null == request.getQueryString() ? "" : request.getQueryString(), "&");
			while(st.hasMoreTokens())
			{
				// Get one of the parameters.
				String s = st.nextToken();
				// A parameter without the equal character is a bare flag, not kept.
				if (s.indexOf('=') == -1)
				{
					continue;
				}
				String paraName = s.substring(0, s.indexOf('='));

				// Figureout all ApHost, CGIAlias and Locale parameters from
				// http request.
				if(! (paraName.equals("ApHost") ||
				     paraName.equals("CGIAlias") ||
					 paraName.equals("CCGI_Locale")))
				{
					continue;
				}

				buf.append(paraName);
				buf.append('=');
				buf.append(s.substring(s.indexOf('=') + 1));
				buf.append('&');
			}

			// Remove the last character from the last url string.
			if (buf.charAt(buf.length() - 1) == '&')
			{
				address = buf.substring(0, buf.length() - 1);
			}
			else
			{
				address = buf.toString();
			}
		}

		String target = null;

		out.print("<a href=\"");
		// Print the url string before the cross sign character.
		out.print(CCGIServlet.getPartBeforeCross(address));
		// Add logoff flag.
   		out.print("&");
		out.print("CCGI_Logoff");
		out.print("=yes");
		// Print the url string from the cross sign character.
		out.print(CCGIServlet.getPartFromCross(address));

		// Use the redirect target frame if one was given, otherwise _top.
		ResultUnit ru = dm.getResultUnit("CCGI_RedirectTarget");
		if (null != ru && null != ru.getParameter("CCGI_RedirectTarget"))
		{
			target = ru.getParameter("CCGI_RedirectTarget").
									 getValue();
			// An empty redirect target falls back to _top, just as a missing one does.
			if (null != target && target.length() > 0)
			{
				out.print("\" target=\"" + target + "\"");
			}
			else
			{
				out.print("\" target=\"_top\"");
			}
		}
		else
		{
			out.print("\" target=\"_top\"");
		}

		super.genAttributes(out, this.xmlNode, knownAttrs);

		out.print(">");
	}

	protected void genEndTag(PrintWriter out)
	{
		out.print("</a>");
	}

}
