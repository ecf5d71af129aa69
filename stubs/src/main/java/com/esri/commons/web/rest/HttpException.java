// Stand-in for the HTTP exception of Esri's REST commons library.
package com.esri.commons.web.rest;

import java.util.Arrays;
import java.util.List;

public class HttpException extends Exception
{
  private final int errorCode;
  private final List<String> details;

  public HttpException(int errorCode, String message, Throwable cause, String[] details)
  {
    super(message, cause);
    this.errorCode = errorCode;
    this.details = Arrays.asList(details == null ? new String[0] : details);
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public List<String> getDetails()
  {
    return details;
  }
}
