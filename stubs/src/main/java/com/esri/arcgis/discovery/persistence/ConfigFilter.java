// Stand-in for the item filter of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

public interface ConfigFilter
{
  boolean accept(String fileName, InputStream fileContent);
}
