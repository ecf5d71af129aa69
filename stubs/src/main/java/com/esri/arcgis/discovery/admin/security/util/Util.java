// Stand-in for the security utilities of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.admin.security.util;

import java.util.ArrayList;
import java.util.List;

public class Util
{
  public static List<String> splitJDBCUrlsIntoServers(String url)
  {
    List<String> urls = new ArrayList<String>();
    int hostsStart = url.indexOf("//") + 2;
    int hostsEnd = url.indexOf('/', hostsStart);
    if (hostsEnd < 0)
    {
      hostsEnd = url.length();
    }
    for (String host : url.substring(hostsStart, hostsEnd).split(","))
    {
      urls.add(url.substring(0, hostsStart) + host.trim() + url.substring(hostsEnd));
    }
    return urls;
  }
}
