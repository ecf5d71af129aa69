/*
 * Named message patterns; params binds arguments on a new instance, leaving the shared constant
 * untouched, and message formats the pattern with MessageFormat.
 */
package com.esri.arcgis.portal.admin;

import java.text.MessageFormat;

public final class AdminLogCode
{
  /**
   * Doubled single quotes make MessageFormat print literal quotes around argument 0.
   */
  public static final AdminLogCode FAILED_TO_INITIALIZE_PERSISTENCE = new AdminLogCode("Failed to initialize the config store at ''{0}''. {1}", null);
  public static final AdminLogCode ERROR_STORE_NOT_CONNECTED = new AdminLogCode("The config store is not connected.", null);

  private final String text;
  private final Object[] args;

  private AdminLogCode(String text, Object[] args)
  {
    this.text = text;
    this.args = args;
  }

  public AdminLogCode params(Object[] args)
  {
    return new AdminLogCode(text, args);
  }

  public String message()
  {
    return MessageFormat.format(text, args);
  }
}
