/*
 * Sends the queued operations of one request through native calls to a host, then copies the
 * parsed reply into a DataManager. commit builds the XML request from the inherited operation map
 * and list, strips control characters and hands the text to cubicSendMsg. It then parses the reply
 * with MsgParser and applies its redirect and session actions. It installs a DataFormatter built
 * from the alias's date and time styles, and validates and formats each result that matches a
 * queued request ID. The static flag bInUse is shared by every instance and decides whether
 * initAgent calls the native initialisation.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.log.Logger;
import com.minezo.commoncgi.util.DataFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CUBICCommAgent extends CommAgent
{
  
  private String hostName;
  /**
   * Holds the same value as apHost; commit refuses to send while it is null, and it is passed as
   * the destination name of the native send.
   */
  private String ProductID;
  private int timeOut;
  private boolean  safetrans;
  /**
   * Shared across all instances and read only by initAgent; only setbInUse changes it.
   */
  private static boolean bInUse = false;
  
  public static void setbInUse(boolean b)
  {
      bInUse = b;
  }

  /**
   * apHost is stored twice: as the inherited apHost, which names the session key used by
   * CommAgent, and as ProductID, the native destination.
   */
  public CUBICCommAgent(String hostName , String apHost, int timeOut, boolean safetrans)
  {
    this.apHost = apHost;
    this.hostName = hostName;
    this.ProductID=apHost;
    this.timeOut = timeOut;
    this.safetrans=safetrans;
  }

    /**
     * Returns at once when nothing was queued. A CommException from cubicSendMsg or MsgParser
     * propagates, and a reply with no result for a queued ID raises ERROR_COMM_INVALID_RESPONSE,
     * unless the reply gave a redirect or that operation is an EndSession.
     */
    public void commit(DataManager dataMgr) throws CommException
    {
        String response="";
        if (0 == optList.size())
            return ;
        if (null == ProductID)
                throw new CommException(ERROR_COMM_SEND_MSG, "ProductID is null");

        String requestMsg = genRequestMsg();
        // genRequestMsg cannot return null here because optList is non-empty; the filter drops
        // control characters other than tab, newline and carriage return.
        requestMsg = filterInvalidChars(requestMsg);

        Logger.log("CCGI", "Sending request to ProductID = " + ProductID + new Date().getTime(), 4);
        Logger.log("CCGI", "Message body:\n" + requestMsg, 4);

        boolean bAllSet = true;
        // Only Errors are caught below, such as a failure to link the native method, and they are
        // rethrown as ERROR_COMM_SEND_MSG; a CommException from cubicSendMsg passes through
        // unchanged.
        try
        {
            // stop scanning the operations at the first GetSession
            Iterator it=optMap.values().iterator();
            while (it.hasNext()){
                Operation nextOp = (Operation) it.next();
                if (nextOp.getType()==GETSESSION) {
                   bAllSet=false;
                   break;
                }
            }
            response=cubicSendMsg( hostName,ProductID,requestMsg,timeOut,safetrans);
          }
         catch (Error e1)
         {
             Logger.log("CCGI", "Failed to connect with ApHost", e1, 1);
             throw new CommException(ERROR_COMM_SEND_MSG, "Failed to connect with ApHost.");
         }

        Logger.log("CCGI", "Got respone from ProductID = " + ProductID + new Date().getTime(), 4);
        Logger.log("CCGI", "Response:\n" + response, 4);
        // A reply that is not well-formed XML makes the parser constructor throw
        // ERROR_COMM_INVALID_RESPONSE, so nothing is written to dataMgr.
        parser = new MsgParser(response);

        Logger.log("CCGI", "Response parsed successfully!\n", 4);

        //write the redirect node to dataMgr
        dataMgr.setRedirect(parser.getRedirect());

        //update the session data
        UpdateSession(parser.getSessionActions());

        // Both styles are looked up under the CGIAlias entry added through addExtraInfo; if that
        // entry was never added, null is passed to the lookup.
        int dateStyle = CCGIServlet.config.getDateStyle(extraInfo.getProperty("CGIAlias"));
        int timeStyle = CCGIServlet.config.getTimeStyle(extraInfo.getProperty("CGIAlias"));

        DataFormatter formatter = new DataFormatter(locale, dateStyle, timeStyle);


        //write the format to dataMgr
        dataMgr.setDataFormatter(formatter);

        //write the result to dataMgr
        ArrayList resultList = parser.getResults();
        for (int i = 0; i < resultList.size(); i++)
        {
            ResultUnit resultUnit = (ResultUnit) resultList.get(i);

            String ID = resultUnit.getID();
            // Results whose ID matches no queued request are dropped without validation.
            if (optList.contains(ID))
            {
                Operation nativeOper = (Operation) optMap.get(ID);

                // Each result is checked against the operation it answers before its parameters
                // are formatted and it is handed to dataMgr.
                resultUnit.validate(nativeOper);

                ArrayList resultParam = resultUnit.getParameters();
                for (int j = 0; j < resultParam.size(); j++)
                {
                    Parameter param = (Parameter) resultParam.get(j);
                    param.format(formatter);
                }

                dataMgr.addResultUnit(resultUnit);
            }
        }

        // The completeness check runs only when the reply carries no redirect.
        if (parser.getRedirect() == "" || parser.getRedirect() == null)
        {
            //check whether all results fit the optList
            for (int i = 0; i < optList.size(); i++)
            {
                String attrValue = (String) optList.get(i);
                Operation nativeOper = (Operation) optMap.get(attrValue);

                if (null == getResultUnit(resultList, attrValue) )
                {
                    // An EndSession request may go unanswered; any other missing result fails the
                    // whole commit.
                    if ( nativeOper.getType() != ENDSESSION )
                    {
                        throw new CommException(ERROR_COMM_INVALID_RESPONSE, "Response from aphost lack " + attrValue + " Result");
                    }
                }
            }
        }

    }
  
  /**
   * Synchronized on the class, so concurrent callers take turns. It returns 0 without native
   * initialisation while bInUse is set, and otherwise returns whatever cubicInit returns.
   */
  public static synchronized int initAgent()
  {
      if (bInUse)
          return 0;  //already in use, no init needed
      return cubicInit();   
  }
  
  public static synchronized int destroyAgent()
  {
    return 0;
  }
  
  /**
   * Native methods are bound from a loaded library; calling one that is not bound raises a link
   * Error, which commit turns into a CommException.
   */
  private native String cubicSendMsg(String server, String destname, String cubicMsg, int timeout,boolean safetrans) throws CommException;
  private static native int cubicInit();
  private static native int cubicDestory();
  
  public static void main(String[] args)
  {
  }
  
  
}
