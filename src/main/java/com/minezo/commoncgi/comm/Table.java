package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

/**
 *  Store instance of a table element described by MsgDeinition
 *
 */

public class Table implements CCGIConstants, MsgDefinition {
    private long total;
    private long start;
    private long count;
    private ArrayList fieldDespList;
    private ArrayList groupList;

    /**
     * Create one table object
     * Create one table object
     * 
     * @param p_rTable one xml node that contains all table information
     */
    public Table(XNode p_rTable) throws CommException {
        fieldDespList = new ArrayList();
        groupList = new ArrayList();
        count = 0;

        try {
            total = Long.parseLong(p_rTable.getAttribute("Total", "0"));
            start = Long.parseLong(p_rTable.getAttribute("Start", "0"));
        } catch (NumberFormatException e) {
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, "Total or Start attribute of Table is invalid");
        }

        // check Total and Start value for legality
        if (total > 4611686018427387903L || total < 0 || (start > total && 0 != total) || (start < 1 && 0 != total))
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, "Total or Start attribute of Table is out of bounds");

        
        
        for (XNode g_Ch = p_rTable.getFirstChild(); null != g_Ch; g_Ch = g_Ch.getNextSibling()) {
            String name = g_Ch.getNodeName();
            if (name.equalsIgnoreCase("RecordFieldList")) {
                for (XNode g_RFiCh = g_Ch.getFirstChild(); null != g_RFiCh; g_RFiCh = g_RFiCh.getNextSibling()) {
                    if (g_RFiCh.getNodeName().equals("FieldDescriptor"))
                        fieldDespList.add(new FieldDescriptor(g_RFiCh));
                }
            }
            else if (name.equalsIgnoreCase("RecordGroup")) {
                RecordGroup rcGp = new RecordGroup(g_Ch, this);
                groupList.add(rcGp);
                count += rcGp.getRecordList().size();
            }
        }

        // The records present must fit in the range from Start: with Start 11 and Total 20, at
        // most 10 records.
        if (count > 4611686018427387903L || start + count - 1 > total)
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, "Total attribute of Table is less than actual record-count");
    }

    /**
     * Return the total attr
     * Return the total attr
     * 
     * @return total
     */
    public long getTotal() {
        return total;
    }
    /**
     * Return start attr
     * Return start attr
     * 
     * @return start
     */
    public long getStart() {
        return start;
    }
    /**
     * Return count attr
     * Return count attr
     * 
     * @return count
     */
    public long getCount() {
        return count;
    }

    /**
     * Return the field descriptors of the record fields declared in the current table. 
     * 
     * @return an array list of field descriptors
     */
    public ArrayList getFieldDespList() {
        return fieldDespList;
    }

    /**
     * Return record group object list. 
     * 
     * @return record group object list
     */
    public ArrayList getRecordGroupList() {
        return groupList;
    }
}
