package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.xml.XNode;

import java.util.ArrayList;

/**
 * Store session action definition
 *
 */

public class SessionAction implements MsgDefinition {
    public static final String SET = "Set"; //!< use in Session definition
    public static final String DELETE = "Delete"; //!< use in Session definition
    public static final String DELETE_ALL = "DeleteAll"; //!< use in Session definition

    private String action;   //!< action defines in MsgDefinition
    private ArrayList paramList; //!< all Parameter points

    /**
     * Create a Session Object
     * Create a Session Object. And assign action attribute to this Object
     * 
     * @param p_rAction XNode that contains all the information of a Session action definition
     */
    public SessionAction(XNode p_rAction) throws CommException {
        paramList = new ArrayList();
        action = p_rAction.getAttribute("Action");
        // Only element children are looked at; every child other than Parameter is logged and
        // ignored.
        for (XNode g_Ch = p_rAction.getFirstChild(); null != g_Ch; g_Ch = g_Ch.getNextSibling()) {
            if (g_Ch.isElement()) {
                String name = g_Ch.getNodeName();
                if (name.equalsIgnoreCase("Parameter"))
                    paramList.add(new Parameter(g_Ch));
                else
                    Logger.log( "CCGI", name + " not allowed in Session", 1 );
            }
        }
    }

    /**
     * Get SessionAction attribute 
     * Get the SessionAction attribute 
     * 
     * @return action attribute
     */
    public String getAction() {
        return action;
    }

    /**
     * Return all parameters contained in this object.
     * Return all parameters contained in this object.
     * 
     * @return paramList
     */
    public ArrayList getParameters() {
        return paramList;
    }
    
    
    /**
     * test
     * 
     * @param p_arGs the program call arguments.
     */
    public static void main(String[] p_arGs) {
    }
}
