/*
 * Indexer settings as a JSON object built from text, stored through
 * SystemManager.updateIndexerInfoLocal.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class IndexerInfo extends JSONObject
{
  public IndexerInfo(String json)
  {
    super(json);
  }
}
