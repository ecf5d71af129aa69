// Stand-in for the argument checks of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.util;

public class Args
{
  public static void checkForNull(Object... args)
  {
    for (int i = 0; i < args.length; i++)
    {
      if (args[i] == null)
      {
        throw new IllegalArgumentException("Argument " + i + " must not be null.");
      }
    }
  }
}
