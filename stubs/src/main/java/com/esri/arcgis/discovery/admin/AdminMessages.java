// Stand-in for the admin messages of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.admin;

import java.text.MessageFormat;

public enum AdminMessages
{
  SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Unable to generate a token for the server. The user name or password is not valid."),
  FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token for the server ''{0}'' with the user ''{1}''. {2}"),
  FAILED_TO_GET_URL("Failed to get the URL ''{0}''."),
  FAILED_TO_POST_URL("Failed to post to the URL ''{0}''.");

  private final String text;

  AdminMessages(String text)
  {
    this.text = text;
  }

  public String message()
  {
    return text;
  }

  public String getMessage(Object... args)
  {
    return MessageFormat.format(text, args);
  }
}
