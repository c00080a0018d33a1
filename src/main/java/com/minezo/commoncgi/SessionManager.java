/*
 * Tracks one web session's link to an application host: the AP session ID, the servlet
 * HttpSession, per-page data and an expiry window. A static count of live managers is raised and
 * lowered by the servlet container's bind and unbind callbacks. getInstance refuses to create
 * managers once that count reaches the configured limit. On unbind the manager also asks the AP
 * host to end the matching session.
 */
package com.minezo.commoncgi;

import com.minezo.commoncgi.comm.CommAgent;
import com.minezo.commoncgi.comm.CommAgentFactory;
import com.minezo.commoncgi.comm.CommException;
import com.minezo.commoncgi.comm.DataManager;
import com.minezo.commoncgi.comm.Parameter;
import com.minezo.commoncgi.log.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SessionManager
            implements CCGIConstants,
                       HttpSessionBindingListener
{
  String apHost ;
  String cgiAlias ;
  String apSessionID ;
  HttpSession httpSession ;
  private int pageExpiration = DEFAULT_PAGE_EXPIRATION ;
  private long lastAccessTime ;
  private HashMap pageData = new HashMap() ;
  /**
   * The limit is in bytes.
   */
  private static int maxSessionSize = DEFAULT_MAX_SESSION_SIZE ;
  private static int maxConcurrentSessions = DEFAULT_MAX_CONCURRENT_SESSIONS;
  /**
   * Counts managers currently bound into an HttpSession, not managers created. The increment and
   * decrement are synchronized on the class.
   */
  private static int sessionCount = 0 ;
  private int statusCode;
  
  public final static int ERROR_SUCCESS                = 0;
  public final static int ERROR_SUCCESS_DATAFULL       = 1;
  public final static int ERROR_FAIL_DATAFULL          = 2;
  public final static int ERROR_FAIL_REQUEST_INVALID   = 3;
   
  static SessionManager getInstance(String apHost, String cgiAlias)
  {
    // Returns null at the limit, so with a limit of 100 and 100 bound sessions, callers get null
    // until one is unbound. Lowering the limit later evicts nothing; it only blocks new managers.
    if ( sessionCount < maxConcurrentSessions )
    {
      return new SessionManager(apHost, cgiAlias) ;
    }

    return null ;
  }

  private SessionManager(String apHost, String cgiAlias)
  {
    this.apHost = apHost ;
    this.cgiAlias = cgiAlias ;
  }

  void setApSessionID(String id)
  {
    apSessionID = id ;
  }

  public String getApSessionID()
  {
    return apSessionID ;
  }

  public String getJSessionID()
  {
    // setHttpSession must have been called first.
    return httpSession.getId() ;
  }

  public static int getMaxConcurrentSessions()
  {
    return maxConcurrentSessions ;
  }

  void setHttpSession(HttpSession session)
  {
    httpSession = session ;
  }

  void setPageExpiration(int second)
  {
    pageExpiration = second ;
  }

  int getPageExpiration()
  {
    return pageExpiration ;
  }

  public static int getMaxSessionSize()
  {
    return maxSessionSize ;
  }

  public void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }
  public int getStatusCode()  
  {
    return statusCode;
  }
  public static void setMaxSessionSize(int maxSize)
  {
    maxSessionSize = maxSize ;
  }

  public static void setMaxConcurrentSessions(int maxSession)
  {
    maxConcurrentSessions = maxSession ;
  }

  private synchronized static void increaseSessionCount()
  {
    ++sessionCount ;
  }

  private synchronized static void decreaseSessionCount()
  {
    --sessionCount ;
  }

  static int getSessionCount()
  {
    return sessionCount ;
  }

  void modifyAccessTime()
  {
    lastAccessTime = (new Date()).getTime() ;
  }

  boolean isTimeout()
  {
    // DEFAULT_PAGE_EXPIRATION acts as a never-expires marker.
    if ( pageExpiration == DEFAULT_PAGE_EXPIRATION )
      return false ;

    // The page is timed out when elapsed milliseconds reach pageExpiration*1000, or go negative
    // after the clock moves back. With 300 seconds, 299,999 ms is live and 300,000 is expired.
    // Until modifyAccessTime is first called, lastAccessTime is 0, so the page counts as expired.
    if  ( ( (new Date()).getTime() - lastAccessTime < pageExpiration * 1000 ) &&
          ( (new Date()).getTime() - lastAccessTime >= 0 ))
      return false ;
    else
      return true ;
  }

  public void setPageData(String name, Properties data)
  {
    // Stores the Properties object by reference under the name, replacing any earlier one.
    // getPageData returns null for a name never set.
    pageData.put(name, data) ;
  }

  public Properties getPageData(String name)
  {
    return (Properties)pageData.get(name) ;
  }

  public void valueBound(HttpSessionBindingEvent e)
  {
    Logger.log("CCGI", "Session "+cgiAlias+" started", 3) ;
    // The container calls this when the manager is set as an HttpSession attribute, and only from
    // then does it count toward the limit.
    increaseSessionCount() ;
  }

  public void valueUnbound(HttpSessionBindingEvent e)
  {
    Logger.log("CCGI", "Session "+cgiAlias+" ended", 3) ;
    decreaseSessionCount() ;

    // On unbind the AP host is told, by an EndSession operation, to end its matching session. A
    // failure is only logged.
    if (apSessionID != null)
    {
      /*output logs*/
      Logger.log("CCGI", "created agent in SessionManager.", 3);
      CommAgent agent = CommAgentFactory.getCommAgent(apHost, cgiAlias) ;
      agent.addExtraInfo("CGIAlias", cgiAlias) ;
      agent.setDstType(apHost) ;
      agent.addOperation("CCGI", CommAgent.ENDSESSION, new Parameter("SessionID", apSessionID)) ;
      try
      {
        agent.commit(new DataManager()) ;
      }
      catch ( CommException ce )
      {
        Logger.log("CCGI", "Send EndSession message to ApHost failed", 1) ;
      }
    }
  }
}
