/*
 * Opens a resource relative to the given class, returning null when it doesn't exist.
 */
package com.esri.arcgis.portal.util;

import java.io.InputStream;

public class FileUtil
{
  public static InputStream getFileResourceAsStream(Class<?> cls, String name)
  {
    return cls.getResourceAsStream(name);
  }
}
