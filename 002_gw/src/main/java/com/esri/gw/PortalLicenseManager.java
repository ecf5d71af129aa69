/*
 * Decides whether the portal may run and whether users may register or sign in, and applies stored
 * entitlements on a daily schedule. License state comes from checkLicense, which loads a license
 * through the License library and caches a validity flag with an expiry time; isLicenseValid
 * consults that cache before checking again. User limits come from the system manager's license
 * info, and account admins are exempt from them. init schedules ScheduledEntitlementsTask, which
 * walks the stored entitlement list, provisions and verifies each due entry through the content
 * layer, and writes the list back without the applied entries. The database and content setters
 * must be called before entitlement checks or a task run.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import java.util.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.license.License;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements GWLicenseManager with state held per instance, so callers need the same instance for
 * the cached license flag and keys to be reused.
 */
public class PortalLicenseManager implements GWLicenseManager {
    // encoded text, decoded once when the class is loaded
    private static final String[] STRINGS = decode(new String[] {
            "4{g9q6m", "", ",a'3\177,{", "\032O\032\007_\011\\\010\033", "ti;4w2{f'\177)|(;", "td 4u5{,x|2k,9c>&,4`", "\023G\004\022", "+m;'u/}(;", "", "",
            "k9{d$n>~o)\032J\012\023U\035", "", ".{,%~:e,", "", "", "", "7a*2~(m\026'b2~(#uuc,.", "6i;<u/x%6s>W9\"r7a*y{>q", "", ">{;>",
            ">{;>O+}+;y8&\"2i", "6i;<u/x%6s>", "", "", "", "", ""
    }, new int[] {91, 8, 73, 87, 16});

    // encoded text used by the scheduled entitlements task
    private static final String[] TASK_STRINGS = decode(new String[] {
            "", "/\012b?", "", "*\031u9M8\033d1@.\030}*K;", "", "{Z$m\020~]!f\035\012)U\032a\015", ".\015p;G?\002`;`*\037s", "{Z$m\020~]!f\035\012)U\032a\015", "", "",
            "", "", "", "", "*\007d;E/\022", "{Z$m\020~]!f\035\012)U\032a\015", "", "", "", "8\002q0E?\036d;",
            "", "", "{Z$m\020~]!f\035\012)U\032a\015", "*\033f\027@", ".\015p;G?\002`;`*\037s"
    }, new int[] {75, 107, 22, 94, 36});

    /**
     * Public static and updated without synchronization; it is only incremented while
     * GWIdentityStoreProviderImpl.E is true.
     */
    public static int instanceCount;

    /**
     * Written by checkLicense and returned by isLicenseValid while the expiry below is still in
     * the future.
     */
    private volatile boolean licenseValid = false;
    /**
     * Holds -1 while no valid license is cached, which makes every isLicenseValid call run
     * checkLicense again.
     */
    private long licenseExpiryMillis = -1;
    private JSONObject licenseManagerInfoJson = null;
    /**
     * Filled on the first successful read in getPrivateKeyForSigningLicenses and returned
     * unchanged after that.
     */
    private byte[] privateKeyBytes = null;
    /**
     * Overwritten on every successful call of getPublicKeyForEntitlementsSignatureVerification, so
     * it holds the key from the most recent provider that was asked for.
     */
    private byte[] publicKeyBytes = null;

    private AsyncExecutor executor = new AsyncExecutor(1);
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the period between task runs.
     */
    private static final long ONE_DAY_MILLIS = 1000L * 60 * 60 * 24;
    /**
     * 600,000 ms, the margin the task allows before an entitlement's effective date.
     */
    private static final long TEN_MINUTES_MILLIS = 1000L * 60 * 10;

    // member for internals
    protected GWDatabase database;
    protected GWContent content;

    // member for config
    protected boolean entitlementsSchedulerEnabled = true;

    public PortalLicenseManager() {
        if (GWIdentityStoreProviderImpl.E)
            instanceCount++;
    }

    /**
     * Each character is XORed with key[j % key.length], so the key repeats along the string. For a
     * seven-character entry and the key {91, 8, 73, 87, 16}, characters 5 and 6 wrap back to 91
     * and 8. Empty entries stay empty, and each result is interned.
     */
    private static String[] decode(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public void init()
    {
        try {
            // When the scheduler is disabled, init does nothing, and entitlements are then applied
            // only if something else runs the task.
            if (entitlementsSchedulerEnabled) {
                PortalLogger.debug(STRINGS[24]);
                // today at 23:55, keeping the current seconds fraction
                Calendar next = new GregorianCalendar();
                // If init runs after 23:55, the target time has already passed today and delta
                // comes out negative.
                next.set(
                        next.get(Calendar.YEAR),
                        next.get(Calendar.MONTH),
                        next.get(Calendar.DAY_OF_MONTH),
                        23,
                        55,
                        0);
                long start = next.getTimeInMillis();
                long now = System.currentTimeMillis();
                long delta = start - now;

                // The first run comes after delta and each later run one day after that.
                executor.scheduleAtFixedRate(new ScheduledEntitlementsTask(), delta, ONE_DAY_MILLIS, TimeUnit.MILLISECONDS);
                // The first value is whole minutes until the first run. At 22:55:00 the delta is
                // about 3,600,000 ms, which logs as 60. The second value is always 24.
                PortalLogger.debug(STRINGS[25] + (delta / 1000 / 60) + STRINGS[23]
                + (ONE_DAY_MILLIS / 1000 / 60 / 60) + STRINGS[22]);
            }
        } catch (Exception ex) {
            // Any failure while scheduling is logged and swallowed, so the portal keeps starting
            // without the scheduled task.
            PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED.params(ex.getLocalizedMessage()));
        }
    }

    public boolean isLicenseValid() {
        // A parsed expiry of Long.MAX_VALUE keeps this branch taken for good. An invalid result
        // stores -1, so it never caches a negative answer.
        if (licenseExpiryMillis > 0 && System.currentTimeMillis() < licenseExpiryMillis)
            return licenseValid;
        else
            return checkLicense();
    }

    public boolean canCreateNewAccount(GWUser user) {
        if (user != null &&
                user.getRole() != null &&
                user.getRole().equals(GWUserRole.account_admin)) {
            // account admins are not limited by the registered user count
            return true;
        }
        LicenseInfo licenseInfo = SiteManager.getInstance().getSystemManager().getLicenseInfo();
        // Strictly less than: with a maximum of 10 and 10 users already registered, creating an
        // account is refused.
        if (licenseInfo.getCurrentRegisteredUsers() < licenseInfo.getMaxRegisteredUsers())
            return true;
        // The user's name and email, or empty strings when user is null, go into the log entry.
        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params(
                user != null ? user.getFullName() : "", user != null ? user.getEmail() : ""));
        return false;
    }

    public boolean canAccountLogin(GWUser user) {
        if (user != null &&
                user.getRole() != null &&
                user.getRole().equals(GWUserRole.account_admin)) {
            // account admins may sign in regardless of the registered user count
            return true;
        }
        LicenseInfo licenseInfo = SiteManager.getInstance().getSystemManager().getLicenseInfo();
        // Less than or equal: with a maximum of 10 and 10 registered, sign-in is still allowed. It
        // is refused only once the count exceeds the maximum, say 11.
        if (licenseInfo.getCurrentRegisteredUsers() <= licenseInfo.getMaxRegisteredUsers())
            return true;
        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE.params(
                user != null ? user.getUsername() : ""));
        return false;
    }

    private boolean checkLicense()
    {
        try {
            License ebsolicense = null;
            // The license source depends on whether this system property contains a given
            // substring. A missing property throws here, and the outer catch wraps that in a
            // RuntimeException.
            String sysProp = System.getProperty(STRINGS[0]).toLowerCase();
            if (sysProp.contains(STRINGS[2])) {
                try {
                    // In this branch the license is opened with an empty path, not with a file.
                    ebsolicense = new License("", License.EsriApplication.esriArcGISPortal, 104);
                } catch (Exception e) {
                    throw e;
                }
            }
            else {
                // The base directory comes from one environment variable. When that is unset or
                // empty, another variable plus a fixed suffix is used, and the license file name
                // is appended to the result.
                String homeDir = System.getenv(STRINGS[3]);
                if (homeDir == null || homeDir.equals("")) {
                    homeDir = System.getenv(STRINGS[6]) + STRINGS[4];
                }
                String licensePath = homeDir + STRINGS[5];
                try {
                    ebsolicense = new License(licensePath, License.EsriApplication.esriArcGISPortal, 104);
                } catch (Exception e) {
                    throw e;
                }
            }
            // Only licenseStatusSuccess for the standard portal feature counts as valid; every
            // other status leaves the flag false.
            License.esriLicenseStatus status = ebsolicense.canIRun(License.EsriFeatureCode.esriPortalStandard);
            try {
                PortalLogger.debug(STRINGS[1] + status);
                if(status==License.esriLicenseStatus.licenseStatusSuccess)
                    licenseValid = true;
                else
                    licenseValid = false;
            } catch (Exception e) {
                throw e;
            }

            try {
                if (licenseValid) {
                    String expiryDate = ebsolicense.getExpirationDate(License.EsriFeatureCode.esriPortalStandard);
                    try {
                        // A particular keyword, compared without regard to case, means no expiry.
                        // Any other value must parse as a long of epoch milliseconds, or the
                        // method throws.
                        if (expiryDate.equalsIgnoreCase(STRINGS[7])) {
                            licenseExpiryMillis = Long.MAX_VALUE;
                        }
                        else {
                            licenseExpiryMillis = Long.parseLong(expiryDate);
                        }
                        PortalLogger.log(Level.INFO, GWLogCode.PORTAL_HAS_VALID_LICENSE);
                    } catch (Exception e) {
                        throw e;
                    }
                }
                else {
                    // Resetting to -1 keeps isLicenseValid from reusing an old expiry after the
                    // license stops being valid.
                    licenseExpiryMillis = -1;
                    PortalLogger.log(Level.SEVERE, GWLogCode.PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED);
                }
            } catch (Exception e) {
                throw e;
            }
            return licenseValid;
        } catch(Exception ex) {
            PortalLogger.debug(ex);
            // Every failure, including a missing property or an expiry that will not parse,
            // reaches callers as a RuntimeException, and isLicenseValid passes it on.
            throw new RuntimeException(ex);
        }
    }

    public JSONObject getLicenseManagerInfo() {
        try {
            // Cached once non-null, so later changes in the system manager are not seen after the
            // first success.
            if (licenseManagerInfoJson != null)
                return licenseManagerInfoJson;
            // Before the site is initialized this returns null without caching, and the lookup
            // runs again on the next call.
            if (SiteManager.getInstance().isSiteInitialized()) {
                LicenseManagerInfo lmi = SiteManager.getInstance().getSystemManager().getLicenseManagerInfo();
                if (lmi != null) {
                    // Rebuilt from the toJSON string so the stored object is of this class's
                    // JSONObject type.
                    licenseManagerInfoJson = new JSONObject(lmi.toJSON().toString());
                }
            }
            return licenseManagerInfoJson;
        }
        catch (Exception ex) {
            PortalLogger.debug(STRINGS[26] + ex.getLocalizedMessage());
        }
        return null;
    }

    private String resolveLicenseResource(String licenseProvider) throws Exception {
        // Exactly two provider values map to key resource names. Any other value throws, and a
        // null provider throws from equals; the caller turns either case into a null result.
        if (licenseProvider.equals(STRINGS[19])) {
            return STRINGS[20];
        }
        if (licenseProvider.equals(STRINGS[21])) {
            return STRINGS[17];
        }
        throw new Exception(STRINGS[18]);
    }

    public byte[] getPublicKeyForEntitlementsSignatureVerification(String licenseProvider) {
        try {
            String keyFileName = resolveLicenseResource(licenseProvider);
            // The resource is resolved relative to this class through FileUtil.
            InputStream is = FileUtil.getFileResourceAsStream(this.getClass(), keyFileName);
            if (is == null)
                throw new FileNotFoundException(STRINGS[9]);
            if (is != null) {
                // The stream is read fully on every call, with no check of the cached field first.
                publicKeyBytes = StreamUtil.readBytesFromStream(is);
            }
        }
        catch (Exception ex) {
            PortalLogger.debug(STRINGS[8] + ex.getLocalizedMessage());
            return null;
        }
        return publicKeyBytes;
    }

    public byte[] getPrivateKeyForSigningLicenses() {
        try {
            // Once a read has succeeded the resource is not opened again; after a failure, the
            // next call tries again.
            if (privateKeyBytes != null)
                return privateKeyBytes;
            InputStream is = FileUtil.getFileResourceAsStream(this.getClass(), STRINGS[16]);
            if (is == null)
                throw new FileNotFoundException(STRINGS[15]);
            if (is != null) {
                privateKeyBytes = StreamUtil.readBytesFromStream(is);
            }
        }
        catch (Exception ex) {
            PortalLogger.debug(STRINGS[14] + ex.getLocalizedMessage());
            return null;
        }
        return privateKeyBytes;
    }

    public boolean isOrgEntitlementsValid(GWRegisteredApp app, String purchaserAccountId) {
        try {
            // Reads the stored entitlement string and signature for this item and purchaser from
            // the database.
            GWItemOrgEntitlementSignature sig = database.getItemOrgEntitlementsSignature(app.getItemId(), purchaserAccountId);
            String scope = sig.getEntitlementString();
            String signature = sig.getSignature();
            // Signature verification runs before the count check, and an exception from either
            // step makes the method return false.
            content.provisionOrgEntitlementsVerifySignature(app, signature, scope);
            // Only when the signature step completes does the result come from the content layer's
            // count validation against the same scope.
            return content.validateOrgEntitlementCounts(app.getItemId(), purchaserAccountId, scope);
        }
        catch (Exception ex) {
            PortalLogger.debug(STRINGS[13] + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Runs on the executor scheduled in init and uses the outer instance's content and database.
     */
    private class ScheduledEntitlementsTask extends TimerTask {
        @Override
        public void run() {
            try {
                PortalLogger.debug(TASK_STRINGS[12]);
                // Before site initialization the run ends without touching the entitlement list;
                // the next daily run tries again.
                if (!SiteManager.getInstance().isSiteInitialized()) {
                    PortalLogger.debug(TASK_STRINGS[18]);
                    return;
                }

                SystemManager systemManager = SiteManager.getInstance().getSystemManager();
                // The stored entitlements are read and later written back with null as the first
                // argument in both calls.
                EntitlementsInfo entitlementsInfo = systemManager.getEntitlements(null);
                if (entitlementsInfo == null) {
                    PortalLogger.debug(TASK_STRINGS[11]);
                }
                List list = entitlementsInfo.getEntitlements();
                if (list == null) {
                    PortalLogger.debug(TASK_STRINGS[21]);
                }
                List<Integer> idxsToRemove = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    com.esri.arcgis.discovery.json.JSONObject entitlementJson = (com.esri.arcgis.discovery.json.JSONObject) list.get(i);
                    com.esri.arcgis.discovery.json.JSONObject data = entitlementJson.getJSONObject(TASK_STRINGS[1]);
                    // Entries whose data lacks the required key are kept in the list and never
                    // applied.
                    if (!data.has(TASK_STRINGS[24])) {
                        continue;
                    }
                    // Example: at 12:00, an entry effective at 12:15 is skipped because 12:10 is
                    // before it, while one effective at 12:05 is applied now.
                    long effectiveDateMillis = data.getLong(TASK_STRINGS[6]);
                    // entitlements taking effect more than ten minutes from now wait for a later run
                    if (System.currentTimeMillis() + TEN_MINUTES_MILLIS < effectiveDateMillis) {
                        continue;
                    }

                    PortalLogger.debug(TASK_STRINGS[0] + data);
                    String signature = entitlementJson.getString(TASK_STRINGS[19]);

                    // Looks up the registered app by a fixed query. No result ends the whole run
                    // through the outer catch.
                    AppsInfo appsInfo = SiteManager.getInstance().getSiteSecurityManager().getOAuthAppsManager().queryAppsInfo(TASK_STRINGS[3], null);
                    if (appsInfo == null)
                        throw new Exception(TASK_STRINGS[4]);
                    String appId = appsInfo.getString(TASK_STRINGS[23]);

                    GWItemProvision itemProvision = new GWItemProvision();
                    // The account and purchaser ids here are fixed values; only the provisioned
                    // item id comes from the lookup.
                    itemProvision.setAccountId(TASK_STRINGS[5]);
                    itemProvision.setPurchaserAccountId(TASK_STRINGS[7]);
                    itemProvision.setProvisionedItemId(appId);
                    GWListingResource listingResource = content.getListingByItemId(appId);
                    GWUser applier = findAccountAdmin();
                    PortalLogger.debug(TASK_STRINGS[8] + appId);
                    try {
                        // Purchase provisioning comes before signature verification so that the
                        // registered app exists to be looked up afterwards.
                        content.provisionPurchase(listingResource, applier, itemProvision);
                    }
                    catch (Exception ex) {
                        // a failure whose message matches the expected text is tolerated
                        if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().toLowerCase().contains(TASK_STRINGS[14])) {
                            PortalLogger.debug(TASK_STRINGS[10] + appId + TASK_STRINGS[17]);
                        }
                        else {
                            throw ex;
                        }
                    }

                    GWRegisteredApp registeredApp = content.getRegisteredApp(appId);
                    PortalLogger.debug(TASK_STRINGS[9] + registeredApp.getItemId());

                    // Verifies the entry's signature against its data serialized as a string,
                    // before any org entitlements are provisioned.
                    content.provisionOrgEntitlementsVerifySignature(registeredApp, signature, data.toString());
                    PortalLogger.debug(TASK_STRINGS[2]);

                    itemProvision = content.getItemProvision(listingResource.getItem().getId(), TASK_STRINGS[15]);
                    GWItemOrgEntitlements orgEntitlements = GWItemOrgEntitlements.fromJson(new JSONObject(data.toString()));
                    // Applies the entitlements against the item's existing provision; a null
                    // result ends the run.
                    GWItemProvision newItemProvision = content.provisionOrgEntitlements(listingResource, orgEntitlements, itemProvision);
                    if (newItemProvision == null) {
                        throw new Exception(TASK_STRINGS[16]);
                    }

                    // Reads the provision back as a check that it exists after the update.
                    itemProvision = content.getItemProvision(listingResource.getItem().getId(), TASK_STRINGS[22]);
                    if (itemProvision == null) {
                        throw new Exception(TASK_STRINGS[20]);
                    }

                    PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED.params(
                            new Date(effectiveDateMillis).toString()));

                    // Only entries that pass every step are marked for removal; the others stay
                    // for later runs.
                    idxsToRemove.add(i);
                }
                // remove from the highest index down so earlier removals don't shift later ones
                for (int j = idxsToRemove.size() - 1; j >= 0; j--) {
                    // intValue makes the call remove by index; an Integer argument would select
                    // remove(Object) instead.
                    list.remove(idxsToRemove.get(j).intValue());
                }
                // The list is written back only when at least one entry was applied.
                if (idxsToRemove.size() > 0) {
                    PortalLogger.debug(TASK_STRINGS[13] + list);
                    systemManager.putEntitlements(null, list);
                }
            }
            catch (Throwable ex) {
                // A Throwable from any entry ends the run before the write-back, so the stored
                // list stays as it was read.
                PortalLogger.debug(ex);
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS.params(ex.getLocalizedMessage()));
            }
        }
    }

    private GWUser findAccountAdmin() {
        // Asks for one account_admin user, from offset 0 with a page size of 1, and uses the first
        // user returned as the one applying purchases.
        List<GWUser> adminUsers = database.getAccountUsers(STRINGS[10], 0, 1, STRINGS[12], false, null, null, null, null, GWUserRole.account_admin, null);
        // With no admin found, the task run fails through its outer catch.
        if (adminUsers.size() == 0)
            throw new RuntimeException(STRINGS[11]);
        GWUser applier = adminUsers.get(0);
        return applier;
    }

    // dependencies

    public GWDatabase getDatabase() {
        return database;
    }

    public void setDatabase(GWDatabase database) {
        // Must be set before isOrgEntitlementsValid or a task run, because both read from it.
        this.database = database;
    }

    public GWContent getContent() {
        return content;
    }

    public void setContent(GWContent content) {
        // Must be set before entitlement checks or a task run, because provisioning and
        // verification go through it.
        this.content = content;
    }

    public boolean isEntitlementsSchedulerEnabled() {
        return entitlementsSchedulerEnabled;
    }

    public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled) {
        // Only takes effect if set before init, which reads it once when scheduling.
        this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
    }
}
