package com.minezo.commoncgi.comm;

import com.minezo.commoncgi.CCGIServlet;
import com.minezo.commoncgi.log.Logger;

public class CommAgentFactory
{
  /**
   * The CUBIC agent is chosen when the configuration for CCGIAlias enables it; otherwise a
   * TMICommAgent is built for apHost.
   */
  public static CommAgent getCommAgent(String apHost, String CCGIAlias)
  {
    Logger.log("CCGI", "ApHost:" + apHost, 4);
    Logger.log("CCGI", "CCGIAlias:" + CCGIAlias, 4);

    String mapHost;

    mapHost = apHost;

    if ( CCGIServlet.config.getUseCubic(CCGIAlias) )
    {
      Logger.log("CCGI", "In comm factory: use cubic", 4);

      Logger.log("CCGI", "HostName = " + CCGIServlet.config.getCubicHost(CCGIAlias), 4);

      CUBICCommAgent cubicagent = new CUBICCommAgent( CCGIServlet.config.getCubicHost(CCGIAlias),mapHost, CCGIServlet.config.getCubicTimeOut(CCGIAlias), CCGIServlet.config.getSafeTrans(CCGIAlias));
      return cubicagent;
    }
    else
    {
      Logger.log("CCGI", "In comm factory: tmi", 4);
      TMICommAgent tmicommagent = new TMICommAgent(apHost);
      return tmicommagent;
    }
  }

  public static void main(String[] arguments)
  {
  }
}
