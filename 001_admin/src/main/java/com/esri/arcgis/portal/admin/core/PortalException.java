/*
 * Unchecked exception whose cause-taking constructor reuses the cause's message as its own.
 */
package com.esri.arcgis.portal.admin.core;

public class PortalException extends RuntimeException
{
  public PortalException(String message)
  {
    super(message);
  }

  public PortalException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }
}
