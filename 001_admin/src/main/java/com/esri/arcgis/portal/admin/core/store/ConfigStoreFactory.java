/*
 * Lazily creates one process-wide GenericConfigStore, connected with settings read from the
 * connection file under the portal home. Later calls return that same instance, and
 * synchronization stops two callers from both connecting.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigStoreFactory
{
  private static ConfigStore store;

  public static synchronized ConfigStore getConfigStore()
  {
    if (store == null)
    {
      ConfigStore connected = new GenericConfigStore();
      connected.connect(getConfigStoreConnection());
      // The field is set only after connect returns, so a connect that throws leaves it null and
      // the next call tries again.
      store = connected;
    }
    return store;
  }

  public static ConfigStoreConnection getConfigStoreConnection()
  {
    try
    {
      // Reads the whole file as UTF-8, and an I/O failure such as a missing file is rethrown as
      // the unchecked PortalException.
      return new ConfigStoreConnection(new String(Files.readAllBytes(Paths.get(PathFinder.getConfigStoreConnectionFile())), StandardCharsets.UTF_8));
    }
    catch (IOException ex)
    {
      throw new PortalException(ex);
    }
  }
}
