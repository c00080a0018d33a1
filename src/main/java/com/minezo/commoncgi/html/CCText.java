/*
 * Prints the AP host parameter named by ID when it has a value, HTML-escaped and with spaces and
 * line breaks kept visible unless the parameter is marked NoProcess. Otherwise it leaves its own
 * template children as the content.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Text&gt;: the AP host's value for ID, or the element's own
 * children when there is none.
 */
class CCText extends CCHtmlElement
{
    private Parameter param;

    CCText(XNode xmlNode, HttpServletRequest request, DataManager dataManager,
           String messageID, Locale locale)
    {
        super(xmlNode, request, dataManager, messageID, locale);
        String id = xmlNode.getAttribute("ID");
        ResultUnit ru = dataManager.getResultUnit(messageID);
        if (null != id && null != ru)
            param = ru.getParameter(id);
        // A parameter with a null value counts as absent, so param is null exactly when the
        // children are used instead.
        if (null == param || null == param.getValue())
        {
            param = null;
            subElements = xmlNode.getChildNodeList();
        }
    }

    protected void genStartTag(PrintWriter out)
    {
        if (null == param)
            return;
        // Escaping runs before encodeSpace, so the &nbsp; and <br> it adds stay markup; "a  b"
        // prints as "a &nbsp;b".
        if (param.getNoProcess())
            out.print(param.getValue());
        else
            out.print(Utilities.encodeSpace(Utilities.encodeCharacterEntity(param.getValue())));
    }
}
