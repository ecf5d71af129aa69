// Stand-in for the log query filter of Esri's ArcGIS Server discovery library: each key names a record field and
// gives the accepted value or values ("*" accepts any).
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;

import org.json.JSONArray;

public class LogQueryFilter
{
  private final JSONObject filter;

  public LogQueryFilter(String json)
  {
    filter = new JSONObject(json);
  }

  public boolean accept(org.json.JSONObject record)
  {
    for (String key : filter.keySet())
    {
      Object wanted = filter.get(key);
      JSONArray values = wanted instanceof JSONArray ? (JSONArray) wanted : new JSONArray().put(wanted);
      String actual = record.optString(key);
      boolean found = values.isEmpty();
      for (int i = 0; i < values.length() && !found; i++)
      {
        String value = values.get(i).toString();
        found = value.equals("*") || value.equalsIgnoreCase(actual);
      }
      if (!found)
      {
        return false;
      }
    }
    return true;
  }
}
