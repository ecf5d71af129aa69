// Stand-in for the configuration item of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

public class ConfigItem extends AbstractItem
{
  private InputStream content;

  public InputStream getContent()
  {
    return content;
  }

  public void setContent(InputStream content)
  {
    this.content = content;
  }
}
