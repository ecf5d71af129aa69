/*
 * Immutable pair of counts that SystemManager.getLicenseInfo fills: the number of entries in the
 * users folder and the licensed maximum of registered users.
 */
package com.esri.arcgis.portal.admin.core.system;

public class LicenseInfo
{
  private final int currentRegisteredUsers;
  private final int maxRegisteredUsers;

  public LicenseInfo(int currentRegisteredUsers, int maxRegisteredUsers)
  {
    this.currentRegisteredUsers = currentRegisteredUsers;
    this.maxRegisteredUsers = maxRegisteredUsers;
  }

  public int getCurrentRegisteredUsers()
  {
    return currentRegisteredUsers;
  }

  public int getMaxRegisteredUsers()
  {
    return maxRegisteredUsers;
  }
}
