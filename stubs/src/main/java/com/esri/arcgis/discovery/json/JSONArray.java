// Stand-in for the JSONArray of Esri's ArcGIS Server discovery library; hands on to org.json.
package com.esri.arcgis.discovery.json;

public class JSONArray extends org.json.JSONArray
{
  public JSONArray()
  {
    super();
  }

  public JSONArray(String source)
  {
    super(source);
  }

  @Override
  public JSONObject getJSONObject(int index)
  {
    org.json.JSONObject value = super.getJSONObject(index);
    if (value instanceof JSONObject)
    {
      return (JSONObject) value;
    }
    JSONObject converted = new JSONObject(value.toString());
    put(index, converted);
    return converted;
  }
}
