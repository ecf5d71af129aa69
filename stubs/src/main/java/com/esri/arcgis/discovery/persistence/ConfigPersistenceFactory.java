// Stand-in for the persistence factory of Esri's ArcGIS Server discovery library: serves the file-system type only.
package com.esri.arcgis.discovery.persistence;

import java.io.IOException;

public class ConfigPersistenceFactory
{
  public static final String FILE_SYSTEM = "fileSystem";

  public static ConfigPersistence getConfigPersistence(ConfigPersistenceConnection connection) throws IOException
  {
    if (!FILE_SYSTEM.equalsIgnoreCase(connection.getType()))
    {
      throw new IOException("The config store type '" + connection.getType() + "' is not supported.");
    }
    return new ConfigPersistence(connection.getConnectionString());
  }
}
