// Stand-in for the sharing gateway's cache manager contract, implemented by Portal's plug-in.
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GWCacheManager
{
  void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwReq);
}
