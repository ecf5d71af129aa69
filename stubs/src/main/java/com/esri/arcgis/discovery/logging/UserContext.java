// Stand-in for the user context of Esri's ArcGIS Server discovery library: the user name that log records carry.
package com.esri.arcgis.discovery.logging;

public class UserContext
{
  private static final ThreadLocal<String> userName = new ThreadLocal<String>();

  public static void setUserName(String name)
  {
    userName.set(name);
  }

  public static String getUserName()
  {
    return userName.get();
  }
}
