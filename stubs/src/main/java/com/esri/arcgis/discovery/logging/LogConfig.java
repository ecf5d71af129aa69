// Stand-in for the log settings of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.logging.Level;

public class LogConfig
{
  private String logDir;
  private Level logLevel = Level.WARNING;
  private int maxLogFileAge = 90;

  public String getLogDir()
  {
    return logDir;
  }

  public void setLogDir(String logDir)
  {
    this.logDir = logDir;
  }

  public Level getLogLevel()
  {
    return logLevel;
  }

  public void setLogLevel(Level logLevel)
  {
    this.logLevel = logLevel;
  }

  public int getMaxLogFileAge()
  {
    return maxLogFileAge;
  }

  public void setMaxLogFileAge(int maxLogFileAge)
  {
    this.maxLogFileAge = maxLogFileAge;
  }

  public JSONObject toJSON()
  {
    JSONObject obj = new JSONObject();
    obj.putOpt("logDir", logDir);
    obj.put("logLevel", logLevel.getName());
    obj.put("maxLogFileAge", maxLogFileAge);
    return obj;
  }

  public static LogConfig fromJSONString(String json)
  {
    JSONObject obj = new JSONObject(json);
    LogConfig config = new LogConfig();
    config.setLogDir(obj.optString("logDir", null));
    config.setLogLevel(Level.parse(obj.optString("logLevel", "WARNING")));
    config.setMaxLogFileAge(obj.optInt("maxLogFileAge", 90));
    return config;
  }
}
