// Stand-in for the sharing gateway's identity store provider.
package com.esri.gw.security;

public class GWIdentityStoreProviderImpl
{
  public static boolean E;

  public void init()
  {
  }
}
