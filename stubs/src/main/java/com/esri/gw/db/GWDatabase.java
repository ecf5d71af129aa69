// Stand-in for the sharing gateway's database: the portal's users are read from a folder holding one JSON file per
// user ({"username", "fullName", "email", "role"}); it holds no entitlement signatures.
package com.esri.gw.db;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GWDatabase
{
  private final File usersDir;

  public GWDatabase(File usersDir)
  {
    this.usersDir = usersDir;
  }

  public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(String itemId, String purchaserAccountId)
  {
    throw new IllegalStateException("No entitlements signature is stored for the item " + itemId + ".");
  }

  public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean sortAsc, String query, String groupId, String provider, String level, GWUserRole role, String status)
  {
    List<GWUser> users = new ArrayList<GWUser>();
    File[] files = usersDir.listFiles(File::isFile);
    if (files == null)
    {
      return users;
    }
    Arrays.sort(files);
    try
    {
      for (File file : files)
      {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        GWUser user = new GWUser(json.getString("username"), json.optString("fullName"), json.optString("email"), GWUserRole.fromString(json.getString("role")));
        if (role == null || role == user.getRole())
        {
          users.add(user);
        }
      }
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
    users.sort(Comparator.comparing(GWUser::getUsername));
    if (!sortAsc)
    {
      java.util.Collections.reverse(users);
    }
    return users.subList(Math.min(start, users.size()), Math.min(start + num, users.size()));
  }
}
