/*
 * Checked exception with a fixed message; AdminBaseResource renders it as a 404 error.
 */
package com.esri.arcgis.portal.admin.rest;

public class ResourceNotFoundException extends Exception
{
  public ResourceNotFoundException()
  {
    super("The requested resource was not found.");
  }
}
