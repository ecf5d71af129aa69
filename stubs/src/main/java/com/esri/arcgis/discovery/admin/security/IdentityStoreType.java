// Stand-in for the identity store types of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.admin.security;

public enum IdentityStoreType
{
  BUILTIN, LDAP
}
