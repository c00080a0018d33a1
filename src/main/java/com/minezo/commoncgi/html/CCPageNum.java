/*
 * Writes the page-number text input read by the page-go button. Its name is CCGI_Table_PageNum
 * followed by the optional ID attribute. It shows currentPage when the caller has set a nonzero
 * value. A script before it keeps the Enter key from submitting the form.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_PageNum&gt;
 */

class CCPageNum extends CCHtmlElement
{
    CCPageNum(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
             String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
    }

    protected void genStartTag(PrintWriter out)
    {
	out.println("<script language=\"JavaScript\">");
	out.println("<!--"); // Hides JavaScript code from older clients
	// In Netscape-style browsers, a window keypress handler returns false for key code 13 (Enter)
	// in any field whose name starts with CCGI_Table_PageNum. Other browsers rely on the input's
	// own onKeyPress handler below.
	out.println("if (navigator.appName == 'Netscape')");
	out.println("{");
	out.println("  window.captureEvents(Event.KEYPRESS);");
	out.println("  window.onKeyPress = netscapeKeyPress;");
	out.println("}");
	out.println("function netscapeKeyPress(e)");
	out.println("{");
	out.println("  if (e.which == 13 && e.target.name != null && ");
	out.println("      e.target.name.indexOf(\"CCGI_Table_PageNum\",0) == 0)");
	out.println("    return false;");
	out.println("}");
	out.println("//-->");
	out.println("</script>");
        
	out.print("<input type=\"text\" name=\"");
	out.print("CCGI_Table_PageNum");
	if (null != xmlNode.getAttribute("ID"))
	{
	    out.print(xmlNode.getAttribute("ID"));
	}

	if (null != xmlNode.getAttribute("Size"))
	{
	    out.print("\" size=\"");
	    out.print(xmlNode.getAttribute("Size"));
	}
	
	// Zero is the default and means no page was set, so the field is left empty.
	if (0 != currentPage)
	{
	    out.print("\" value=\"");
	    out.print(currentPage);
	}
	
        // disable form auto-submit triggered by Return key
	out.print("\" onKeyPress=\"javascript:if(window.event.keyCode == 13) return false;\">");
    }
    //////////////////////////////////////////////////////////////////////
    // don't need to override genEndTag

    void genHtml(PrintWriter out)
    {
        genStartTag(out);
        genEndTag(out);
    }
    
    void setCurrentPage(long currentPage)
    {
	this.currentPage = currentPage;
    }
    
    private long currentPage = 0;
}
