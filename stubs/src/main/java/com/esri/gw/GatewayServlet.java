// Stand-in for the sharing gateway's request handling: serves the cache-clear request through the cache manager that
// the start hands in.
package com.esri.gw;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GatewayServlet extends HttpServlet
{
  public static final String CLEAR_CACHE_PATH = "/rest/clearCache";

  private final GWCacheManager cacheManager;

  public GatewayServlet(GWCacheManager cacheManager)
  {
    this.cacheManager = cacheManager;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    if (!CLEAR_CACHE_PATH.equals(request.getPathInfo()))
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    cacheManager.clearCache(request, response, new GWRequest(request));
  }
}
