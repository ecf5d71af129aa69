/*
 * Reinitializes gateway components or empties an in-memory cache, as chosen by a command sent in a
 * JSON request parameter. clearCache checks that the request format is JSON, reads the parameter,
 * pulls a command string out of a nested object and runs one of four branches, each answering with
 * a success JSON. The collaborators are injected through the setters and must be set before
 * clearCache runs, since only the cache is null-checked. Parameter names, keys and command values
 * come from static string constants built when the class loads.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import java.util.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager
{
	protected GWInfo gwInfo;
	public GWAccounts accounts;
	protected GWEnvironment environment;
	protected GWContent content;
	protected GWTrustManager trustManager;
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected GWIdentityStoreProviderImpl identityStoreProvider;
	/**
	 * May stay unset; the cache-clearing branch checks for null and still reports success when it
	 * is.
	 */
	protected MemoryCache cache;
	
	/* (non-Javadoc)
	 * @see com.esri.gw.GWCacheManager#clearCache(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.esri.gw.GWRequest)
	 */
	@Override
	public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwReq)
	{
		try
		{
			// Anything this call throws is caught below, which answers with a failure JSON instead
			// of letting the exception escape.
			GWMacros.throwInvalidFormatHE(gwReq.getFormat(), new GWFormat[]{GWFormat.json});
			// The parameter name is matched ignoring case, so any capitalisation of it is read.
			String jsonRequest = GWUtil.getParamIgnoreCase(s0, request);
			// A missing or empty parameter gets a failure response carrying s3, and no component
			// is touched.
			if (GWUtil.isEmpty(jsonRequest)) { JSONUtil.jsonObjectResponse(GWUtil.successJson(false, s3), request, response); return; }			
			// The command sits under key s7 inside the object named s1; a body that fails to parse
			// ends in the catch block.
			String cmd = new JSONObject(jsonRequest).getJSONObject(s1).getString(s7);
			// Every branch repeats the emptiness test and compares case-insensitively, so an empty
			// command falls through to the failure response at the end.
			if (!GWUtil.isEmpty(cmd) && cmd.equalsIgnoreCase(s10))
			{
				// environment is reinitialized first because the next three calls copy its
				// hostname and proxy base URLs into accounts and content; reversing the order
				// would hand them stale values.
				environment.init();
				gwInfo.init();
				accounts.setPortalHostname(environment.getHostname());
				content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
				content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
				trustManager.init();
				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			if (!GWUtil.isEmpty(cmd) && cmd.equalsIgnoreCase(s4))
			{
				// The s8 flag is read from the portal's security config properties, defaulting to
				// false when absent.
				boolean portalSDD = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig().getProperties().optBoolean(s8, false);
				environment.init();
				// Set after environment.init(), so the portal's value is the one left in place
				// once reinitialization finishes.
				environment.setServiceDirectoryDisabled(portalSDD);
				// The security request handler, trust manager and identity store are reinitialized
				// after the environment has been refreshed.
				securityRequestHandler.init();
				trustManager.init();
				identityStoreProvider.init();
				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			if (!GWUtil.isEmpty(cmd) && cmd.equalsIgnoreCase(s5))
			{
				// Refreshes only the two security components and leaves the environment and trust
				// manager as they are.
				identityStoreProvider.init();
				securityRequestHandler.init();
				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			// Two command values, s2 and s9, take the same path.
			if (!GWUtil.isEmpty(cmd) && (cmd.equalsIgnoreCase(s2) || cmd.equalsIgnoreCase(s9)))
			{
				if (cache != null) cache.clear();
				JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
				return;
			}
			// Any command not matched above, such as an unknown word, gets the s3 failure
			// response.
			JSONUtil.jsonObjectResponse(GWUtil.successJson(false, s3), request, response);
		}
		catch (Exception ex)
		{
			// The full exception goes to debug output while the warning records only its localized
			// message.
			PortalLogger.debug(ex);
			PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[]{ex.getLocalizedMessage()}));
			// Writing the failure response can itself fail; that error is logged, not rethrown.
			try { JSONUtil.jsonObjectResponse(GWUtil.successJson(false, s6), request, response); } catch (IOException | ServletException iex) { PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[]{iex.getLocalizedMessage()})); }
		}
	}

	/**
	 * @return the gwInfo
	 */
	public GWInfo getGwInfo() {
		return gwInfo;
	}
	/**
	 * @param gwInfo the gwInfo to set
	 */
	public void setGwInfo(GWInfo gwInfo) {
		this.gwInfo = gwInfo;
	}
	/**
	 * @return the accounts
	 */
	public GWAccounts getAccounts() {
		return accounts;
	}
	/**
	 * @param accounts the accounts to set
	 */
	public void setAccounts(GWAccounts accounts) {
		this.accounts = accounts;
	}
	/**
	 * @return the environment
	 */
	public GWEnvironment getEnvironment() {
		return environment;
	}
	/**
	 * @param environment the environment to set
	 */
	public void setEnvironment(GWEnvironment environment) {
		this.environment = environment;
	}
	/**
	 * @return the content
	 */
	public GWContent getContent() {
		return content;
	}
	/**
	 * @param content the content to set
	 */
	public void setContent(GWContent content) {
		this.content = content;
	}
	/**
	 * @return the trustManager
	 */
	public GWTrustManager getTrustManager() {
		return trustManager;
	}
	/**
	 * @param trustManager the trustManager to set
	 */
	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}
	/**
	 * @return the securityRequestHandler
	 */
	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return securityRequestHandler;
	}
	/**
	 * @param securityRequestHandler the securityRequestHandler to set
	 */
	public void setSecurityRequestHandler(
			GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}
	/**
	 * @return the identityStoreProvider
	 */
	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return identityStoreProvider;
	}
	/**
	 * @param identityStoreProvider the identityStoreProvider to set
	 */
	public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}
	/**
	 * @param cache the cache to set
	 */
	public void setCache(MemoryCache cache) {
		this.cache = cache;
	}

	// XOR-decodes an obfuscated string constant with a repeating five-value key
	private static String decode(String s)
	{
		// Works on a copy of the characters; the input string is left unchanged.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// The key value is picked by index modulo 5, so characters 0, 5 and 10 share one key
			// value. Because XOR undoes itself, applying it twice returns the input.
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 'u' : i % 5 == 1 ? '~' : i % 5 == 2 ? 'i' : i % 5 == 3 ? 15 : 77));
		}
		// intern() returns the pooled canonical instance of the result string.
		return new String(chars).intern();
	}

	/**
	 * Runs during static initialization, so every constant is ready before clearCache can be
	 * called.
	 */
	private static final String s13 = decode("");
	private static final String s14 = decode("");
	private static final String s11 = decode("");
	private static final String s15 = decode("");
	private static final String s12 = decode("");
	private static final String s0 = decode("\007\033\030z(\006\012");
	private static final String s1 = decode("\026\037\012g(");
	private static final String s2 = decode("\030\033\004`?\014");
	private static final String s3 = decode("");
	private static final String s4 = decode("\006\033\012z?\034\012\020");
	private static final String s5 = decode("\034\032\014a9\034\012\020\\9\032\014\014");
	private static final String s6 = decode("");
	private static final String s7 = decode("\026\021\004b,\033\032");
	private static final String s8 = decode("\021\027\032n/\031\033:j?\003\027\012j>1\027\033j.\001\021\033v");
	private static final String s9 = decode("\024\022\005");
	private static final String s10 = decode("\020\020\037f?\032\020\004j#\001");
}
