/*
 * A registered web adaptor kept as a JSON object with id, URL, machine name and IP, description,
 * and HTTP and HTTPS ports. The short constructor fills in a new id and the ports 80 and 443.
 * fromJSONString rebuilds an adaptor from stored text, and the getters and setters read and write
 * the same keys.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.UUID;

public class WebAdaptor extends JSONObject
{
  public WebAdaptor(String webAdaptorURL, String machineName, String machineIP)
  {
    // Ids are random UUIDs with the hyphens removed, which gives 32 hex characters; the
    // description starts as null.
    this(UUID.randomUUID().toString().replace("-", ""), machineName, machineIP, null, webAdaptorURL, 80, 443);
  }

  /**
   * The URL parameter is stored under webAdaptorURL, the key that getURL reads.
   */
  public WebAdaptor(String id, String machineName, String machineIP, String description, String URL, int httpPort, int httpsPort)
  {
    put("id", id);
    put("webAdaptorURL", URL);
    put("machineName", machineName);
    put("machineIP", machineIP);
    put("description", description);
    put("httpPort", httpPort);
    put("httpsPort", httpsPort);
  }

  private WebAdaptor(String json)
  {
    super(json);
  }

  public static WebAdaptor fromJSONString(String json)
  {
    return new WebAdaptor(json);
  }

  public String getId()
  {
    return getString("id");
  }

  public String getURL()
  {
    return getString("webAdaptorURL");
  }

  public int getHttpPort()
  {
    return getInt("httpPort");
  }

  public void setHttpPort(int httpPort)
  {
    put("httpPort", httpPort);
  }

  public int getHttpsPort()
  {
    return getInt("httpsPort");
  }

  public void setHttpsPort(int httpsPort)
  {
    put("httpsPort", httpsPort);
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
