// Stand-in for the put request of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.persistence;

public class PutRequest
{
  private RequestType type;
  private AbstractItem item;

  public PutRequest setType(RequestType type)
  {
    this.type = type;
    return this;
  }

  public AbstractItem getItem()
  {
    return item;
  }

  public PutRequest setItem(AbstractItem item)
  {
    this.item = item;
    return this;
  }
}
