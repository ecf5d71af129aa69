/*
 * Looks up an app by exact name in the JSON array bundled as oauth-apps.json and returns that
 * entry, or null when none matches. The first match wins, and the stream is closed either way.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class OAuthAppsManager
{
  public static final String APPS_FILE = "oauth-apps.json";

  public AppsInfo queryAppsInfo(String name, String orgId) throws IOException
  {
    try (InputStream is = FileUtil.getFileResourceAsStream(OAuthAppsManager.class, APPS_FILE))
    {
      JSONArray apps = new JSONArray(StreamUtil.readStringFromStream(is));
      for (int i = 0; i < apps.length(); i++)
      {
        if (apps.getJSONObject(i).getString("name").equals(name))
        {
          return new AppsInfo(apps.getJSONObject(i).toString());
        }
      }
    }
    return null;
  }
}
