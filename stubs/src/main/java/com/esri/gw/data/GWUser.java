// Stand-in for the sharing gateway's user.
package com.esri.gw.data;

public class GWUser
{
  private final String username;
  private final String fullName;
  private final String email;
  private final GWUserRole role;

  public GWUser(String username, String fullName, String email, GWUserRole role)
  {
    this.username = username;
    this.fullName = fullName;
    this.email = email;
    this.role = role;
  }

  public String getUsername()
  {
    return username;
  }

  public String getFullName()
  {
    return fullName;
  }

  public String getEmail()
  {
    return email;
  }

  public GWUserRole getRole()
  {
    return role;
  }
}
