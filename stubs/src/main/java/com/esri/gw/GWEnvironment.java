// Stand-in for the sharing gateway's environment contract, implemented by Portal's plug-in.
package com.esri.gw;

public interface GWEnvironment
{
  void init();

  String getHostname();

  String getProxyServerBaseUrl();

  String getProxyServerBaseHttpsUrl();

  void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
