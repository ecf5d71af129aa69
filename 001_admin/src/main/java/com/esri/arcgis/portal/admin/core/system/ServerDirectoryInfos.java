/*
 * A JSON object that maps one key, chosen by the caller, to the given list of directories.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

public class ServerDirectoryInfos extends JSONObject
{
  public ServerDirectoryInfos(List<ServerDirectory> directories, String name)
  {
    put(name, directories);
  }
}
