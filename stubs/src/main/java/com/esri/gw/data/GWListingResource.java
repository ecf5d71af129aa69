// Stand-in for the sharing gateway's marketplace listing.
package com.esri.gw.data;

public class GWListingResource
{
  private final GWItem item;

  public GWListingResource(GWItem item)
  {
    this.item = item;
  }

  public GWItem getItem()
  {
    return item;
  }
}
