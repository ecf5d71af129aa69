// Stand-in for the sharing gateway's memory cache contract, implemented by Portal's plug-in.
package com.esri.gw.cache;

public interface MemoryCache
{
  void clear();
}
