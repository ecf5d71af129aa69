/*
 * Unchecked error raised when the portal site is not configured.
 */
package com.esri.arcgis.portal.admin.core.site;

public class SiteCreationException extends RuntimeException
{
  public SiteCreationException(String message)
  {
    super(message);
  }
}
