/*
 * Kinds of server directory; ServerDirectory stores the constant's name as directoryType.
 */
package com.esri.arcgis.portal.admin.core.system;

public enum ServerDirectoryType
{
  CONTENT, INDEX, DB, TEMP
}
