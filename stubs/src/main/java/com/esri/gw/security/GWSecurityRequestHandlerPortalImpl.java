// Stand-in for the sharing gateway's security request handler.
package com.esri.gw.security;

public class GWSecurityRequestHandlerPortalImpl
{
  public void init()
  {
  }
}
