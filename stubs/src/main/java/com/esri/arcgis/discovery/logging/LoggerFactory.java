// Stand-in for the logger factory of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.logging;

public class LoggerFactory
{
  public static Logger getPortalAdminLogger()
  {
    return new Logger("com.esri.arcgis.portal.admin");
  }
}
