/*
 * Mutable holder for a token and a referer; each setter returns this so calls chain, as in new
 * AccessInfo().setReferer(...).setToken(...).
 */
package com.esri.arcgis.portal.admin.core;

public class AccessInfo
{
  private String token;
  private String referer;

  public String getToken()
  {
    return token;
  }

  public AccessInfo setToken(String token)
  {
    this.token = token;
    return this;
  }

  public String getReferer()
  {
    return referer;
  }

  public AccessInfo setReferer(String referer)
  {
    this.referer = referer;
    return this;
  }
}
