/*
 * A portal machine as a JSON object holding only machineName. fromJSONString copies just that key
 * out of the parsed text, so any other keys in the text are dropped.
 */
package com.esri.arcgis.portal.admin.rest.machines;

import com.esri.arcgis.discovery.json.JSONObject;

public class PortalMachine extends JSONObject
{
  public PortalMachine(String machineName)
  {
    put("machineName", machineName);
  }

  private PortalMachine()
  {
  }

  public static PortalMachine fromJSONString(String json)
  {
    PortalMachine machine = new PortalMachine();
    machine.put("machineName", new JSONObject(json).getString("machineName"));
    return machine;
  }

  public String getMachineName()
  {
    return getString("machineName");
  }

  public JSONObject toJSON()
  {
    return this;
  }
}
