package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

/**
 * Store one result information, used by plugins.
 * This is an object that is used by plugins to store one result information. 
 */
public class ResultUnit implements CCGIConstants, MsgDefinition {
    private boolean status; //!< status of current resultunit object
    private String id; //!< id of current resultunit object
    private String hintMsg;
    private String encodedHintMsg;
    private ArrayList paramList; //!< arraylist that contains all the parameters of current resultunit object
    private XNode tableNode; //!< Xnode that contains all table information
    /**
     * Create a Result object
     * Create a Result object and set its id and status
     * 
     * @param p_sID the ID of the result
     */
    public ResultUnit(String p_sID) {
        paramList = new ArrayList();
        id = p_sID;
        status = true;
    }

    /**
     * Create a Result object
     * Create a Result object and assigned with node
     * 
     * @param p_rUnit the xml node contains all the information for the result.
     */
    ResultUnit(XNode p_rUnit) throws CommException {
        paramList = new ArrayList();
        id = p_rUnit.getAttribute("ID");

        String sStatus = p_rUnit.getAttribute("Status");
        // A result without both ID and Status is rejected; any Status other than "success", in any
        // case, means failure.
        if (null == id || null == sStatus)
            throw new CommException(ERROR_COMM_INVALID_RESPONSE, "ID or Status ofResult is null");

        if (sStatus.equalsIgnoreCase("success"))
            status = true;
        else 
            status = false;

        for (XNode g_Ch = p_rUnit.getFirstChild(); null != g_Ch; g_Ch = g_Ch.getNextSibling()) {
            if (g_Ch.isElement()) {
                String name = g_Ch.getNodeName();
                if (name.equalsIgnoreCase("Msg")) {
                    hintMsg = g_Ch.getNodeValue();
					// hintMsg keeps the raw text; encodedHintMsg is escaped for output unless the
					// Msg element is marked NoProcess.
					if (g_Ch.getAttribute("NoProcess", "").equalsIgnoreCase("yes"))
                		encodedHintMsg = hintMsg;
                	else
						encodedHintMsg = Utilities.encodeSpace(Utilities.encodeCharacterEntity(hintMsg));
                } else if (name.equalsIgnoreCase("Parameter"))
                    paramList.add(new Parameter(g_Ch));
                else if (name.equalsIgnoreCase("Table"))
                    tableNode = g_Ch;
                else
                    Logger.log( "CCGI", name + " not allowed in Result", 1 );
            }
        }
    }

    /**
     * Return the id of the result object
     * Return the id of the Result object
     * 
     * @return id of this object
     */
    public String getID() {
        return id;
    }
    /**
     * Return status information of this object
     * Return status information of this object
     * 
     * @return status of this object, true for success
     */
    public boolean getStatus() {
        return status;
    }
    /**
     * Set status information of this object
     * Set status information of this object
     * 
     * @param f_bStatus status of to be set
     */
    public void setStatus(boolean f_bStatus) {
        status = f_bStatus;
    }
    /**
     * Get Attribute hint message
     * Get Attribute hint message
     * 
     * @return hint message
     */
    public String getMsg() {
        return hintMsg;
    }
    
    public String getEncodedMsg() {
		return encodedHintMsg;
	}
    /**
     * Set Attribute message
     * Set Attribute message
     * 
     * @param p_sMsg message to be set
     */
    public void setMsg(String p_sMsg, String encoded) {
        hintMsg = p_sMsg;
        encodedHintMsg = encoded;
    }

    public XNode getTableNode() {
    	
    	return tableNode;
    }
    
    public void setTableNode( XNode p_rTableNode ) {
    	
    	 tableNode = p_rTableNode;
    }
    
    /**
     * Get result unit's parameter data
     * Get result unit's parameter data
     * 
     * @param p_sParam parameter id to be get
     * @return one parameter that corresponds to p_sParam
     */
    public Parameter getParameter( String p_sParam ) {
    	Parameter prm;
    	// Searches from the end, so the last parameter with a given id wins over earlier
    	// duplicates.
    	for ( int i = paramList.size() - 1; i >= 0; i-- ) {
    		prm = (Parameter)paramList.get(i);
    		if (prm.getID().equals( p_sParam ) ) {
    			return prm;
    		}
    	}
    	return null;
    }

    void validate(Operation operation) {
        int opType = operation.getType();
        // Only Get operations carry Parameter nodes to check against.
        if (opType != CommAgent.GET) //!< other types don't have Parameter node
            return;

        if (null == operation.getParameters()) {
            // No parameters declared for the operation means none of the returned ones are kept.
            paramList.clear();
        } else {
            int size = paramList.size();
            for (int i = 0; i < size; i++) {
                Parameter p = (Parameter)paramList.get(i);
                if (!operation.contains(p.getID())) {
                    paramList.remove(i);
                    // Stepping back after a removal makes the next pass look at the element that
                    // slid into index i.
                    i--;
                    size--;
                }
            }
        }
    }

    /**
     * return all the parameters of the result object.
     * Return all the parameters of the result object.
     * 
     * @return paramlist
     */
    public ArrayList getParameters() {
        return paramList;
    }
    /**
     * add parameter to the result object.
     * Add parameter to the result object.
     * 
     * @param p_rParam parameter to be added
     */
    public void addParameter(Parameter p_rParam) {
        paramList.add(p_rParam);
    }
}
