/*
 * Writes a textarea named by the ID attribute and copies the other attributes. The content goes
 * inside genStartTag itself, so genEndTag only closes the element.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_TextArea&gt;: the AP host's value for ID, else the Status
 * attribute unless it is "$".
 */
class CCTextArea extends CCHtmlElement
{
    private static ArrayList knownAttrs = new ArrayList();
    static
    {
        knownAttrs.add("ID");
        knownAttrs.add("Status");
    }

    CCTextArea(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
               String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
        resolveBaseID();
    }

    protected void genStartTag(PrintWriter out)
    {
        // A missing ID gives an empty name and looks up a parameter named by the empty string.
        String id = xmlNode.getAttribute("ID", "");
        String status = xmlNode.getAttribute("Status", "");
        out.print("<textarea name=\"");
        out.print(id);
        out.print("\"");
        genAttributes(out, xmlNode, knownAttrs);
        out.print(">");

        // A parameter that exists wins even with a null value, which leaves the box empty. Only
        // when there is none does Status apply: "$" logs at level 1 and leaves the box empty, and
        // any other text is escaped, so "a<b" becomes "a&lt;b".
        ResultUnit ru = dm.getResultUnit(messageID);
        if (null != ru && null != ru.getParameter(id))
        {
            if (null != ru.getParameter(id).getValue())
                out.print(Utilities.encodeCharacterEntity(ru.getParameter(id).getValue()));
        }
        else if (status.equals("$"))
            Logger.log("CCGI", xmlNode.toXML() + " can't retrieve data from aphost", 1);
        else
            out.print(Utilities.encodeCharacterEntity(status));
    }

    protected void genEndTag(PrintWriter out)
    {
        out.print("</textarea>");
    }
}
