// Stand-in for the sharing gateway's accounts service.
package com.esri.gw.account;

public class GWAccounts
{
  private String portalHostname;

  public String getPortalHostname()
  {
    return portalHostname;
  }

  public void setPortalHostname(String portalHostname)
  {
    this.portalHostname = portalHostname;
  }
}
