/*
 * Renders a table paging bar as a table row. Its controls are previous/next buttons, page buttons,
 * a page-number element, a go-to-page box and a description text. The setters must supply the
 * indices, total and page size before genHtml runs. genHtml derives the page count and skips all
 * output for fewer than two pages unless ForceShow is yes. genBody builds every navigation URL
 * from the request's Page parameter. It adds this table's paging state, prefixed with messageID
 * and a colon, and copies other tables' paging values unchanged so their position survives. Each
 * child element of the navbar becomes one control; unknown child names are ignored.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

class CCNavBar extends CCHtmlElement
{
	/**
	 * totalPage is derived in genHtml. The others are set through the package setters.
	 */
	private long startIndex, endIndex, total, totalPage, currentPage;
	private long recordsPerPage;

	// The default value is false.
	private boolean inForm = false;
	// force to display NavBar
	private boolean forceShow = false;


	/**
	 * States of the replaceTags scanner: plain text, just after a '$', and inside a tag name.
	 */
	private static final int STATUS_NORMAL = 0;
	private static final int STATUS_TAG_BEGIN = 1;
	private static final int STATUS_TAG_READING = 2;

	CCNavBar(XNode xmlNode, HttpServletRequest request,
			 DataManager dm, String msgId, Locale locale)
	{
		super(xmlNode, request, dm, msgId, locale);

		this.forceShow = "yes".equalsIgnoreCase(xmlNode.getAttribute("ForceShow"));

		// Walks every ancestor. If any is a form or TM_Form, the bar does not open and close its
		// own <form>.
		XNode parent = xmlNode.getParentNode();
		while (null != parent)
		{
			String parentName = parent.getNodeName();
			if ("form".equalsIgnoreCase(parentName) ||
				"TM_Form".equals(parentName))
			{
				this.inForm = true;
				break;
			}

			parent = parent.getParentNode();
		}
	}

	/*
		The Align attribute of CCNavBar is applied to the whole navbar.
	*/
	protected void genStartTag(PrintWriter out)
	{
		String align = xmlNode.getAttribute("Align");
		out.print("<tr><td width=\"100%\"");

		if (null != align)
		{
			out.print(" align=\"");
			out.print(align);
			out.print("\"");
		}

		out.print(">");

        // Add the List form if necessary
		if (!this.inForm)
			out.print("<form>");
	}

	/**
	 *  Builds the navigation urls (previous, next, first and last page) and
	 *  renders the child elements of the navbar.
	 */
	private void genBody(PrintWriter out)
	{
		String urlStr;

		// The Page attribute here is used only by this method.
		urlStr = CCGIServlet.constructURL(request,
								 request.getParameter("Page"),
								 true);

		// The added parameters go before the part from the cross sign on; each finished URL
		// appends crossAndLater last.
		String	pageForward = CCGIServlet.getPartBeforeCross(urlStr);
		String	crossAndLater = CCGIServlet.getPartFromCross(urlStr);
		StringBuffer	pageForwardWithPageNum = null;

		 // assemble the important parts.
		StringBuffer	pageForwardWithStartIndex = new StringBuffer(pageForward);

		pageForwardWithStartIndex.append("&");
		pageForwardWithStartIndex.append("CCGI_Page_Forward");
		pageForwardWithStartIndex.append("=yes");
		pageForwardWithStartIndex.append("&");

		// Keep the paging parameters of other tables.
		String tmpStr = getOtherTableParams("CCGI_TM_Start");
		pageForwardWithStartIndex.append(tmpStr);

		tmpStr = getOtherTableParams("CCGI_TM_Total");
		pageForwardWithStartIndex.append(tmpStr);

		tmpStr = getOtherTableParams("CCGI_TM_MAX");
		pageForwardWithStartIndex.append(tmpStr);

		tmpStr = getOtherTableParams("CCGI_Table_Action");
		pageForwardWithStartIndex.append(tmpStr);
		tmpStr = getOtherTableParams("CCGI_Table_PageNum");
		pageForwardWithStartIndex.append(tmpStr);

		// START_RECORD_ID
		pageForwardWithStartIndex.append("CCGI_TM_Start");
		pageForwardWithStartIndex.append("=");
		pageForwardWithStartIndex.append(messageID + ":");
		pageForwardWithStartIndex.append(startIndex);
		pageForwardWithStartIndex.append("&");

		// TOTAL_RECORD_ID
		pageForwardWithStartIndex.append("CCGI_TM_Total");
		pageForwardWithStartIndex.append("=");
		pageForwardWithStartIndex.append(messageID + ":");
		pageForwardWithStartIndex.append(total);
		pageForwardWithStartIndex.append("&");

		// MAX_RECORD_ID
		pageForwardWithStartIndex.append("CCGI_TM_MAX");
		pageForwardWithStartIndex.append("=");
		pageForwardWithStartIndex.append(messageID + ":");
		pageForwardWithStartIndex.append(recordsPerPage);
		pageForwardWithStartIndex.append("&");

		// Create another copy of the main url.
		pageForwardWithPageNum = new  StringBuffer(pageForwardWithStartIndex.toString());

		// ACTION_ID
		pageForwardWithStartIndex.append("CCGI_Table_Action");
		pageForwardWithStartIndex.append("=");
		pageForwardWithStartIndex.append(messageID + ":");

		// PAGE_NUM_ID
		pageForwardWithPageNum.append("CCGI_Table_PageNum");
		pageForwardWithPageNum.append("=");
		pageForwardWithPageNum.append(messageID + ":");


		// assemble urls for each type of button.
		StringBuffer	prev = new StringBuffer(pageForwardWithStartIndex.toString());
		// prev and next share the same start index; only the action word tells them apart.
		prev.append("prev");
		prev.append(crossAndLater);

		StringBuffer	next = new StringBuffer(pageForwardWithStartIndex.toString());
		next.append("next");
		next.append(crossAndLater);

		StringBuffer	page1stBuf = new StringBuffer(pageForwardWithPageNum.toString());
		page1stBuf.append(1);
		page1stBuf.append(crossAndLater);

		StringBuffer	pageLastBuf = new StringBuffer(pageForwardWithPageNum.toString());
		pageLastBuf.append(totalPage);
		pageLastBuf.append(crossAndLater);

		XNode child = xmlNode.getFirstChild();
		while (null != child)
		{
			String tagName = child.getNodeName();
			if (tagName.equalsIgnoreCase("TM_PrevBtn"))
			{
				// Previous appears only when the current page does not start at record 1. Next
				// appears only while records remain beyond endIndex.
				if (total > 0 && startIndex > 1)
				{
					CCNavBtn btn = new CCNavBtn(child, request, dm, messageID, locale);
					btn.setHref(prev.toString());
					btn.genHtml(out);
				}
			}
			else if (tagName.equalsIgnoreCase("TM_NextBtn"))
			{
				if (total > 0 && endIndex < total)
				{
					CCNavBtn btn = new CCNavBtn(child, request, dm, messageID, locale);
					btn.setHref(next.toString());
					btn.genHtml(out);
				}
			}
			else if (tagName.equalsIgnoreCase("TM_PageBtn"))
			{
				// Page buttons are always built. Type first, last, previous or next selects the
				// href; any other type gets no href here.
				CCPageBtn btn = new CCPageBtn(child, request, dm, messageID, locale,
							total, startIndex, endIndex);
				btn.setTotalPage(totalPage);
				// Interned so the type can be compared by reference.
				String pageBtnTypeStr = (child.getAttribute("Type")).intern();

				if (pageBtnTypeStr == "first")
					btn.setHref(page1stBuf.toString());
				else if (pageBtnTypeStr == "last")
					btn.setHref(pageLastBuf.toString());
				else if (pageBtnTypeStr == "previous")
					btn.setHref(prev.toString());
				else if (pageBtnTypeStr == "next")
					btn.setHref(next.toString());

				btn.genHtml(out);
			}
			else if (tagName.equalsIgnoreCase("TM_PagingDesp"))
			{
				// Description text appears on multi-page results, or when the child's own
				// ForceShow is yes.
				if ( totalPage > 1 || "yes".equalsIgnoreCase(child.getAttribute("ForceShow")))
				{
					out.print(replaceTags(child.getNodeValue()));
				}
			}
			else if (tagName.equalsIgnoreCase("TM_PageNum"))
			{
				if(totalPage > 1)
				{
					CCPageNum pn = new CCPageNum(child, request, dm, messageID, locale);
					pn.setCurrentPage(currentPage);
					pn.genHtml(out);
				}
			}
			else if(tagName.equalsIgnoreCase("TM_PageGo"))
			{
				if(totalPage > 1)
				{
					CCPageGo pg = new CCPageGo(child, request, dm, messageID, locale);
					pg.setTotalPage(totalPage);
					pg.setTotal(total);
					pg.genHtml(out);
				}
			}

			child = child.getNextSibling();
		}
	}

	protected void genEndTag(PrintWriter out)
	{
		if (!this.inForm)
			out.print("</form>");
		out.print("</td></tr>");
	}

	void genHtml(PrintWriter out)
	{
		// Ceiling division: total 45 and recordsPerPage 20 give 45/20 = 2, plus 1 for the
		// remainder 5, so 3 pages. With recordsPerPage 0, totalPage keeps its prior value,
		// initially 0.
		if(0 != recordsPerPage)
		{
			totalPage = total / recordsPerPage;
			if(total % recordsPerPage != 0)
				totalPage += 1;
		}

		// Fewer than two pages normally hides the bar entirely, including the row and form.
		if (totalPage < 2)
		{
			if(!this.forceShow)
				return;	// the end of html generation.
		}

		genStartTag(out);
		genBody(out);

		genEndTag(out);
	}

	void setStartIndex(long index) { startIndex = index; }
	void setEndIndex(long index) { endIndex = index; }
	void setTotal(long index) { total = index; }
	void setRecordsPerPage(long pageCapacity) { recordsPerPage = pageCapacity; }
	void setCurrentPage(long current) { currentPage = current; }

	/**
	 * $StartIndex$ is replaced with the start index of the current page,
	 * $EndIndex$ with the end index of the current page, $Total$ with the
	 * total record number, $TotalPage$ with the total page number and
	 * $CurrentPage$ with the current page number. "$$" stands for a '$'.
	 */
	private String replaceTags(String text)
	{
		// Example: "Page $CurrentPage$ of $TotalPage$" with 2 and 3 gives "Page 2 of 3". A tag
		// still open at the end of the text is dropped. An unknown tag is logged and prints
		// nothing.
		char [] chars = text.toCharArray();
		int pos = 0;
		StringBuffer result = new StringBuffer();
		StringBuffer tagName = new StringBuffer();
		int status = STATUS_NORMAL;
		while(pos < chars.length)
		{
			char currentChar = chars[pos++];
			switch(status)
			{
				case STATUS_NORMAL:
				{
					if('$' == currentChar)
						status = STATUS_TAG_BEGIN;
					else
						result.append(currentChar);
					break;
				}

				case STATUS_TAG_BEGIN:
				{
					if('$' == currentChar)
					{
						result.append(currentChar);
						status = STATUS_NORMAL;
					}
					else
					{
						tagName.delete(0, tagName.length());
						status = STATUS_TAG_READING;
						tagName.append(currentChar);
					}
					break;
				}

				case STATUS_TAG_READING:
				{
					if('$' == currentChar)
					{
						status = STATUS_NORMAL;

						if(tagName.toString().equalsIgnoreCase("StartIndex"))
						{
							// With no records, both indices print as 0 regardless of their stored
							// values.
							if(0 == total)
								result.append(0);
							else
								result.append(startIndex);
						}
						else if(tagName.toString().equalsIgnoreCase("EndIndex"))
						{
							if(0 == total)
								result.append(0);
							else
								result.append(endIndex);
						}
						else if(tagName.toString().equalsIgnoreCase("Total"))
							result.append(total);
						else if(tagName.toString().equalsIgnoreCase("TotalPage"))
							result.append(totalPage);
						else if(tagName.toString().equalsIgnoreCase("CurrentPage"))
							result.append(currentPage);
						else
							Logger.log("CCGI",
								 "Unkown tag: " + tagName, 1);
					}
					else
						tagName.append(currentChar);
					break;
				}

			} // switch
		} // while

		return result.toString();
	}

	/**
	 *	Collects the values of the given request parameter which belong to
	 *	other tables, so that their paging state is kept in the navigation
	 *	url.
	 */
	private String getOtherTableParams(String key)
	{
		String	 tmpStr = "";
		// Example: values T1:11 and T2:21 with messageID T1 give "CCGI_TM_Start=T2%3A21&". The
		// result is "" when the parameter is absent or only this table's values exist.
		String[]  values = request.getParameterValues(key);

		if (values != null)
		{
			for (int i = 0 ; i < values.length ; i++)
			{
				// Including the colon means T1 does not match values such as T10:5.
				if (! values[i].startsWith(messageID + ":"))
				{
					tmpStr = tmpStr + key + "=" + encodeParam(values[i]) + "&";
				}
			}

			return tmpStr;
		}
		else
			return tmpStr;
	}

	private static String encodeParam(String value)
	{
		try
		{
			// UTF-8 support is required on every Java platform, so the catch branch is not
			// expected to run.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

}
