/*
 * Produces one group header line. It starts with the trimmed text of the TM_RecordGroupHeader
 * node, or "" when the node or its value is null. Then comes the group's display text,
 * entity-encoded before spaces are encoded, and finally a newline.
 */
package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.RecordGroup;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

/**
 * HTML representation of &lt;TM_RecordGroupHeader&gt;
 */
class CCRecordGroupHeader
{
    //////////////////////////////////////////////////////////////////////
    CCRecordGroupHeader(XNode xmlRecordGroupHeader)
    {
        if (null != xmlRecordGroupHeader)
	{
            value = xmlRecordGroupHeader.getNodeValue();
	}
        
        // Trimming keeps indentation and line breaks from the XML source out of the output.
        if (null == value)
	{
            value = "";
	}
        else
	{
            value = value.trim();
	}
    }

    String genHtml(RecordGroup group)
    {
        StringBuffer html = new StringBuffer();
	html.append(value);
        html.append(Utilities.encodeSpace(Utilities.encodeCharacterEntity(group.getDisplay())));
	html.append("\n");
	
        return html.toString();
    }
    //////////////////////////////////////////////////////////////////////
    private String value;
}
