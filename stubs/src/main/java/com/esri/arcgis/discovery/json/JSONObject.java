// Stand-in for the JSONObject of Esri's ArcGIS Server discovery library; hands on to org.json.
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject
{
  public JSONObject()
  {
    super();
  }

  public JSONObject(String source)
  {
    super(source);
  }

  @Override
  public JSONObject getJSONObject(String key)
  {
    org.json.JSONObject value = super.getJSONObject(key);
    if (value instanceof JSONObject)
    {
      return (JSONObject) value;
    }
    JSONObject converted = new JSONObject(value.toString());
    put(key, converted);
    return converted;
  }

  @Override
  public JSONArray getJSONArray(String key)
  {
    org.json.JSONArray value = super.getJSONArray(key);
    if (value instanceof JSONArray)
    {
      return (JSONArray) value;
    }
    JSONArray converted = new JSONArray(value.toString());
    put(key, converted);
    return converted;
  }

  @Override
  public JSONArray optJSONArray(String key)
  {
    return super.optJSONArray(key) == null ? null : getJSONArray(key);
  }
}
