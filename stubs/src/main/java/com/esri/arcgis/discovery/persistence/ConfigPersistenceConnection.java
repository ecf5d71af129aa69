// Stand-in for the persistence connection settings of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.persistence;

public class ConfigPersistenceConnection
{
  private final String type;
  private String connectionString;
  private String userName;
  private String password;
  private String databaseDriver;

  public ConfigPersistenceConnection(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  public String getConnectionString()
  {
    return connectionString;
  }

  public void setConnectionString(String connectionString)
  {
    this.connectionString = connectionString;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setDatabaseDriver(String databaseDriver)
  {
    this.databaseDriver = databaseDriver;
  }
}
