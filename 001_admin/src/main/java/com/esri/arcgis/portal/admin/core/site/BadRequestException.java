package com.esri.arcgis.portal.admin.core.site;

import java.util.Arrays;
import java.util.List;

public class BadRequestException extends Exception
{
  private final List<String> details;

  public BadRequestException(String message, Throwable cause, String[] details)
  {
    super(message, cause);
    this.details = Arrays.asList(details);
  }

  public List<String> getDetails()
  {
    return details;
  }
}
