package com.minezo.commoncgi.html;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.ResultUnit;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.res.LocalizedMessage;
import com.minezo.commoncgi.util.Utilities;
import com.minezo.commoncgi.xml.XNode;

import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to handle the action result. If a result unit with the
 * Action element's ID exists, its message is generated.
 */
class CCAction extends CCHtmlElement implements CCGIConstants{

    /** message for success */
    private String successMessage;

    /** message for error */
    private String errorMessage;

    /**
     * constructor, reads the success and error messages from the
     * child elements
     */
    CCAction(XNode element, HttpServletRequest req,
                 DataManager dm, String menuInfo, Locale locale){
        // The base constructor runs first; this class reads messageID and the messages only
        // afterwards.
        super(element, req, dm, menuInfo, locale);

        messageID=element.getAttribute("ID");
        if(null == messageID){
            Logger.log("CCGI", "Action element doesn't has ID attribute",
                       1);
            // With no ID the messages are never read and genStartTag writes nothing.
            return;
        }

        XNode child=element.getFirstChild();
        while(null != child){
           if(child.getNodeName().equals("TM_SuccessMsg")){
               // If a message element appears more than once, the last one wins.
               successMessage=child.getNodeValue();
           }else if(child.getNodeName().equals("TM_ErrorMsg")){
               errorMessage=child.getNodeValue();
           }
           child=child.getNextSibling();
        }

    }

    /**
     * Generate html for the action result message.
     */
    protected void genStartTag(PrintWriter out){
        // not specify the actual send message id, do nothing
        if(null == messageID)
            return;

        // Output appears only if some result unit was registered under this element's ID.
        ResultUnit msg=dm.getResultUnit(messageID);
        if(null==msg)
            return;

        // A pre-encoded message from the result unit takes priority over the template messages and
        // is printed without further encoding.
        String cse=msg.getEncodedMsg();
        // handle the status
        if(msg.getStatus()){
            if(null!=cse)
              out.print(cse);
            else if((null != successMessage)){
                out.print(Utilities.encodeSpace(
                        Utilities.encodeCharacterEntity(successMessage)));
            }
        }else{
            // it means failure
            out.print("<font color=\"red\">");
            if(null!=cse)
                out.print(cse);
            else if(null != errorMessage){
                out.print(Utilities.encodeSpace(
                        Utilities.encodeCharacterEntity(errorMessage)));
            }else{
                out.print(Utilities.encodeSpace(
                        Utilities.encodeCharacterEntity(
                            LocalizedMessage.getString(locale, ERROR_UNKNOWN))));
            }
            out.print("</font>");
        }

    }

}
