// Stand-in for the sharing gateway's item.
package com.esri.gw.data;

public class GWItem
{
  private final String id;

  public GWItem(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }
}
