/*
 * Serves admin REST endpoints under /security/config that show, change and test the site's
 * security settings and identity stores. Every handler first calls
 * SiteManager.getInstance().assertSiteConfigured() and then works through the site security
 * manager. GET handlers load the current SecurityConfig, or an empty one, for HTML forms. POST
 * handlers sanitize form input, parse it, and then update or test the stores. Results and
 * exceptions are put on the request's shared JspObject and rendered by buildResponse or
 * buildErrorResponse, while HTML posts that change state reply with a 303 redirect. Path and label
 * text come from a string table that is decoded once when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {

    /**
     * Template paths handed to buildResponse. These instance initializers can read STRINGS because
     * the static block finishes during class initialization, before any instance is built.
     */
    private String rootPath = STRINGS[18];
    private String updateIdentityStorePath = STRINGS[20];
    private String testIdentityStorePath = STRINGS[19];
    private String updatePath = STRINGS[21];

    /**
     * Decoded table shared by all handlers, looked up only by index. Each entry keeps the index of
     * its encoded counterpart, so an index stays valid only while the encoded array keeps its
     * order.
     */
    private static final String[] STRINGS;

    // The string table is stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = {"\011PA\025\010\023A[O\031\025[D\011\035", "\010PA\010\037\031^c\006\016\037Gq\005\031\025[F\023", "UAG\023\0163QG\016\016\023A[3\016\025GG", "", "UFG\003\017\010\\V\031U\031ZL\006\023\035", "UFG\003\017\010\\V\031U\031ZL\006\023\035", "U@R\004\033\016P", "", "", "UFG\003\017\010\\V\031U\031ZL\006\023\035", "U@R\004\033\016Pk\004\037\024AK\024\003)AM\022\037", "UAG\023\0163QG\016\016\023A[3\016\025GG", "", "", "", "", "", "UFG\003\017\010\\V\031U\031ZL\006\023\035", "", "", "", "", "",
            "", "UFG\003\017\010\\V\031U\031ZL\006\023\035", "U", "\011PA\025\010\023A[O\031\025[D\011\035", "\010PA\010\037\031^c\006\016\037Gq\005\031\025[F\023", "\012GM\020\037\010AK\005\011", "\017FG\022*\033FQ\027\025\010Q", "\012GM\020\037\010AK\005\011", "\017FG\022*\033FQ\027\025\010Q", "\012GM\020\037\010AK\005\011", "\017FG\022*\033FQ\027\025\010Q", "\017FG\022*\033FQ\027\025\010Q", "\012GM\020\037\010AK\005\011", "\001H"};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the XOR encoding character by character. XOR is its own inverse, so the same key
     * cycle both encodes and decodes a string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys repeat every five characters by position. For example, index 7 gives 7 % 5 = 2
            // and key 34, and indices 0 and 4 both use key 122.
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }

    /**
     * Shows the current security settings. If the manager has none stored, an empty
     * SecurityConfig(null, null) is shown, so the page renders without a null object.
     */
    @GET
    public Response getRoot() throws URISyntaxException {

        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            if (securityConfig == null) {
                securityConfig = new SecurityConfig(null, null);
            }
            jspObject.setObject(securityConfig);

            URI path = new URI(rootPath);
            return buildResponse(null, path, jspObject).build();
        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/update")
    @GET
    public Response getUpdateSecurityConfig() throws URISyntaxException {

        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            if (baseContext.getFormat() == Format.HTML) {

                SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();

                if (securityConfig == null) {
                    securityConfig = new SecurityConfig(null, null);
                }

                jspObject.setObject(securityConfig);

            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            // Adds a breadcrumb for this page after the two base crumbs from
            // buildResourceBreadcrumbs.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[5] + STRINGS[6], STRINGS[7]);
            URI path = new URI(updatePath);
            return buildResponse(null, path, jspObject).build();

        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/update")
    @POST
    public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfig)
            throws URISyntaxException, SiteCreationException {

        final JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Input is sanitized before parsing, so JSONObject only sees the sanitized text.
            securityConfig = sanitize(securityConfig);

            SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            if (sc == null) {
                sc = new SecurityConfig(null, null);
            }
            // setProperties is applied to the loaded config, or to a fresh empty one when none is
            // stored, before the whole object is passed to updateSecurityConfig.
            sc.setProperties(new JSONObject(securityConfig));

            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(sc);

            JSONObject jobj = AdminMacros.createOperationSuccessObject();
            // Adds a numeric value of 10 under the key at index 1 to the standard success object.
            jobj.put(STRINGS[1], 10);

            jspObject.setObject(jobj);

            // HTML clients get a 303 See Other redirect instead of the JSON body, so reloading the
            // result page does not post the form again.
            if (baseContext.getFormat() == Format.HTML) {

                URI path = new URI(STRINGS[0]);
                return Response.seeOther(path).build();
            }

            URI path = new URI(rootPath);
            return buildResponse(null, path, jspObject).build();
        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/updateIdentityStore")
    @GET
    public Response getUpdateIdentityStore() throws URISyntaxException {

        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();

                if (securityConfig == null) {
                    securityConfig = new SecurityConfig(null, null);
                }

                jspObject.setObject(securityConfig);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[9] + STRINGS[10], STRINGS[8]);
            URI path = new URI(updateIdentityStorePath);
            return buildResponse(null, path, jspObject).build();

        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/updateIdentityStore")
    @POST
    public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig)
            throws URISyntaxException, SiteCreationException {

        final JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            IdentityStoreConfig usc;
            IdentityStoreConfig gsc;
            // Goes through normalizeStoreConfig instead of plain sanitize so that one nested
            // property survives sanitizing unchanged.
            userStoreConfig = normalizeStoreConfig(userStoreConfig);
            groupStoreConfig = normalizeStoreConfig(groupStoreConfig);

            if (userStoreConfig != null && userStoreConfig.length() > 0) {
                try {
                    usc = IdentityStoreConfig.fromJSONString(userStoreConfig);
                } catch (Exception ex) {
                    // Parse errors are thrown again unchanged and reach the outer catch, which
                    // turns them into an error response.
                    throw ex;
                }
            } else {
                usc = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            }

            if (groupStoreConfig != null && groupStoreConfig.length() > 0) {
                try {
                    gsc = IdentityStoreConfig.fromJSONString(groupStoreConfig);
                } catch (Exception ex) {
                    throw ex;
                }
            } else {
                gsc = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            }

            // Both configs are built before this single call, so a parse error in either one stops
            // the update before anything is stored.
            SiteManager.getInstance().getSiteSecurityManager().updateIdentityStore(usc, gsc);

            JSONObject jobj = AdminMacros.createOperationSuccessObject();
            jobj.put(STRINGS[27], 10);

            if (baseContext.getFormat() == Format.HTML) {
                URI path = new URI(STRINGS[26]);
                return Response.seeOther(path).build();
            }
            // The success object is attached only for non-HTML replies, since HTML replies
            // redirect.
            jspObject.setObject(jobj);
            URI path = new URI(rootPath);
            return buildResponse(null, path, jspObject).build();

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    // Sanitizes the store config while carrying one property value through unchanged.
    private String normalizeStoreConfig(String storeConfig) {
        // Null or empty input skips the JSON handling and goes straight to sanitize. Text that is
        // not valid JSON makes the JSONObject constructor fail, and the caller's catch reports
        // that failure.
        if (storeConfig != null && !storeConfig.isEmpty()) {
            JSONObject cfg = new JSONObject(storeConfig);
            // Input whose re-serialized JSON equals the entry at index 36 becomes an empty result,
            // which makes updateIdentityStore fall back to a BUILTIN store.
            if (cfg.toString().equals(STRINGS[36])) {
                return "";
            } else if (cfg.getJSONObject(STRINGS[28]).has(STRINGS[33])) {
                // The nested value is read and removed before sanitizing and put back afterwards,
                // so sanitize never sees it and it is returned exactly as it was posted.
                String preserved = cfg.getJSONObject(STRINGS[30]).getString(STRINGS[34]);
                cfg.getJSONObject(STRINGS[32]).remove(STRINGS[29]);
                String str = sanitize(cfg.toString());

                // The sanitized text is parsed again so that the preserved value can be put back
                // into the nested object.
                cfg = new JSONObject(str);
                cfg.getJSONObject(STRINGS[35]).put(STRINGS[31], preserved);
                return cfg.toString();
            }
        }
        // Reached for null or empty input, and for JSON that matches neither case above.
        return sanitize(storeConfig);
    }

    @Path("/testIdentityStore")
    @GET
    public Response getTestIdentityStore() throws URISyntaxException {

        final JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();
            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();

                if (securityConfig == null) {
                    securityConfig = new SecurityConfig(null, null);
                }

                jspObject.setObject(securityConfig);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[4] + STRINGS[2], STRINGS[3]);
            URI path = new URI(testIdentityStorePath);
            return buildResponse(null, path, jspObject).build();

        } catch (URISyntaxException ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/testIdentityStore")
    @POST
    public Response testIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig)
            throws URISyntaxException, SiteCreationException {

        final JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            IdentityStoreConfig usc = null;
            IdentityStoreConfig gsc = null;

            userStoreConfig = sanitize(userStoreConfig);
            groupStoreConfig = sanitize(groupStoreConfig);

            if (userStoreConfig != null && userStoreConfig.length() > 0) {
                try {
                    usc = IdentityStoreConfig.fromJSONString(userStoreConfig);
                } catch (Exception ex) {
                    throw ex;
                }
            }

            if (groupStoreConfig != null && groupStoreConfig.length() > 0) {
                try {
                    gsc = IdentityStoreConfig.fromJSONString(groupStoreConfig);
                } catch (Exception ex) {
                    throw ex;
                }
            }

            // The group config is passed first and the user config second, in the order
            // testIdentityStore declares.
            SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(gsc, usc);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());

            // For HTML, breadcrumbs are built only now, after a test that passed. The success
            // object is replaced with a SecurityConfig of the tested stores, so the form shows the
            // values that were just checked.
            if (baseContext.getFormat() == Format.HTML) {
                buildResourceBreadcrumbs();
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[17] + STRINGS[11], STRINGS[15]);

                jspObject.setObject(new SecurityConfig(usc, gsc));
                // Two request attributes are set for the page template to read, since this reply
                // renders a page instead of redirecting.
                httpServletRequest.setAttribute(STRINGS[16], STRINGS[12]);
                httpServletRequest.setAttribute(STRINGS[13], STRINGS[14]);
                URI path = new URI(testIdentityStorePath);
                return buildResponse(null, path, jspObject).build();

            }
            URI path = new URI(testIdentityStorePath);
            return buildResponse(null, path, jspObject).build();

        } catch (Exception ex) {
            jspObject.setObject(ex);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Override
    public void buildResourceBreadcrumbs() {
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[25], STRINGS[22]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[24], STRINGS[23]);
    }
}
