/*
 * Renders a select element for a TM_Select node, named by its ID attribute. The constructor
 * decides where the options and selection come from. If the result unit for messageID has a
 * parameter with this ID and that parameter carries options, genStartTag prints those option nodes
 * directly. If the parameter has no options, the XML child options are used and the parameter's
 * value marks which are selected. Without such a parameter, the Status attribute does the marking.
 * Marking sets selected="selected" on TM_Option children, which CCOption then renders.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Select&gt;
 */
class CCSelect extends CCHtmlElement
{
    CCSelect(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
             String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
	resolveBaseID();
	id = xmlNode.getAttribute("ID");
	// Without an ID the field cannot be named. Construction stops here, and genStartTag and
	// genEndTag print nothing.
	if (id == null)
	{
            Logger.log("CCGI", "Select element doesn't has ID attribute", 1);
            return;
	}
	isMultiple = xmlNode.getAttribute("Multiple", "no").equalsIgnoreCase("yes");
        String status = xmlNode.getAttribute("Status", "");
        
	ResultUnit ru = dataManager.getResultUnit(messageID);
        
        if (null != ru && null != ru.getParameter(id))
	{
            Parameter param = ru.getParameter(id);
            options = param.getOptions();
            
            // get status from aphost
            if (null == options)
	    {
                subElements = xmlNode.getChildNodeList();
                setStatus(param.getValue());
	    }
	}
	else
	{
            subElements = xmlNode.getChildNodeList();
            // A Status of "$" with no matching parameter is only logged, and no option is marked.
            if (status.equals("$"))
	    {
                // can't retrieve data from aphost
                Logger.log("CCGI", xmlNode.toXML()+" can't retrieve data from aphost", 1);
	    }
            else if (!status.equals(""))
	    {
                setStatus(status);
	    }
	}
    }

    //////////////////////////////////////////////////////////////////////    
    protected void genStartTag(PrintWriter out)
    {
        if (id == null) return;
        
        out.print("<select name=\"");
        out.print(id);
        out.print("\"");
        
        if (isMultiple)
	{
            out.print(" multiple");
	}
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");

        // Options from the result unit are written as option tags without closing tags. An option
        // is selected when its Status equals "selected" in any case, and Display defaults to "".
        if (null != options)
	{
            XNode opt;
            for (int i=0, c=options.size(); i<c; ++i)
	    {
                opt = (XNode)options.get(i);
                out.print("<option value=\"");
                out.print(opt.getAttribute("Value"));
                out.print("\"");
                if (opt.getAttribute("Status", "").equalsIgnoreCase("selected"))
		{
                    out.print(" selected");
		}
                
                out.print(">");
                out.print(opt.getAttribute("Display", ""));
	    }
	}
    }
    //////////////////////////////////////////////////////////////////////
    protected void genEndTag(PrintWriter out)
    {
        if (id == null) return;
        
        out.print("</select>");
    }
    //////////////////////////////////////////////////////////////////////
    protected void setStatus(String status)
    {
        // For example, "a;b;;c" yields "a" and "b;c". A separator with nothing collected before it
        // adds no empty entry.
        if (null == status) return;
        
        // parse semicolon-separated values, a doubled semicolon stands for a literal one
        ArrayList statList = new ArrayList();
        StringBuffer st = new StringBuffer();
        for (int i=0; i<status.length(); ++i)
	{
            if (';' == status.charAt(i))
	    {
                // check next
                if (i+1<status.length() && ';'==status.charAt(i+1))
		{
                    st.append(status.charAt(++i));
		}
                else if (st.length() > 0)
		{
                    statList.add(st.toString());
                    st = new StringBuffer();
		}
	    }
            else
	    {
                st.append(status.charAt(i));
	    }
	}
        
        if (st.length() > 0) statList.add(st.toString());
        
        // set status to xml
        for (XNode opt=xmlNode.getFirstChild(); null!=opt; opt=opt.getNextSibling())
	{
            if (!opt.getNodeName().equals("TM_Option")) continue;
            if (statList.contains(opt.getAttribute("Value", "")))
	    {
                opt.setAttribute("selected", "selected");
	    }
	}
    }
    //////////////////////////////////////////////////////////////////////
    private String id;
    private boolean isMultiple = false;
    private ArrayList options;
    
    private static ArrayList knownAttrs = new ArrayList();
    
    static
    {
        knownAttrs.add("Multiple");
        knownAttrs.add("ID");
        knownAttrs.add("Status");
    }
}
