// Stand-in for the logger of Esri's ArcGIS Server discovery library; hands on to java.util.logging.
package com.esri.arcgis.discovery.logging;

public class Logger
{
  private final java.util.logging.Logger logger;

  Logger(String name)
  {
    logger = java.util.logging.Logger.getLogger(name);
  }
}
