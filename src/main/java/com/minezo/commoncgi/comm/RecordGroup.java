package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

/**
 *  Store one RecordGroup information 
 *
 */

public class RecordGroup implements MsgDefinition {
    private String id; //!< one field in RecordGroup object
    private String display; //!< one field in recordGroup object
    private ArrayList recordList; //!< contains all records
    private Table parent; //!< contains current recordgroup

    /**
     * Create one recordgroup 
     * Create one recordgroup object from p_rParent table object
     * 
     * @param g_Ch one XNode that contains RecordGroup tag
     * @param p_rParent one Table object that contains current RecordGroup object
     */
    public RecordGroup(XNode g_Ch, Table p_rParent) throws CommException {
        recordList = new ArrayList();
        parent = p_rParent;
        id = g_Ch.getAttribute("ID");
        // Display falls back to "" when absent, while ID can be null.
        display = g_Ch.getAttribute("Display", "");
        for (g_Ch = g_Ch.getFirstChild(); null != g_Ch; g_Ch = g_Ch.getNextSibling()) {
            // Each Record checks its fields against parent, so parent must be set before this loop
            // runs.
            if (g_Ch.getNodeName().equals("Record"))
                recordList.add(new Record(g_Ch, this));
        }
    }

    /**
     * Return ID
     * Return the ID of current RecordGroup
     * 
     * @return ID
     */
    public String getID() {
        return id;
    }
    /**
     * Return Display of the current RecordGroup
     * 
     * @return Display
     */
    public String getDisplay() {
        return display;
    }
    /**
     * Return recordList, which stores all the information of the current recordGroup object
     * 
     * @return recordList
     */
    public ArrayList getRecordList() {
        return recordList;
    }
    /**
     * Return FieldDespList contained in parent object.
     * 
     * @return one ArrayList object
     */
    ArrayList getFieldDespList() {
        return parent.getFieldDespList();
    }
}
