/*
 * Emits a "go to page" input, an image when Src is given and a plain button otherwise. Its onclick
 * script reads the text field named CCGI_Table_PageNum plus the ID attribute, the same name
 * CCPageNum gives its input. The script checks the typed number and navigates to a rebuilt URL
 * that ends with that page. setTotal and setTotalPage have to be called before genHtml, because
 * both values are written into the script.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.res.LocalizedMessage;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_PageGo&gt;
 */

class CCPageGo extends CCHtmlElement
{
    CCPageGo(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
	     String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
    }

    protected void genStartTag(PrintWriter out)
    {
        out.print("<input type=\"");
        String value;
        if (null != (value=xmlNode.getAttribute("Src")))
	{
            out.print("image\" src=\"");
            out.print(CCGIServlet.constructURL(request, value, false));
	}
	else
	{
            out.print("button");
            if (null != (value=xmlNode.getAttribute("Value")))
	    {
                out.print("\" value=\"");
                out.print(value);
	    }
	}
        if (null != (value=xmlNode.getAttribute("Size")))
	{
            out.print("\" size=\"");
            out.print(value);
	}
	
	String uri = CCGIServlet.constructURL(
		     request, 
		     request.getParameter("Page"),
		     true);
	// The URL is split into the part before the cross and the part from it. Parameters are
	// appended to the first part, and the script adds the second part back after the typed page
	// number.
	String prefix = CCGIServlet.getPartBeforeCross(uri);
	String postfix = CCGIServlet.getPartFromCross(uri);
	StringBuffer reqUrl = new StringBuffer(prefix);
	reqUrl.append("&").append("CCGI_Page_Forward").append("=");
	reqUrl.append("yes");
	// Values of each table parameter are copied unless they start with this messageID and a colon.
	// For example, with messageID M1, "M2:20" is kept and "M1:20" is dropped, so only this table's
	// entries are replaced. Each copied pair already ends in "&", so the next append needs no
	// separator.
	reqUrl.append("&").append(getOtherTableParams("CCGI_TM_Start"));
	reqUrl.append(getOtherTableParams("CCGI_TM_Total"));
	reqUrl.append(getOtherTableParams("CCGI_TM_MAX"));
	reqUrl.append(getOtherTableParams("CCGI_Table_Action"));
	reqUrl.append(getOtherTableParams("CCGI_Table_PageNum"));
	reqUrl.append("CCGI_TM_Total").append("=");
	reqUrl.append(messageID + ":");
	reqUrl.append(total);
	reqUrl.append("&").append("CCGI_Table_PageNum").append("=");
	// The URL now ends in "CCGI_Table_PageNum=<messageID>:" and the script appends the typed page
	// to it.
	reqUrl.append(messageID + ":");
	
	String pageFieldID = "CCGI_Table_PageNum"
			   + xmlNode.getAttribute("ID", "");
	out.print("\" onclick=\"javascript:");
	out.print("if(null!=");
	out.print(pageFieldID);
	out.print(")");
	out.print("{");
	out.print("  if(0==");
	out.print(pageFieldID);
	out.print(".value.length)");
	out.print("    alert('");
	out.print(Utilities.encodeQuoteInJS(LocalizedMessage.getString(locale, ERROR_JS_NULL_PAGENUM)));
	out.print("');");
	// The value has to survive parseInt unchanged, so "3" passes while "03", "3.5" and "3a" fail.
	// It then has to lie between 1 and totalPage inclusive.
	out.print("  else if((''+parseInt(");
	out.print(pageFieldID);
	out.print(".value) == ");
	out.print(pageFieldID);
	out.print(".value) && ");
	out.print(pageFieldID);
	out.print(".value>=1 && ");
	out.print(pageFieldID);
	out.print(".value<=");
	out.print(totalPage);
	out.print(")");
	out.print("  window.location='");
	// Quotes are escaped for the JavaScript string first and character entities second, matching a
	// string nested inside an HTML attribute.
	out.print(encodeForScriptAttribute(reqUrl.toString()));
	out.print("'+");
	out.print(pageFieldID);
	if (postfix == "")
	{
		out.print(".value;");
	}
	else
	{
		out.print(".value");
		out.print(" +'");
		out.print(encodeForScriptAttribute(postfix));
		out.print("';");
	}
	out.print("  else");
	out.print("    alert('");
	out.print(Utilities.encodeQuoteInJS(LocalizedMessage.getString(locale, ERROR_JS_INVALID_PAGENUM)));
	out.print("');");
	out.print("}");
	out.print("return false;");
	out.print("\">");
    }
    //////////////////////////////////////////////////////////////////////
    // don't need to override genEndTag

    void genHtml(PrintWriter out)
    {
        genStartTag(out);
        genEndTag(out);
    }
    
    void setTotalPage(long totalPage)
    {
	this.totalPage = totalPage;
    }
    
    void setTotal(long total)
    {
        this.total = total;
    }
    
    private static String encodeForScriptAttribute(String s)
    {
        return Utilities.encodeCharacterEntity(Utilities.encodeQuoteInJS(s));
    }
    
    private String getOtherTableParams(
	String sType)
    {
        String rtn = "";
	String[] paramValue = request.getParameterValues(sType);
	if (paramValue != null)
	{
	    for (int loop = 0; loop < paramValue.length; loop++)
	    {
		if (!paramValue[loop].startsWith(messageID + ":"))
		{
		    rtn = rtn + sType + "=" + paramValue[loop] + "&";
		}
	    }
	    
	    return rtn;
	}
	else
	{
	    return rtn;
	}
    }
    
    private long totalPage;
    private long total;
}
