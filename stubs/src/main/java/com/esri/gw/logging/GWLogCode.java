// Stand-in for the sharing gateway's log codes.
package com.esri.gw.logging;

import java.text.MessageFormat;

public enum GWLogCode
{
  UNABLE_TO_CLEAR_CACHE("Unable to clear the cache. {0}"),
  FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME("Failed to configure the portal URLs from the local host name. {0}"),
  FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY("Failed to configure the portal URLs from the WebContextURL property. {0}"),
  FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR("Failed to configure the portal URLs from the registered web adaptor. {0}"),
  ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED("The entitlements scheduler cannot be configured. {0}"),
  FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE("Failed to register the account of {0} ({1}): the licensed number of registered members is reached."),
  FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE("Failed to sign in the member {0}: the licensed number of registered members is exceeded."),
  PORTAL_HAS_VALID_LICENSE("The portal has a valid license."),
  PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED("The portal is not licensed or its license has expired."),
  ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED("The entitlements effective {0} were applied."),
  FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS("Failed to apply the scheduled entitlements. {0}");

  private final String text;

  GWLogCode(String text)
  {
    this.text = text;
  }

  public String params(Object... args)
  {
    return MessageFormat.format(text, args);
  }

  @Override
  public String toString()
  {
    return text;
  }
}
