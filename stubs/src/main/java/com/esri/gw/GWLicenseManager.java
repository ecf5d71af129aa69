// Stand-in for the sharing gateway's licence manager contract, implemented by Portal's plug-in.
package com.esri.gw;

import com.esri.gw.data.GWUser;

public interface GWLicenseManager
{
  void init();

  boolean isLicenseValid();

  boolean canCreateNewAccount(GWUser user);

  boolean canAccountLogin(GWUser user);
}
