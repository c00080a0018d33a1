/*
 * Holds one session's ID, global flag and name/value parameters for lookup by name, plus a table
 * of check keys each stored with an empty value.
 */
package com.minezo.commoncgi;

import java.util.Hashtable;
import java.util.Properties;

class Session
{
  String sessionID ;
  boolean global ;
  Properties nameValues = new Properties() ;

  Hashtable checkes = new Hashtable() ;

  Session(String id, boolean global)
  {
    this.sessionID = id ;
    this.global = global ;
  }

  String getSessionID()
  {
    return sessionID ;
  }

  boolean isGlobal()
  {
    return global ;
  }

  void addCheck(String key)
  {
    checkes.put(key, "") ;
  }

  void setParameter(String name, String value)
  {
    nameValues.setProperty(name, value) ;
  }

  void setParameters(Properties parameters)
  {
    // Copies every entry of the given Properties in, overwriting same-named ones.
    nameValues.putAll(parameters) ;
  }

  String getParameter(String name)
  {
    return (String)nameValues.get(name) ;
  }

  Properties getParameters()
  {
    return nameValues ;
  }

  void clear()
  {
    // The check keys are left as they are.
    sessionID = null ;
    global = false ;
    nameValues.clear() ;
  }
}
