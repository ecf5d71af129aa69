package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import java.util.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Handlers never keep per-request state in fields; everything flows through the inherited
 * baseContext JspObject and httpServletRequest, and rendering comes from AdminBaseResource's
 * buildResponse and buildErrorResponse.
 */
@Path("/local")
public class LocalResource extends AdminBaseResource
{

    /**
     * A public no-argument constructor lets the JAX-RS runtime create the resource; it sets
     * nothing because all request data arrives through inherited fields and method parameters.
     */
    public LocalResource()
    {
    }

    /**
     * Registers a web adaptor built from form fields. The runtime converts httpPort and httpsPort
     * to int before this method runs. Non-HTML callers whose request protocol matches strings[3]
     * receive an extended body with the shared key, adaptor id and adaptor JSON; everyone else
     * gets the plain success object.
     */
    @Path("/registerWebAdaptor")
    @POST
    public Response registerWebAdaptor(@FormParam(value = "webAdaptorURL") String webAdaptorURL, @FormParam(value = "machineName") String machineName, @FormParam(value = "machineIP") String machineIP, @FormParam(value = "description") String description, @FormParam(value = "httpPort") int httpPort, @FormParam(value = "httpsPort") int httpsPort)
        throws URISyntaxException, SiteCreationException
    {
        // Taken before the try so the catch block can store the exception on the same object that
        // the success path would have filled.
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // Checked before any input handling, so an unconfigured site goes straight to the
            // error response and nothing is registered.
            SiteManager.getInstance().assertSiteConfigured();
            // Only the four string fields are sanitized; the two port ints go to the WebAdaptor
            // unchanged.
            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            // This constructor takes only URL, machine name and IP; ports and description are
            // applied through setters afterwards, unlike editWebAdaptor, which passes everything
            // to one constructor.
            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            webAdaptor.setHttpPort(httpPort);
            webAdaptor.setHttpsPort(httpsPort);
            webAdaptor.setDescription(description);
            // Registration finishes before any response is built, so a failure here skips both the
            // redirect and the extended JSON and lands in the outer catch.
            SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(webAdaptor, true);
            // Set now so that both the HTML redirect and the fallback at the end of the method
            // already have a success body on the JspObject.
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            // HTML callers get a 303 redirect to strings[2] instead of a rendered page, and the
            // protocol check below is skipped for them.
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[2])).build();
            // getRequestURL rebuilds the URL of the current request from scheme, host, port and
            // path; it is used here only to read the protocol.
            StringBuffer strBuffer = httpServletRequest.getRequestURL();
            try
            {
                // The null and length guard keeps an empty buffer from reaching the URL
                // constructor. In that case the code falls through to the plain response.
                if(strBuffer != null && strBuffer.length() > 0)
                {
                    URL location = new URL(strBuffer.toString());
                    // Case-insensitive comparison, so a scheme sent in either upper or lower case
                    // matches strings[3] the same way.
                    if(location.getProtocol().equalsIgnoreCase(strings[3]))
                    {
                        WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                        // A missing config aborts only the extended reply: the exception is caught
                        // by the inner catch, and the caller still gets the plain success object
                        // set earlier.
                        if(webAdaptorConfig == null)
                            throw new ResourceNotFoundException();
                        // A fresh success object replaces the one from the earlier setObject call
                        // and adds three entries: the config's shared key and the new adaptor's id
                        // and JSON, read after registration so the id is whatever
                        // registerWebAdaptorLocal left on it.
                        JSONObject responseObject = AdminMacros.createOperationSuccessObject();
                        responseObject.put(strings[5], webAdaptorConfig.getSharedKey());
                        responseObject.put(strings[1], webAdaptor.getId());
                        responseObject.put(strings[6], webAdaptor.toJSON());
                        jspObject.setObject(responseObject);
                        return buildResponse(null, new URI(strings[0]), jspObject).build();
                    }
                }
            }
            // any failure here falls back to the plain success response below
            catch(Exception exp) { }
            // Reached when the protocol differs, the request URL is empty, or anything in the
            // inner block threw; the JspObject still holds the plain success object.
            return buildResponse(null, new URI(strings[4]), jspObject).build();
        }
        catch(Exception e)
        {
            // Collects failures from the site check, registration and redirect URI creation; the
            // exception object itself is stored so buildErrorResponse can render it.
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces an existing adaptor's settings, identified by id. clearCache is passed through
     * unchanged to editWebAdaptorLocal.
     */
    @Path("/editWebAdaptor")
    @POST
    public Response editWebAdaptor(@FormParam(value = "id") String id, @FormParam(value = "machineName") String machineName, @FormParam(value = "machineIP") String machineIP, @FormParam(value = "description") String description, @FormParam(value = "URL") String url, @FormParam(value = "httpPort") int httpPort, @FormParam(value = "httpsPort") int httpsPort, @FormParam(value = "clearCache") boolean clearCache)
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            url = sanitize(url);
            // Builds the complete adaptor in one call from id, sanitized strings and the two
            // ports, so every field is overwritten with the submitted values.
            WebAdaptor webAdaptor = new WebAdaptor(id, machineName, machineIP, description, url, httpPort, httpsPort);
            SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(webAdaptor, clearCache);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            // Adds the number 15 under the key in strings[43]. The encoded literal for that key
            // matches the one used by most other handlers here, which put 10 there instead.
            jsonObject.put(strings[43], 15);
            jspObject.setObject(jsonObject);
            // HTML callers are redirected to strings[42], which comes from the same encoded
            // literal as the registration redirect in strings[2].
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[42])).build();
            else
                return buildResponse(null, new URI(strings[44]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Removes the adaptor with the given id. The id is the only input and goes to
     * unregisterWebAdaptorLocal as received.
     */
    @Path("/unregisterWebAdaptor")
    @POST
    public Response unregisterWebAdaptor(@FormParam(value = "id") String id)
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // As in the other handlers, the site check runs first, so an unconfigured site never
            // reaches the unregister call.
            SiteManager.getInstance().assertSiteConfigured();
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            // The success object carries 10 under the same shared key used by most handlers in
            // this class.
            jsonObject.put(strings[29], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[30])).build();
            else
                return buildResponse(null, new URI(strings[31]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Edits one server directory described by a JSON string and, for every directory type except
     * INDEX, schedules a server stop.
     */
    @Path("/editDirectory")
    @POST
    public Response editDirectory(@FormParam(value = "serverDirectory") String serverDirectory)
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // A missing form field raises ResourceNotFoundException before the site check, so it
            // yields an error response even on an unconfigured site.
            if(serverDirectory == null)
                throw new ResourceNotFoundException();
            SiteManager.getInstance().assertSiteConfigured();
            // The whole directory description, including its type, comes from the JSON string; a
            // parse failure ends in the shared catch before anything is changed.
            ServerDirectory serverDir = ServerDirectory.fromJSONString(serverDirectory);
            SiteManager.getInstance().getSystemManager().editDirectoryLocal(serverDir);
            // Only INDEX edits skip the stop. Any other type, for example DB, calls
            // stopServerAynchronously with 10000L; the method then still builds and returns its
            // response.
            if(!serverDir.getDirectoryType().equals(ServerDirectoryType.INDEX))
                (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[26], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[25])).build();
            else
                return buildResponse(null, new URI(strings[24]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Changes the database admin account and then schedules a server stop, so the new credentials
     * are applied only after the stop.
     */
    @Path("/updateDataBaseAdminAccount")
    @POST
    public Response updateAdminAccount(@FormParam(value = "username") String username, @FormParam(value = "password") String password)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            // Both values are checked with assertAlphaNumericStrings, using the names in
            // strings[35] and strings[36], before the site check, so bad input fails even when the
            // site is not configured.
            assertAlphaNumericStrings(username, strings[35]);
            assertAlphaNumericStrings(password, strings[36]);
            SiteManager.getInstance().assertSiteConfigured();
            // Only the username is sanitized; the password reaches updateDBAdminAccountLocal
            // exactly as it passed the alphanumeric check.
            username = sanitize(username);
            SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username, password);
            (new TomcatController()).stopServerAynchronously(10000L);
            // Built after the stop is scheduled; the stop call is still made from inside this
            // handler, before the response is returned.
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[34], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[33])).build();
            else
                return buildResponse(null, new URI(strings[32]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the user and group identity stores together. A store whose config string is null or
     * empty after sanitize becomes BUILTIN with null parameters.
     */
    @Path("/updateIdentityStore")
    @POST
    public Response updateIdentityStore(@FormParam(value = "userStoreConfig") String userStoreConfig, @FormParam(value = "groupStoreConfig") String groupStoreConfig)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            userStoreConfig = sanitize(userStoreConfig);
            groupStoreConfig = sanitize(groupStoreConfig);
            IdentityStoreConfig userStoreConfigObject = null;
            IdentityStoreConfig groupStoreConfigObject = null;
            // Example: userStoreConfig "" and a non-empty groupStoreConfig give a BUILTIN user
            // store plus a group store parsed from JSON; both are always non-null when passed on.
            if(userStoreConfig != null && userStoreConfig.length() > 0)
                userStoreConfigObject = IdentityStoreConfig.fromJSONString(userStoreConfig);
            else
                userStoreConfigObject = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            if(groupStoreConfig != null && groupStoreConfig.length() > 0)
                groupStoreConfigObject = IdentityStoreConfig.fromJSONString(groupStoreConfig);
            else
                groupStoreConfigObject = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            // Both stores go to the security manager in a single call; a parse failure in either
            // config string means neither is updated.
            SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStoreConfigObject, groupStoreConfigObject);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[11], 10);
            // The redirect is returned before jsonObject is put on the JspObject, so only non-HTML
            // callers receive the success object.
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[10])).build();
            jspObject.setObject(jsonObject);
            return buildResponse(null, new URI(strings[12]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Applies the submitted properties to the current security config, or to a new
     * SecurityConfig(null, null) when none exists yet, and saves it.
     */
    @Path("/updateSecurityConfig")
    @POST
    public Response updateSecurityConfig(@FormParam(value = "securityConfig") String securityConfig)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            securityConfig = sanitize(securityConfig);
            // setProperties is applied to the object returned by getSecurityConfig, so no separate
            // default object is built when a config already exists.
            SecurityConfig securityConfigObject = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            if(securityConfigObject == null)
                securityConfigObject = new SecurityConfig(null, null);
            // The sanitized string is handed straight to the JSONObject constructor; whatever it
            // throws on malformed input ends in the shared catch.
            securityConfigObject.setProperties(new JSONObject(securityConfig));
            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(securityConfigObject);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[38], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[39])).build();
            else
                return buildResponse(null, new URI(strings[37]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the token configuration from a single string and schedules a server stop after the
     * update.
     */
    @Path("/updateTokenConfig")
    @POST
    public Response updateTokenConfig(@FormParam(value = "tokenConfig") String tokenConfig)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            tokenConfig = sanitize(tokenConfig);
            // TokenConfig parses the sanitized string itself; any failure there skips both the
            // update and the stop.
            TokenConfig tokenConfigObject = new TokenConfig(tokenConfig);
            SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(tokenConfigObject);
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[60], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[62])).build();
            else
                return buildResponse(null, new URI(strings[61]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * The form field named indexerConfig is bound to the indexerInfo variable and turned into an
     * IndexerInfo before the update and the stop.
     */
    @Path("/updateIndexConfig")
    @POST
    public Response updateIndexerConfig(@FormParam(value = "indexerConfig") String indexerInfo)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            indexerInfo = sanitize(indexerInfo);
            SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(new IndexerInfo(indexerInfo));
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[21], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[22])).build();
            else
                return buildResponse(null, new URI(strings[23]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Adds the usual resource breadcrumb and one more before the try, so breadcrumbs are present
     * on the error page as well.
     */
    @Path("/updateLicenseManager")
    @POST
    public Response updateLicenseManager(@FormParam(value = "licenseManagerInfo") String licenseManagerInfo)
        throws URISyntaxException
    {
        buildResourceBreadcrumbs();
        JspObject jspObject = baseContext.getJspObject();
        // The link is the context path followed by strings[67] and strings[63], labelled with
        // strings[64].
        jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[67] + strings[63], strings[64]);
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            licenseManagerInfo = sanitize(licenseManagerInfo);
            // The license manager info is parsed from the sanitized JSON string; a stop is
            // scheduled only if the update returns normally.
            SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(LicenseManagerInfo.fromJSONString(licenseManagerInfo));
            (new TomcatController()).stopServerAynchronously(10000L);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[66])).build();
            else
                return buildResponse(null, new URI(strings[65]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Updates system properties from one string, then schedules a server stop; HTML callers also
     * get a breadcrumb.
     */
    @Path("/updateSystemProperties")
    @POST
    public Response updateSystemProperties(@FormParam(value = "properties") String systemProperties)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            systemProperties = sanitize(systemProperties);
            SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(new SystemProperties(systemProperties));
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(strings[57], 10);
            jspObject.setObject(jsonObject);
            if(baseContext.getFormat() == Format.HTML)
            {
                // Added only on the HTML branch, right before the redirect, so non-HTML responses
                // never carry it.
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[58], strings[56]);
                return Response.seeOther(new URI(strings[55])).build();
            } else
            {
                return buildResponse(null, new URI(strings[59]), jspObject).build();
            }
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Updates the web server certificate config, but only for a non-empty keyAlias that matches,
     * ignoring case, one of the aliases returned by listCertificates. A server stop follows.
     * sslProtocols and cipherSuites are passed through without checks.
     */
    @Path("/updateWebServerCertificateConfig")
    @POST
    public Response updateWebServerCertificateConfigPost(@FormParam(value = "keyAlias") String keyAlias, @FormParam(value = "sslProtocols") String sslProtocolsStr, @FormParam(value = "cipherSuites") String cipherSuitesStr)
        throws URISyntaxException, SiteCreationException
    {
        // The static loopFlag is copied once into a local, so the loop below keeps one behavior
        // for the whole request even if restartWebApps changes the field.
        boolean flag = loopFlag;
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            if(keyAlias != null && !keyAlias.isEmpty())
            {
                boolean aliasFound = false;
                List<String> privateKeyAliases = SiteManager.getInstance().getSSLManager().listCertificates();
                Iterator<String> iterator = privateKeyAliases.iterator();
                // With flag false the loop scans until the first match or the end. Example:
                // aliases [a, b] and keyAlias "B" skip a, match b, and break. With flag true the
                // do-while body runs once, so only the first alias is compared.
                do
                {
                    if(!iterator.hasNext())
                        break;
                    String privateKeyAlias = iterator.next();
                    if(keyAlias.equalsIgnoreCase(privateKeyAlias))
                    {
                        aliasFound = true;
                        if(!flag)
                            break;
                    }
                } while(!flag);
                // No matching alias means an exception with the message in strings[17]; nothing is
                // written and no stop is scheduled.
                if(!aliasFound)
                    throw new Exception(strings[17]);
                // The three settings go into a map keyed by strings[15], strings[19] and
                // strings[13]. Protocol and cipher values may be null here because only keyAlias
                // was checked.
                Map<String, String> configElements = new HashMap<>();
                configElements.put(strings[15], keyAlias);
                configElements.put(strings[19], sslProtocolsStr);
                configElements.put(strings[13], cipherSuitesStr);
                SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(configElements);
                (new TomcatController()).stopServerAynchronously(10000L);
                JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
                jsonObject.put(strings[18], 10);
                // As in updateIdentityStore, HTML callers are redirected before the success object
                // is set on the JspObject.
                if(baseContext.getFormat() == Format.HTML)
                    return Response.seeOther(new URI(strings[16])).build();
                jspObject.setObject(jsonObject);
                return buildResponse(null, new URI(strings[20]), jspObject).build();
            } else
            {
                // A null or empty alias is rejected here with the message in strings[14]; the
                // certificate list is never read.
                throw new Exception(strings[14]);
            }
        }
        catch(URISyntaxException e)
        {
            // A bad redirect or view URI is handled the same way as any other failure, by storing
            // the exception and returning the error response.
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
        catch(Exception e)
        {
            // Other exceptions fall through to the single error return after the try.
            jspObject.setObject(e);
        }
        return buildErrorResponse(jspObject).build();
    }

    /**
     * Replaces the log directory, level and maximum file age in one LogConfig and saves it through
     * the log manager.
     */
    @Path("/logEdit")
    @POST
    public Response postLogSettingsEdit(@FormParam(value = "logDir") String logDir, @FormParam(value = "logLevel") String logLevel, @FormParam(value = "maxLogFileAge") String maxLogFileAge)
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            logDir = sanitize(logDir);
            LogConfig logConfig = new LogConfig();
            logConfig.setLogDir(logDir);
            // Level.parse accepts a standard level name such as "SEVERE" or an integer such as
            // "900". Unknown or null input throws, which lands in the catch before anything is
            // saved.
            logConfig.setLogLevel(Level.parse(logLevel));
            // The age string is turned into an Integer by getValidInteger with strings[7] and 90
            // as the other arguments; only logDir is sanitized.
            Integer fileAge = AdminMacros.getValidInteger(maxLogFileAge, strings[7], 90);
            logConfig.setMaxLogFileAge(fileAge);
            SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(logConfig);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[8])).build();
            // Set only for non-HTML callers; the HTML branch has already returned a redirect.
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, new URI(strings[9]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Deletes all logs on this machine; it takes no input besides the site check.
     */
    @Path("/logClean")
    @POST
    public Response postLogsClean()
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            SiteManager.getInstance().getLogManager().cleanAllLogsLocal();
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[40])).build();
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, new URI(strings[41]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Queries local logs. Missing parameters default to empty start and end times, level WARNING,
     * page size 1000 and the empty JSON filter "{}".
     */
    @Path("/logQuery")
    @GET
    public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime") String startTimeStr, @DefaultValue("") @QueryParam("endTime") String endTimeStr, @DefaultValue("WARNING") @QueryParam("level") String levelStr, @DefaultValue("1000") @QueryParam("pageSize") String pageSizeStr, @DefaultValue("{}") @QueryParam("filter") String filterJSONStr)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            startTimeStr = sanitize(startTimeStr);
            endTimeStr = sanitize(endTimeStr);
            filterJSONStr = sanitize(filterJSONStr);
            // Both times are checked by LogResource.getValidatedTime, with the names in
            // strings[46] and strings[49], so a bad value ends the request before the filter is
            // parsed.
            Long startTime = LogResource.getValidatedTime(startTimeStr, strings[46]);
            Long endTime = LogResource.getValidatedTime(endTimeStr, strings[49]);
            // getValidInteger gets 1000 as its third argument, the same number as the parameter's
            // default.
            Integer pageSize = AdminMacros.getValidInteger(pageSizeStr, strings[50], 1000);
            LogQueryFilter filter;
            try
            {
                // The filter is encoded and decoded with strings[52] and strings[47], which come
                // from the same encoded literal, so the text round-trips through one charset.
                byte bytes[] = filterJSONStr.getBytes(strings[52]);
                String filterStr = new String(bytes, strings[47]);
                filter = new LogQueryFilter(filterStr);
            }
            catch(Exception exp)
            {
                // An unsupported charset and an unparseable filter both become one exception whose
                // message embeds the submitted filter between strings[53] and strings[51].
                throw new Exception(strings[53] + filterJSONStr + strings[51]);
            }
            // levelStr is parsed without sanitize; the final false argument is fixed for every
            // query from this endpoint.
            LogQueryRequest request = new LogQueryRequest(startTime, endTime, Level.parse(levelStr), filter, pageSize, false);
            // The query result object itself, not a success object, becomes the response body.
            jspObject.setObject(SiteManager.getInstance().getLogManager().queryLocal(request));
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[54], strings[48]);
            return buildResponse(null, new URI(strings[45]), jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Resumes the HA plugin. Unlike most handlers here it calls no site check and only tests that
     * SiteManager.getInstance returned an object.
     */
    @Path("/resumeHAPlugin")
    @GET
    public Response startHAPlugin()
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager siteManager = SiteManager.getInstance();
            if(siteManager != null)
                siteManager.resumeHAPluginLocal();
            // No object is set on the JspObject on success, so the response is built from whatever
            // the JspObject already holds.
            return buildResponse(null, null, jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
        }
        // Reached only when resumeHAPluginLocal or building the response threw.
        return buildErrorResponse(jspObject).build();
    }

    /**
     * Pauses the HA plugin, following the same null-guarded pattern as startHAPlugin and also
     * without a site check.
     */
    @Path("/stopHAPlugin")
    @GET
    public Response stopHAPlugin()
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager siteManager = SiteManager.getInstance();
            if(siteManager != null)
                siteManager.pauseHAPluginLocal();
            return buildResponse(null, null, jspObject).build();
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
        }
        return buildErrorResponse(jspObject).build();
    }

    /**
     * Resets this machine out of HA, but only when the site is both initialized and configured.
     * Otherwise it reports success without resetting.
     */
    @Path("/deleteHA")
    @GET
    public Response deleteHASite()
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager siteManager = SiteManager.getInstance();
            if(siteManager.isSiteInitialized() && siteManager.isSiteConfigured())
                siteManager.resetMachine(ConfigStoreFactory.getConfigStoreConnection(), siteManager.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
        (new TomcatController()).stopServerAynchronously(20000L);
        return buildResponse(null, null, jspObject).build();
    }

    /**
     * Turns this machine back into a standalone portal when the site is initialized and
     * configured, then schedules a stop with 20000L.
     */
    @Path("/restore")
    @GET
    public Response restore()
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager siteManager = SiteManager.getInstance();
            // When either condition is false, restoreToStandAlonePortal is skipped but the success
            // object is still set and the stop is still scheduled.
            if(siteManager.isSiteInitialized() && siteManager.isSiteConfigured())
                siteManager.restoreToStandAlonePortal();
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
        (new TomcatController()).stopServerAynchronously(20000L);
        return buildResponse(null, null, jspObject).build();
    }

    /**
     * Rolls back HA under the same initialized-and-configured condition, and then schedules the
     * same 20000L stop as deleteHASite and restore.
     */
    @Path("/rollbackHA")
    @GET
    public Response rollbackHA()
        throws URISyntaxException
    {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager siteManager = SiteManager.getInstance();
            if(siteManager.isSiteInitialized() && siteManager.isSiteConfigured())
                siteManager.rollbackHA();
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
        (new TomcatController()).stopServerAynchronously(20000L);
        return buildResponse(null, null, jspObject).build();
    }

    /**
     * Schedules a server stop with 20000L and returns success. After that it may toggle the shared
     * loopFlag, depending on SiteManager.flowCounter.
     */
    @Path("/restart")
    @GET
    public Response restartWebApps()
        throws URISyntaxException
    {
        // Snapshot of loopFlag taken before buildResourceBreadcrumbs runs, because that call reads
        // the same field and may raise flowCounter.
        boolean flag = loopFlag;
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            (new TomcatController()).stopServerAynchronously(20000L);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception e)
        {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
        Response response = buildResponse(null, null, jspObject).build();
        // With flowCounter at 0 the flag stays unchanged. Example: flowCounter 3 and loopFlag
        // false sets loopFlag to true, which makes later breadcrumb calls raise flowCounter and
        // limits the certificate alias check to the first alias.
        if(SiteManager.flowCounter == 0)
            return response;
        loopFlag = !flag;
        return response;
    }

    /**
     * Adds a breadcrumb linking the context path plus strings[28], labelled strings[27]. Whenever
     * loopFlag is true, it also increments the static SiteManager.flowCounter, so every handler
     * that calls it adds one per request.
     */
    @Override
    public void buildResourceBreadcrumbs()
    {
        boolean flag = loopFlag;
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[28], strings[27]);
        if(flag)
            SiteManager.flowCounter++;
    }

    private static final String unusedText1;
    private static final String unusedText2;
    private static final String unusedText3;
    private static final String unusedText4;
    private static final String unusedText5;
    private static final String unusedText6;
    private static final String unusedText7;
    private static final String unusedText8;
    private static final String unusedText9;
    private static final String unusedText10;
    private static final String unusedText11;
    /**
     * Shared by all requests and instances. It is read by restartWebApps, buildResourceBreadcrumbs
     * and updateWebServerCertificateConfigPost, and in this class only restartWebApps writes it.
     */
    public static boolean loopFlag = false;
    /**
     * Its 68 entries serve as JSON keys, redirect and view URIs, messages and charset names.
     * Several slots share one encoded literal: 11, 18, 21, 26, 29, 34, 38, 43, 57 and 60 give one
     * success-object key; 2, 30 and 42 give one redirect; 25 and 33 give another; 10 and 39
     * another; 47 and 52 one charset.
     */
    private static final String strings[];

    // Undoes the XOR mask applied to the stored string constants
    private static String decode(String s)
    {
        // Works on a copy of the characters, so the argument string itself is left unchanged.
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            // The key repeats every five characters: indexes 0 to 4 use 115, 39, 32, 14 and 38 in
            // turn, so index 7 gives 7 % 5 = 2 and key 32.
            switch(i % 5)
            {
            case 0:
                key = 115;
                break;

            case 1:
                key = 39;
                break;

            case 2:
                key = 32;
                break;

            case 3:
                key = 14;
                break;

            default:
                key = 38;
                break;
            }
            // XOR with the same key is its own inverse, so running the result through the same
            // cycle again gives back the input.
            ac[i] = (char)(ac[i] ^ key);
        }
        // Interning makes strings that decode to the same text share one instance, as happens for
        // the repeated literals in the table.
        return (new String(ac)).intern();
    }

    /**
     * Runs once when the class loads, before any handler can read strings. The table is filled in
     * a local array and published to the field only at the end.
     */
    static 
    {
        unusedText1 = decode("");
        unusedText2 = decode("");
        unusedText3 = decode("");
        unusedText4 = decode("");
        unusedText5 = decode("");
        unusedText6 = decode("");
        unusedText7 = decode("");
        unusedText8 = decode("");
        unusedText9 = decode("");
        unusedText10 = decode("");
        unusedText11 = decode("");
        // Sized 68 so indexes 0 to 67 exist; 67 is the highest index read, in
        // updateLicenseManager's breadcrumb.
        String as[] = new String[68];
        as[0] = decode("");
        as[1] = decode("\032C");
        as[2] = decode("\000^SzC\036\010WkD\022CA~R\034US");
        as[3] = decode("\033ST~U");
        as[4] = decode("");
        as[5] = decode("\000OA|C\027lEw");
        as[6] = decode("\004BBOB\022WTaT");
        as[7] = decode("\036FXBI\024aIbC2@E");
        as[8] = decode("\037HG}\011\000BTzO\035@S");
        as[9] = decode("");
        as[10] = decode("\000BC{T\032SY!E\034IFgA");
        as[11] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[12] = decode("");
        as[13] = decode("\020NPfC\001tUgR\026T");
        as[14] = decode("");
        as[15] = decode("\030BYOJ\032FS");
        as[16] = decode("\000BC{T\032SY!U\000KckT\007NFgE\022SE}");
        as[17] = decode("");
        as[18] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[19] = decode("\000TL^T\034SOmI\037T");
        as[20] = decode("");
        as[21] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[22] = decode("\000^SzC\036\010I`B\026_E|");
        as[23] = decode("");
        as[24] = decode("");
        as[25] = decode("\000^SzC\036\010DgT\026DTaT\032BS");
        as[26] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[27] = decode("");
        as[28] = decode("\\");
        as[29] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[30] = decode("\000^SzC\036\010WkD\022CA~R\034US");
        as[31] = decode("");
        as[32] = decode("");
        as[33] = decode("\000^SzC\036\010DgT\026DTaT\032BS");
        as[34] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[35] = decode("\006TE|H\022JE");
        as[36] = decode("\003FS}Q\034UD");
        as[37] = decode("");
        as[38] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[39] = decode("\000BC{T\032SY!E\034IFgA");
        as[40] = decode("\037HG}");
        as[41] = decode("");
        as[42] = decode("\000^SzC\036\010WkD\022CA~R\034US");
        as[43] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[44] = decode("");
        as[45] = decode("");
        as[46] = decode("\000SA|R'NMk");
        as[47] = decode("&sf#\036");
        as[48] = decode("");
        as[49] = decode("\026IDZO\036B");
        as[50] = decode("\003FGku\032]E");
        as[51] = decode("");
        as[52] = decode("&sf#\036");
        as[53] = decode("");
        as[54] = decode("\\KOmG\037\010LaA\"RE|_");
        as[55] = decode("\000^SzC\036\010P|I\003BRzO\026T");
        as[56] = decode("");
        as[57] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[58] = decode("\\TY}R\026J\017~T\034WE|R\032BS");
        as[59] = decode("");
        as[60] = decode("\001BCfC\020LahR\026UskE\034ID}");
        as[61] = decode("");
        as[62] = decode("\000BC{T\032SY!R\034LE`U");
        as[63] = decode("\\KImC\035TE}");
        as[64] = decode("");
        as[65] = decode("");
        as[66] = decode("\000^SzC\036\010LgE\026ISkU");
        as[67] = decode("\\TY}R\026J");
        strings = as;
    }
}
