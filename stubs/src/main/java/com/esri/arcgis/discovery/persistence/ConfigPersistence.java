// Stand-in for the configuration persistence of Esri's ArcGIS Server discovery library: a file-system store in which
// a container is a folder and an item a file holding its content.
package com.esri.arcgis.discovery.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigPersistence
{
  private File root;

  ConfigPersistence(String folder) throws IOException
  {
    root = new File(folder);
    if (!root.isDirectory() && !root.mkdirs())
    {
      throw new IOException("The config store folder '" + folder + "' cannot be created.");
    }
  }

  public synchronized PersistenceResponse put(PutRequest request) throws IOException
  {
    ConfigItem item = (ConfigItem) request.getItem();
    File container = new File(open(), item.getContainerName());
    container.mkdirs();
    File temp = File.createTempFile("item", null, open());
    try (InputStream in = item.getContent())
    {
      Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    Files.move(temp.toPath(), new File(container, item.getConfigItemName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    if (item.getETag() == null)
    {
      item.setETag(String.valueOf(System.currentTimeMillis()));
    }
    return new PersistenceResponse(item, null);
  }

  public synchronized PersistenceResponse get(GetRequest request) throws IOException
  {
    File file = new File(new File(open(), request.getContainerName()), request.getConfigItemName());
    return new PersistenceResponse(file.isFile() ? read(request.getContainerName(), file, Files.readAllBytes(file.toPath())) : null, null);
  }

  public synchronized PersistenceResponse getAll(GetAllRequest request) throws IOException
  {
    List<AbstractItem> items = new ArrayList<AbstractItem>();
    File[] files = new File(open(), request.getContainerName()).listFiles(File::isFile);
    if (files != null)
    {
      Arrays.sort(files);
      for (File file : files)
      {
        byte[] content = Files.readAllBytes(file.toPath());
        if (request.getFilter() == null || request.getFilter().accept(file.getName(), new ByteArrayInputStream(content)))
        {
          items.add(read(request.getContainerName(), file, content));
        }
      }
    }
    return new PersistenceResponse(null, items);
  }

  public synchronized void remove(RemoveRequest request) throws IOException
  {
    File container = new File(open(), request.getContainerName());
    if (request.getType() == RequestType.ITEM)
    {
      Files.deleteIfExists(new File(container, request.getConfigItemName()).toPath());
      return;
    }
    File[] files = container.listFiles();
    if (files != null)
    {
      for (File file : files)
      {
        Files.delete(file.toPath());
      }
    }
    Files.deleteIfExists(container.toPath());
  }

  public synchronized void disconnect()
  {
    root = null;
  }

  private File open() throws IOException
  {
    if (root == null)
    {
      throw new IOException("The config store is disconnected.");
    }
    return root;
  }

  private ConfigItem read(String containerName, File file, byte[] content)
  {
    ConfigItem item = new ConfigItem();
    item.setConfigItemName(file.getName()).setContainerName(containerName).setETag(String.valueOf(file.lastModified()));
    item.setContent(new ByteArrayInputStream(content));
    return item;
  }
}
