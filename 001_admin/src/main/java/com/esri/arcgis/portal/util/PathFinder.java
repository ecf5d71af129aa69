/*
 * Derives every portal path from the portal home. That comes from the AGSPORTAL environment
 * variable or, when it is unset or empty, from HOME plus /arcgis/portal. The other paths append
 * fixed folders: with home /opt/p on Unix, the connection file is
 * /opt/p/etc/config-store-connection.json and the users folder is /opt/p/content/users.
 */
package com.esri.arcgis.portal.util;

import java.io.File;

public class PathFinder
{
  public static final String PORTAL_HOME_VARIABLE = "AGSPORTAL";

  public static String getPortalHome()
  {
    String home = System.getenv(PORTAL_HOME_VARIABLE);
    if (home == null || home.equals(""))
    {
      // If HOME is unset too, concatenation yields "null/arcgis/portal".
      home = System.getenv("HOME") + "/arcgis/portal";
    }
    return home;
  }

  public static String getConfigStoreConnectionFile()
  {
    return getPortalHome() + File.separator + "etc" + File.separator + "config-store-connection.json";
  }

  public static String getSSLDir()
  {
    return getPortalHome() + File.separator + "etc" + File.separator + "ssl";
  }

  public static String getContentDir()
  {
    return getPortalHome() + File.separator + "content";
  }

  public static String getUsersDir()
  {
    return getContentDir() + File.separator + "users";
  }

  public static String getIndexDir()
  {
    return getPortalHome() + File.separator + "index";
  }

  public static String getIndexServiceDir()
  {
    return getPortalHome() + File.separator + "framework" + File.separator + "indexer";
  }

  public static String getDBDir()
  {
    return getPortalHome() + File.separator + "db";
  }

  public static String getTempDir()
  {
    return getPortalHome() + File.separator + "temp";
  }

  public static String getLogDir()
  {
    return getPortalHome() + File.separator + "logs";
  }
}
