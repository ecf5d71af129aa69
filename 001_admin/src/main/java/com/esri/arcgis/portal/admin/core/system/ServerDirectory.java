/*
 * A registered directory kept as a JSON object under the keys name, physicalPath, directoryType
 * and, if set, description. It is built either from fields or by parsing stored text, and its
 * accessors read those same keys back.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServerDirectory extends JSONObject
{
  public ServerDirectory(String name, String physicalPath, ServerDirectoryType type)
  {
    put("name", name);
    put("physicalPath", physicalPath);
    put("directoryType", type.name());
  }

  private ServerDirectory(String json)
  {
    super(json);
  }

  public static ServerDirectory fromJSONString(String json)
  {
    return new ServerDirectory(json);
  }

  public String getName()
  {
    return getString("name");
  }

  public String getDirectoryPath()
  {
    return getString("physicalPath");
  }

  public void setDirectoryPath(String physicalPath)
  {
    put("physicalPath", physicalPath);
  }

  public ServerDirectoryType getDirectoryType()
  {
    // valueOf needs the exact constant name that the public constructor writes, e.g. "INDEX"; any
    // other text throws IllegalArgumentException.
    return ServerDirectoryType.valueOf(getString("directoryType"));
  }

  public void setDescription(String description)
  {
    put("description", description);
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
