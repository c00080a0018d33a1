/*
 * Base agent that collects request operations and renders them, with session, locale and extra
 * information, into one XML request message; it also applies session updates from a parsed reply.
 * Callers queue work with addOperation, which fills an ID-keyed map for lookup and a list for
 * order, and genRequestMsg walks the list so operations appear in the order first queued.
 * UpdateSession edits the per-host session properties that the SessionManager holds under
 * "Session_For_" plus apHost and sets its status code. commit does nothing here; subclasses send
 * the message and read the reply.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIConstants;
import com.minezo.commoncgi.SessionManager;
import com.minezo.commoncgi.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class CommAgent implements CCGIConstants , MsgDefinition
{
  /**
   * Operation type codes; each value is an index into typeStr, which gives the element name
   * written for that type.
   */
  public static final int GET = 0;
  public static final int SET = 1;
  public static final int ACTION = 2;
  public static final int GETSESSION = 3;
  public static final int ENDSESSION = 4;
  public static final int TUNNEL = 5;

  protected static String[] typeStr =
          {"Get", "Set", "Action", "GetSession", "EndSession", "Tunnel"};

  protected Locale locale;
  protected String apHost;

  protected SessionManager sm;
  protected String session;
  protected String apInfo;
  protected Properties extraInfo;
  /**
   * Maps each request ID to its Operation, while optList keeps each ID once, in the order it was
   * first added.
   */
  protected HashMap optMap;
  protected ArrayList optList;

  protected MsgParser parser;

  protected static String ccgiSCID = "CCGI" + (new Date()).hashCode();
  protected static final String SRCTYPE = "CCGI";
  protected static String srcID = null;
  protected String dstType;
  protected String dstID="";

  public CommAgent()
  {
    locale = Locale.getDefault();
    extraInfo = new Properties();
    optMap = new HashMap();
    optList = new ArrayList();
  }

  public void setDstType(String type)
  {
      dstType=type;
  }

  public void setLocale(Locale inLocale)
  {
    if ( null != inLocale )
      locale = inLocale;
  }
  /**
   * Caches the SessionManager's ap session ID, so inSM must not be null.
   */
  public void setSession(SessionManager inSM)
  {
    sm = inSM;
    session = sm.getApSessionID();
  }

  public void setApInfo(String info)
  {
    apInfo = info;
  }

  public void addExtraInfo(String name, String value)
  {
    extraInfo.setProperty(name, value);
  }

  /**
   * A repeated reqID reuses the first Operation and keeps its original type, so op is ignored on
   * later calls. For example, addOperation("a", GET, p1) then addOperation("a", SET, p2) yields
   * one Get holding p1 and p2, and p2 is skipped if parameters.contains reports it already
   * present.
   */
  public void addOperation(String reqID, int op, Parameter param)
  {
    Operation oper = (Operation) optMap.get(reqID);
    if (null == oper)
    {
      oper = new Operation(reqID, op);
      optMap.put(reqID, oper);
      optList.add(reqID);
    }

    if (null != param)
      oper.addParam(param);
  }

  String filterInvalidChars(String line)
  {
    //copy safe chars
    int len = line.length();
    StringBuffer msg = new StringBuffer(len);
    for (int i = 0; i < len; i++)
    {
      char ch = line.charAt(i);
      if ((int)ch < 0x20)
      {
        if (ch == '\t' || ch == '\n' || ch == '\r')
        {
          msg.append(ch);
        }
        else
        {
          //unsafe, drop it
          Logger.log("CCGI", "Invalid character: " + (int)ch, 4);
        }
      }
      else if ((Character.getType(ch) != Character.SURROGATE) && ch != 0xfffe && ch != 0xffff)
      {
        msg.append(ch);
      }
      else
      {
        //unsafe, drop it
        Logger.log("CCGI", "Invalid character: " + (int)ch, 4);
      }
    }

    return msg.toString();
  }

  /**
   * Does nothing in the base class; CUBICCommAgent overrides it to send the message and apply the
   * reply.
   */
  public void commit(DataManager dataMgr) throws CommException
  {
  }

  /**
   * Returns null when nothing is queued. Otherwise it writes the Message element with source,
   * destination, optional Session, locale and fixed version attributes, then an optional ApInfo in
   * CDATA, then ExtraInfo with one child per property. The stored session block follows when one
   * exists, then each operation in queue order.
   */
  protected String genRequestMsg()
  {
    if (0 == optList.size())
      return null;

    StringBuffer msg = new StringBuffer();
    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
    msg.append("<");
    msg.append("Message");

    msg.append(" ");
    msg.append("SrcID");
    msg.append("=\"");
    msg.append(srcID);

    msg.append("\" ");
    msg.append("SrcType");
    msg.append("=\"");
    msg.append(SRCTYPE);
    
    msg.append("\" ");
    msg.append("DstID");
    msg.append("=\"");
    msg.append(dstID);

    msg.append("\" ");
    msg.append("DstType");
    msg.append("=\"");
    msg.append(dstType);

    // The Session attribute appears only when setSession supplied an ID; its separator is written
    // inside this branch, so the quotes stay balanced in both cases.
    if (null != session)
    {
      msg.append("\" ");
      msg.append("Session");
      msg.append("=\"");
      msg.append(session);
    }
    msg.append("\" ");
    msg.append("Locale");
    msg.append("=\"");
    msg.append(locale.toString());
    msg.append("\" ");
    msg.append("Version");
    msg.append("=\"");
    msg.append("1.0");
    msg.append("\">\n");

    if (null != apInfo)
    {
      msg.append("<");
      msg.append("ApInfo");
      msg.append("><![CDATA[");
      msg.append(apInfo);
      msg.append("]]></");
      msg.append("ApInfo");
      msg.append(">\n");
    }
    msg.append("<");
    msg.append("ExtraInfo");
    msg.append(">\n");
    // Property names become element names and their values are wrapped in CDATA; Hashtable key
    // order is not defined, so child order can vary between requests.
    for (Enumeration enu = extraInfo.keys(); enu.hasMoreElements(); )
    {
      String key = (String) enu.nextElement();
      msg.append('<');
      msg.append(key);
      msg.append("><![CDATA[");
      msg.append(extraInfo.getProperty(key));
      msg.append("]]></");
      msg.append(key);
      msg.append(">\n");
    }
    msg.append("</");
    msg.append("ExtraInfo");
    msg.append(">\n");

    // Session data saved for this host by UpdateSession is sent back along with the JSessionID and
    // the current status code.
    if ( null != sm )
    {
      Properties sessionData = sm.getPageData("Session_For_"+apHost);
      if ( null != sessionData )
      {
        msg.append("<" + "Session" + " " + "JSessionID" + "=\"" + sm.getJSessionID() + "\" " + "StatusCode" + "=\"" + sm.getStatusCode() + "\">\n");

        Enumeration enu = sessionData.keys();
        while ( enu.hasMoreElements() )
        {
            String key = (String)enu.nextElement();
            Parameter param = new Parameter( key,sessionData.getProperty(key) );
            msg.append( param.toString() );
            msg.append( "\n" );
        }
        msg.append("</" + "Session" + ">\n");
      }
    }

    // Walking optList rather than optMap keeps the operations in first-queued order.
    for (int i = 0; i < optList.size(); i++)
    {
      String attrValue = (String) optList.get(i);
      msg.append(((Operation) optMap.get(attrValue)).toString());
      msg.append("\n");
    }
    msg.append("</");
    msg.append("Message");
    msg.append(">\n");

    return msg.toString();
  }

  /**
   * Applies DeleteAll, Delete and Set actions in list order to the host's session properties,
   * creating the store on first use, and records the outcome in the SessionManager status code.
   * Null commands are skipped. setSession must have been called whenever the list is non-empty.
   */
  void UpdateSession( ArrayList actionList )
  {
    int size  = actionList.size();
    if ( size <= 0 )
      return;

    String sessionKey = "Session_For_"+apHost;

    Properties sessionData = sm.getPageData( sessionKey );
    if ( null == sessionData )
    {
      sm.setPageData( sessionKey ,new Properties() );
      sessionData = sm.getPageData( sessionKey );
    }    

    for ( int i = 0 ; i < size ; i++ )
    {
      SessionAction action = (SessionAction)actionList.get(i);
      String cmd = action.getAction();
      if ( null == cmd )
        continue;

      ArrayList param = action.getParameters();

      if ( cmd.equals( "DeleteAll" ) )
      {
        sessionData.clear();
        sm.setStatusCode(SessionManager.ERROR_SUCCESS);
        Logger.log("CCGI","Update session succeed: DeleteAll operation" , 4 );
      }
      else if ( cmd.equals( "Delete" ) )
      {
        if ( param.size() == 0 )
          continue;

        for ( int j = 0 ; j < param.size(); j++ )
        {
          Parameter p = (Parameter)param.get(j);
          String name = p.getID();
          if ( null != name )
          {
            sessionData.remove( name );
          }
        }
        Logger.log("CCGI","Update session succeed: Delete operation" , 4 );

        // Size is the length of the Properties string form, compared with the SessionManager
        // limit; for example, {a=1} counts as 5.
        if ( sessionData.toString().length() > SessionManager.getMaxSessionSize())
        {
          sm.setStatusCode(SessionManager.ERROR_SUCCESS_DATAFULL);
          Logger.log("CCGI","Total session data exceeds size limit. data size " + sessionData.toString().length() , 1 );
        }
        else
        {
          sm.setStatusCode(SessionManager.ERROR_SUCCESS);
        }
      }
      else if ( cmd.equals( "Set" ) )
      {
        if ( param.size() == 0 )
          continue;

        // Once the stored data is over the limit, the first Set fails, and the break skips every
        // remaining action in the list.
        if ( sm.getStatusCode() == SessionManager.ERROR_SUCCESS_DATAFULL || sm.getStatusCode() == SessionManager.ERROR_FAIL_DATAFULL )
        {
          sm.setStatusCode(SessionManager.ERROR_FAIL_DATAFULL);

          Logger.log("CCGI","Update session error: Set operation,current status is 2" , 1 );
          break;
        }

        // each parameter's string form carries 26 characters of markup besides its data
        if ( param.toString().length() - 26*param.size() > SessionManager.getMaxSessionSize())
        {
          // A Set whose own data exceeds the limit is rejected before any of its parameters is
          // stored, and the break ends processing of later actions.
          sm.setStatusCode(SessionManager.ERROR_FAIL_REQUEST_INVALID);

          Logger.log("CCGI","Update session error: Set operation, data in Set request exceeds size limit. data size " + param.toString().length() , 1 );
          break;
        }

        for ( int j = 0 ; j < param.size(); j++ )
        {
          Parameter p = (Parameter)param.get(j);
          String name = p.getID();
          if ( null != name )
          {
            String value = p.getValue();
            // A missing value is stored as an empty string, because Properties cannot hold null
            // values.
            if ( null == value )
              value = "";

            sessionData.setProperty( name, value );
          }
        }

        // Unlike Delete, a Set that stays within the limit leaves the status code as it was.
        if ( sessionData.toString().length() > SessionManager.getMaxSessionSize())
        {
          sm.setStatusCode(SessionManager.ERROR_SUCCESS_DATAFULL);
          Logger.log("CCGI","Update session warning: Set operation succeeded,but total session data exceeds size limit. data size " + sessionData.toString().length() , 1 );
        }
      }
    }
    Logger.log("CCGI","After update session: length = " + sessionData.toString().length() + " data = " + sessionData.toString() , 4 );
    
  }
  
  /**
   * Linear search that returns the first result with an equal ID, or null when none matches.
   */
  protected ResultUnit getResultUnit(ArrayList resultList, String attrValue)
  {
    for (int i = 0; i < resultList.size(); i++)
    {
      ResultUnit resultUnit = (ResultUnit) resultList.get(i);
      if ( resultUnit.getID().equals(attrValue))
      {
        return resultUnit;
      }
    }
    return null;
  }

  public static void main(String[] args)
  {
  }
}
