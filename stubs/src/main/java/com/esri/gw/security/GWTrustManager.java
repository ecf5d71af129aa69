// Stand-in for the sharing gateway's trust manager.
package com.esri.gw.security;

public class GWTrustManager
{
  public void init()
  {
  }
}
