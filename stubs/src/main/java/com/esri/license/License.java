// Stand-in for Esri's licence library. It always refuses: no feature is licensed, no expiry date and no user is
// granted, whatever licence file it is given.
package com.esri.license;

public class License
{
  public enum EsriApplication
  {
    esriArcGISPortal
  }

  public enum EsriFeatureCode
  {
    esriPortalStandard
  }

  public enum esriLicenseStatus
  {
    licenseStatusSuccess, licenseStatusNotLicensed
  }

  public License(String licenseFile, EsriApplication application, int version)
  {
  }

  public esriLicenseStatus canIRun(EsriFeatureCode feature)
  {
    return esriLicenseStatus.licenseStatusNotLicensed;
  }

  public String getExpirationDate(EsriFeatureCode feature)
  {
    return null;
  }

  public int getMaxRegisteredUsers(EsriFeatureCode feature)
  {
    return 0;
  }
}
