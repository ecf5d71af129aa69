/*
 * HttpException fixed to status 400, carrying a message, an optional cause and detail strings.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.commons.web.rest.HttpException;

public class BadRequestException extends HttpException
{
  public BadRequestException(String message, Throwable cause, String[] details)
  {
    super(400, message, cause, details);
  }
}
