// Stand-in for the sharing gateway's logger; hands on to java.util.logging.
package com.esri.gw.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PortalLogger
{
  private static final Logger logger = Logger.getLogger("com.esri.gw");

  public static void debug(String message)
  {
    logger.fine(message);
  }

  public static void debug(Throwable ex)
  {
    logger.log(Level.FINE, ex.getMessage(), ex);
  }

  public static void log(Level level, Object message)
  {
    logger.log(level, String.valueOf(message));
  }
}
