// Stand-in for the stored item of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.persistence;

public abstract class AbstractItem
{
  private String containerName;
  private String configItemName;
  private String eTag;

  public String getContainerName()
  {
    return containerName;
  }

  public AbstractItem setContainerName(String containerName)
  {
    this.containerName = containerName;
    return this;
  }

  public String getConfigItemName()
  {
    return configItemName;
  }

  public AbstractItem setConfigItemName(String configItemName)
  {
    this.configItemName = configItemName;
    return this;
  }

  public String getETag()
  {
    return eTag;
  }

  public AbstractItem setETag(String eTag)
  {
    this.eTag = eTag;
    return this;
  }
}
