// Stand-in for the persistence request types of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.persistence;

public enum RequestType
{
  ITEM, CONTAINER
}
