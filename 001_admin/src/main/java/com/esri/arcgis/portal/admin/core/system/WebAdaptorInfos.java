/*
 * A JSON object that maps one key, chosen by the caller, to the given list of web adaptors.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

public class WebAdaptorInfos extends JSONObject
{
  public WebAdaptorInfos(List<WebAdaptor> webAdaptors, String name)
  {
    put(name, webAdaptors);
  }
}
