// Stand-in for the sharing gateway's user roles.
package com.esri.gw.data;

public enum GWUserRole
{
  account_admin, account_publisher, account_user;

  public static GWUserRole fromString(String role)
  {
    return valueOf(role.toLowerCase());
  }
}
