// Stand-in for the answers of Esri's ArcGIS Server discovery persistence.
package com.esri.arcgis.discovery.persistence;

import java.util.List;

public class PersistenceResponse
{
  private final AbstractItem item;
  private final List<AbstractItem> items;

  PersistenceResponse(AbstractItem item, List<AbstractItem> items)
  {
    this.item = item;
    this.items = items;
  }

  public String getETag()
  {
    return item.getETag();
  }

  public AbstractItem getItem()
  {
    return item;
  }

  public List<AbstractItem> getItemsList()
  {
    return items;
  }
}
