// Stand-in for the sharing gateway's content service. It holds no listings' purchases: a purchase and an entitlement
// signature check always refuse.
package com.esri.gw.content;

import com.esri.gw.data.GWItem;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;

public class GWContent
{
  private String proxyServerBaseUrl;
  private String proxyServerBaseUrlHttps;

  public String getProxyServerBaseUrl()
  {
    return proxyServerBaseUrl;
  }

  public void setProxyServerBaseUrl(String proxyServerBaseUrl)
  {
    this.proxyServerBaseUrl = proxyServerBaseUrl;
  }

  public String getProxyServerBaseUrlHttps()
  {
    return proxyServerBaseUrlHttps;
  }

  public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps)
  {
    this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
  }

  public GWListingResource getListingByItemId(String itemId)
  {
    return new GWListingResource(new GWItem(itemId));
  }

  public GWRegisteredApp getRegisteredApp(String itemId)
  {
    return new GWRegisteredApp(itemId);
  }

  public void provisionPurchase(GWListingResource listing, GWUser user, GWItemProvision provision)
  {
    throw new SecurityException("The purchase of the item " + listing.getItem().getId() + " is refused.");
  }

  public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String scope)
  {
    throw new SecurityException("The entitlements signature for the app " + app.getItemId() + " is refused.");
  }

  public boolean validateOrgEntitlementCounts(String itemId, String purchaserAccountId, String scope)
  {
    return false;
  }

  public GWItemProvision getItemProvision(String itemId, String accountId)
  {
    return null;
  }

  public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements, GWItemProvision provision)
  {
    throw new SecurityException("The entitlements for the item " + listing.getItem().getId() + " are refused.");
  }
}
