/*
 * Fixed referer value that ServerFederationManager puts into every AccessInfo it builds.
 */
package com.esri.arcgis.portal.admin.core.client;

public class DefaultReferer
{
  public static final String value = "portaladmin";
}
