package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

/**
 *  Store record information as defined by MsgDefinition
 *  Record is created from a marshalled Xmlnode inside the p_rParent RecordGroup, and adds one Field to its FieldDataList for each Field node. 
 */
public class Record implements CCGIConstants,MsgDefinition {
    private String id; //!< id of the Record, e.g <Record ID="Ether1" ...>
    private ArrayList fieldDataList; //!< store Field data
    private RecordGroup parent; //!< record group that contains this record

    /*
     *  Create a new record
     *  Create a new record from an xmlnode that belongs to p_rParent 
     * 
     *  @param g_Ch an xmlnode that contains information about current record
     *  @param p_rParent a record group that contains the current record
     */
    public Record(XNode g_Ch, RecordGroup p_rParent) throws CommException {
        fieldDataList = new ArrayList();
        parent = p_rParent;
        id = g_Ch.getAttribute("ID");
        for (g_Ch = g_Ch.getFirstChild(); null != g_Ch; g_Ch = g_Ch.getNextSibling()) {
            if (g_Ch.getNodeName().equals("Field"))
                fieldDataList.add(new Field(g_Ch, this));
        }
        // Fields are matched to descriptors by position, so a record needs at least one Field per
        // declared descriptor; extra fields are allowed.
        if (fieldDataList.size() < parent.getFieldDespList().size())
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, "Fields of Record less than declaration");
    }

    /**
     * Return one given field data
     * Return one field data which corresponds to p_sID.
     *
     * @param p_sID ID of the field data to be returned
     * @return field data that corresponds to p_sID
     */
    public Field getFieldData(String p_sID) {
        // Finds the descriptor's position for p_sID and returns the field at that same position.
        ArrayList fieldDespList = parent.getFieldDespList();
        int index;

        for (index = 0; index < fieldDespList.size(); index++) {
            FieldDescriptor despt = (FieldDescriptor)fieldDespList.get(index);
            if (despt.getID().equals(p_sID))
                break;
        }
        // With no matching descriptor, index equals the descriptor count and get throws
        // IndexOutOfBoundsException unless the record has extra fields.
        return (Field)fieldDataList.get(index);
    }

    /**
     * Return corresponding ID
     * Return corresponding ID.
     *
     * @return ID
     */
    public String getID() {
        return id;
    }
}
