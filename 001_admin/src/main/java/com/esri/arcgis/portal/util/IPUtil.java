/*
 * Resolves the local host's fully qualified name through InetAddress, falling back to the address
 * text when no name is found.
 */
package com.esri.arcgis.portal.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil
{
  public static String getFQLocalHost() throws UnknownHostException
  {
    return InetAddress.getLocalHost().getCanonicalHostName();
  }
}
