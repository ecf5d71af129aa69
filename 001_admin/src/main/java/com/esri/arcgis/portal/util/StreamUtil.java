/*
 * Small stream helpers: read a stream fully as bytes or as UTF-8 text, and wrap a string's UTF-8
 * bytes as an in-memory stream. Reading runs the stream to its end but does not close it.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil
{
  public static byte[] readBytesFromStream(InputStream is) throws IOException
  {
    return is.readAllBytes();
  }

  public static String readStringFromStream(InputStream is) throws IOException
  {
    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
  }

  public static InputStream convertToStream(String content)
  {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }
}
