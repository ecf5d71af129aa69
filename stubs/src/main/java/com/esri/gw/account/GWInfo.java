// Stand-in for the sharing gateway's info service.
package com.esri.gw.account;

public class GWInfo
{
  public void init()
  {
  }
}
