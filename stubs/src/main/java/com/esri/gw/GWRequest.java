// Stand-in for the sharing gateway's request: the format asked for with the f parameter (null when unknown).
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;

public class GWRequest
{
  private final GWFormat format;

  public GWRequest(HttpServletRequest request)
  {
    String f = request.getParameter("f");
    GWFormat parsed;
    try
    {
      parsed = f == null ? GWFormat.html : GWFormat.valueOf(f.toLowerCase());
    }
    catch (IllegalArgumentException ex)
    {
      parsed = null;
    }
    format = parsed;
  }

  public GWFormat getFormat()
  {
    return format;
  }
}
