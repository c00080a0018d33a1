/*
 * Writes the start tag of an option element from a TM_Option node. The Value attribute is
 * entity-encoded into value. The option is marked selected only when its selected attribute is the
 * string "selected", which CCSelect.setStatus sets on matching options. Other attributes go
 * through genAttributes, and the base class supplies the end tag.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Option&gt;
 */
class CCOption extends CCHtmlElement
{
    private static ArrayList knownAttrs = new ArrayList();
    
    CCOption(XNode xmlNode, HttpServletRequest request, DataManager dataManager, 
             String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
	subElements = xmlNode.getChildNodeList();
    }
    //////////////////////////////////////////////////////////////////////
    protected void genStartTag(PrintWriter out)
    {
        // The comparison is case-sensitive, so selected="Selected" leaves the option unselected. A
        // missing attribute defaults to "" and also gives false.
        boolean selected = (xmlNode.getAttribute("selected", "")).equals("selected");
        String value = xmlNode.getAttribute("Value");
        out.print("<option");
        if (null != value)
	{
            out.print(" value=\"");
            out.print(Utilities.encodeCharacterEntity(value));
            out.print("\"");
	}
        if (selected) out.print(" selected");
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");
    }
    //////////////////////////////////////////////////////////////////////
    // don't need to override genEndTag, default one is sufficient

    //////////////////////////////////////////////////////////////////////
    static
    {
        knownAttrs.add("Value");
        knownAttrs.add("selected");
    }
}
