/*
 * Server roles; Server stores each one as its constant name.
 */
package com.esri.arcgis.portal.admin.core.federation;

public enum ServerRole
{
  STANDALONE, FEDERATED_SERVER, FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING, HOSTING_SERVER
}
