package com.minezo.commoncgi.html;

import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.FieldDescriptor;
import com.minezo.commoncgi.comm.Record;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML representation of &lt;TM_Record&gt;
 */
class CCRecord
{
    /**
     * Constructor from &lt;TM_Record&gt; element
     * 
     * @param xmlRecord XML element of &lt;TM_Record&gt;
     */
    CCRecord(XNode xmlRecord, HttpServletRequest request, DataManager dataManager, 
             Locale locale)
    {
	// Prefix and Suffix default to empty; genHtml writes each one followed by a newline.
	prefix = xmlRecord.getAttribute("Prefix", "");
	suffix = xmlRecord.getAttribute("Suffix", "");
	
        XNode xo = xmlRecord.getFirstChild();
	while (xo != null)
	{
	    // Only TM_Field children become fields. Other nodes are ignored, and field order follows
	    // the XML.
	    if (xo.getNodeName().equals("TM_Field"))
	    {
                fieldList.add(new CCField(xo, request, dataManager, locale));
	    }
            xo = xo.getNextSibling();
	}
    }

    /**
     * Set available fields to display
     * Every field out of display fields will not be displayed
     * An empty list shows all fields
     * 
     * @param displayFldDescs display field descriptors
     */
    void setDisplayFields(ArrayList displayFldDescs)
    {
        // An empty list leaves every field in place with its data type unchanged.
        if (0 == displayFldDescs.size()) return;
        
        CCField fld;
        FieldDescriptor fldDesc;
        
        for (int i=0; i<fieldList.size(); ++i)
	{
            fld = (CCField)fieldList.get(i);
            fldDesc = getFieldDesp(fld.getID(), displayFldDescs);
            if (null == fldDesc)
	    {
                // field is not in the display list
                fieldList.remove(i--);
                // i was stepped back, so the element shifted into slot i is checked next.
                continue;
	    }
            
            // Kept fields take their data type from the matching descriptor.
            fld.setDataType(fldDesc.getType());
	}
    }
    //////////////////////////////////////////////////////////////////////
    /**
     * Generate HTML of &lt;TM_Record&gt; from data
     * 
     * @param data data of record
     * @return HTML of &lt;TM_Record&gt; and its children elements 
     * &lt;TM_Field&gt;s
     */
    String genHtml(Record data)
    {
        StringBuffer html = new StringBuffer();
        html.append(prefix).append("\n");
        
        CCField fld;
        for (int i=0, c=fieldList.size(); i<c; ++i)
	{
            fld = (CCField)fieldList.get(i);
            // Each field fetches its own value from the record by field ID.
            html.append(fld.genHtml(data.getFieldData(fld.getID())));
	}
        html.append(suffix).append("\n");
	
        return html.toString();
    }
    //////////////////////////////////////////////////////////////////////
    // get field desp by id, if not found then return null
    private FieldDescriptor getFieldDesp(String id, ArrayList descs)
    {
        // Linear scan; if IDs repeat, the first matching descriptor wins.
        for (int i=0; i<descs.size(); ++i)
	{
            FieldDescriptor fldDesc = (FieldDescriptor)descs.get(i);
            if (fldDesc.getID().equals(id)) return fldDesc;
	}
        
        return null;
    }

    //////////////////////////////////////////////////////////////////////
    private ArrayList fieldList = new ArrayList();
    private String prefix;
    private String suffix;
}
