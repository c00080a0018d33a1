/*
 * Renders a pagination button, either as a link or as gray text when no move is possible. The
 * constructor derives needGray from the record counts through calculateState. The caller sets href
 * and totalPage afterward, before genHtml. genHtml prints nothing when there are fewer than two
 * pages, unless ForceShow is "yes" (checked case-insensitively).
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of pagination button
 */
public class CCPageBtn extends CCHtmlElement
{
    CCPageBtn(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
              String messageID, Locale locale, long total, long tableStart, long tableEnd)
    {
        super(xmlNode, request, dataManager, messageID, locale);
	forceShow = "yes".equalsIgnoreCase(xmlNode.getAttribute("ForceShow"));
        subElements = xmlNode.getChildNodeList();
        needGray = calculateState(total, tableStart, tableEnd);
    }

    protected void genStartTag(PrintWriter out)
    {
        if (needGray)
	{
            out.print("<font color=\"gray\">");
	}
        else
        {
            out.print("<a href=\"");
            out.print(href);
            out.print("\">");
        }
    }

    protected void genEndTag(PrintWriter out)
    {
        if (needGray)
	{
            out.print("</font>");
	}
        else
        {
            out.print("</a>");
        }
    }
    
    void genHtml(PrintWriter out)
    {
	//pagination button will display only when its total page bigger than one
	//or it is force show
	if (totalPage < 2 && !forceShow)
	{
	    return;
	}
        genStartTag(out);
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
    
    void setTotalPage(long totalPage)
    {
	this.totalPage = totalPage;
    }
    
    /**
     * Any Type other than "first" or "previous" counts as a forward button. Backward buttons are
     * active when tableStart is above 1, and forward ones when tableEnd is below totalNum. For
     * example, with a total of 50 and rows 41 to 50 shown, a next button is gray but previous is
     * not. With a total of 0, every button is gray.
     */
    private boolean calculateState(long totalNum, long tableStart, long tableEnd)
    {
        // intern() is what lets the == comparisons below match the string literals.
        String type = xmlNode.getAttribute("Type").intern();
        if (type == "first" || type == "previous")
	{
            if (totalNum > 0 && tableStart > 1)
	    {
                return false;
	    }
	}
        else
	{
            if (totalNum > 0 && tableEnd < totalNum) return false;
	}
        
        return true;
    }
    
    private String href;
    private boolean needGray;
    //forces the pagination link to be shown even when there is only one page
    private boolean forceShow = false;
    private long totalPage;
}
