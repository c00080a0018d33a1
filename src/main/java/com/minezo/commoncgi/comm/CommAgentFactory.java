/*
 * Chooses the transport for one request from the configuration of the given alias. When use-cubic
 * is enabled it builds a CUBICCommAgent from that alias's host, timeout and safe-transfer
 * settings; otherwise it returns a TMICommAgent for apHost.
 */
package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.log.Logger;

public class CommAgentFactory
{
  public static CommAgent getCommAgent(String apHost, String CCGIAlias)
  {
    Logger.log("CCGI", "ApHost:" + apHost, 4);
    Logger.log("CCGI", "CCGIAlias:" + CCGIAlias, 4);

    if ( CCGIServlet.config.getUseCubic(CCGIAlias) )
    {
      Logger.log("CCGI", "In comm factory: use cubic", 4);

      Logger.log("CCGI", "HostName = " + CCGIServlet.config.getCubicHost(CCGIAlias), 4);

      return new CUBICCommAgent( CCGIServlet.config.getCubicHost(CCGIAlias),apHost, CCGIServlet.config.getCubicTimeOut(CCGIAlias), CCGIServlet.config.getSafeTrans(CCGIAlias));
    }
    else
    {
      Logger.log("CCGI", "In comm factory: tmi", 4);
      return new TMICommAgent(apHost);
    }
  }

  public static void main(String[] arguments)
  {
  }
}
