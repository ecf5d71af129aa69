// Stand-in for the sharing gateway's HTTP utilities.
package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

public class HttpUtil
{
  private static GWTrustManager trustManager;

  public static void setTrustManager(GWTrustManager manager)
  {
    trustManager = manager;
  }
}
