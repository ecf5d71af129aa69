package com.esri.gw;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.GWLogCode;
import java.util.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * This class manages cross-cutting settings and interacts with ArcGIS Web server components. This class mostly looks
 * up ArcGIS Server information for use by the rest of the Gateway.
 */
public class PortalEnvironment implements GWEnvironment
{
    /**
     * The standard local HTTP port for ArcGIS Web server components
     */
    private static final int DEFAULT_LOCAL_HTTP_PORT = 7080;
    /**
     * The standard local HTTPS port for ArcGIS Web server components
     */
    private static final int DEFAULT_LOCAL_HTTPS_PORT = 7443;    
    /**
     * The context path we use for Gateway REST end points
     */
    public static final String DEFAULT_CONTEXT_NAME = "";


    /**
     * The standard configuration when no information can be retrieved from ArcGIS Server
     */
    private int httpPort = 80;
    private int httpsPort = 443;
    private String portalHostname = null;
    private String portalHttpsHostname = null;
    private String hostname = null;
    
    /**
     * Whether the service directory end points are enabled or disabled
     */
    protected boolean serviceDirectoryDisabled = false;
    /**
     * The ArcGIS Portal local hostname
     */
    protected String portalLocalHostname = null;   
    
    /**
     * The ArcGIS Web Server gateway URL
     */
    private String gatewayUrl = null;

    /**
     * The configuration for the embedded local HTTP and HTTPS ports
     */
    private int localHttpPort = DEFAULT_LOCAL_HTTP_PORT;
    private int localHttpsPort = DEFAULT_LOCAL_HTTPS_PORT;

    /**
     * The ArcGIS Server trust manager
     */
    private GWTrustManager trustManager = null;

    /**
     * The default user role
     */
    private GWUserRole defaultRole = null;       
        
    public PortalEnvironment() {}

    /**
     * Initializes the environment from the service configuration and ArcGIS Web Server information.
     */
    @Override
    public void init()
    {
        try
        {
            HttpUtil.setTrustManager(this.trustManager);

            if (!SiteManager.getInstance().isSiteInitialized())
            {
                this.configureFromLocalHostname();
                return;
            }

            SiteSecurityManager ssm = SiteManager.getInstance().getSiteSecurityManager();
            if (ssm != null)
            {
                try
                {
                    JSONObject jsonObject = ssm.getSecurityConfig().getProperties();
                    this.serviceDirectoryDisabled = jsonObject.optBoolean(strings[9], false);
                    String defUserRole = jsonObject.optString(strings[8], "");
                    try
                    {
                    	if(defUserRole.length() > 0){
                    		this.defaultRole = GWUserRole.fromString(defUserRole);
                    	}
                    }
                    catch(Exception e)
                    {
                    	throw e;
                    }
                }
                catch(Exception e)
                {
                	throw new RuntimeException(e);
                }
            }

            SystemManager systemManager = SiteManager.getInstance().getSystemManager();
            SystemProperties systemProperties = systemManager.getSystemProperties();
            try
            {
	            if (systemProperties != null) {
	                this.localHttpPort = systemProperties.optInt(strings[7], DEFAULT_LOCAL_HTTP_PORT);
	                this.localHttpsPort = systemProperties.optInt(strings[5], DEFAULT_LOCAL_HTTPS_PORT);	                
	            }
            }
            catch(Exception e)
            {
            	throw e;
            }

            try
            {
            	if (systemProperties != null && systemProperties.has(strings[10])) {
            		this.configureFromWebContextUrl(systemProperties.getString(strings[6]));
            		return;
            	}
            }
            catch(Exception e)
            {
            	throw e;
            }

            // only the first registered web adaptor is used
            WebAdaptor[] was = systemManager.getAllWebAdaptors();
            if (was.length > 0) {
                this.configureFromWebAdaptor(was[0]);
                return;
            }

            this.configureFromLocalHostname();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return the ArcGIS Portal local hostname
     */
    public String getLocalHostname() 
    {
        try
        {
        	if (this.portalLocalHostname != null) return this.portalLocalHostname;
        	
        	SystemManager systemManager = SiteManager.getInstance().getSystemManager();
        	SystemProperties systemProperties = systemManager.getSystemProperties();
        	try
        	{
	        	if (systemProperties != null && systemProperties.has(strings[0]))  
	        	{ 
	        		this.portalLocalHostname = systemProperties.getString(strings[1]); 
	        		
	        		return this.portalLocalHostname;
	        	}
        	}
        	catch(Exception e)
        	{
        		throw e;
        	}	

        	return IPUtil.getFQLocalHost();
        }
        catch(Exception e)
        {
        	throw new RuntimeException(e);
        }
    }

    /**
     * Return the ArcGIS Portal public hostname
     */
    @Override
    public String getHostname()
    {
        return this.hostname;
    }

    /**
     * Return the ArcGIS Portal public URL
     */
    public String getPortalHostname() 
    { 
    	return this.portalHostname; 
    }

    /**
     * Return the local HTTP port
     * @return the local HTTP port
     */
    public int getLocalHTTPPort() { return this.localHttpPort; }

    /**
     * Return the local HTTPS port
     * @return the local HTTPS port
     */
    public int getLocalHTTPSPort() { return this.localHttpsPort; }

    /**
     * Return the Gateway HTTP endpoint
     */
    @Override
    public String getProxyServerBaseUrl() {
        return strings[19] + this.portalHostname + strings[20];
    }

    /**
     * Return the Gateway HTTPS endpoint
     */
    @Override
    public String getProxyServerBaseHttpsUrl() 
    {
        return strings[13] + this.portalHttpsHostname + strings[12];
    }

    /**
     * Returns the HTTP port
     * @return the HTTP port
     */
    public int getHTTPPort() 
    { 
    	return this.httpPort; 
    }

    /**
     * Returns the HTTPS port
     * @return the HTTPS port
     */
    public int getHTTPSPort()
    {
    	return this.httpsPort;
    }

    /**
     * Returns the HTTPS portal hostname
     * @return the HTTPS portal 
     */
    public String getPortalHttpsHostname()
    {
        String ph = this.getPortalHostname();
        String httpsHostname = ph;

        if (ph.indexOf(this.getLocalHTTPPort() + strings[21]) != -1) {
            httpsHostname = ph.substring(0, ph.indexOf(":")) + ":" +
                    this.getLocalHTTPSPort() + strings[22];
        }

        return httpsHostname;
    }

    /**
     * Has no effect.
     * @param hostname the ArcGIS Portal public hostname
     */
    public void setPortalHostname(String hostname)
    {
    }

    /**
     * Has no effect.
     * @param proxyServerBaseUrl the proxy server base HTTP URL
     */
    public void setProxyServerBaseUrl(String proxyServerBaseUrl)
    {
    }

    /**
     * Has no effect.
     * @param proxyServerBaseUrlHttps the proxy server base HTTPS URL
     */
    public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps)
    {
    }

    /**
     * Whether the Gateway service directory is disabled
     * @return whether the Gateway service directory is disabled
     */
    public boolean isServiceDirectoryDisabled() 
    { 
    	return serviceDirectoryDisabled; 
    }

    /**
     * Set whether the Gateway service directory is disabled
     * @param serviceDirectoryDisabled whether the Gateway service directory is disabled
     */
    @Override
    public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) 
    { 
    	this.serviceDirectoryDisabled = serviceDirectoryDisabled; 
    }

    public String getGatewayURL()
    {
        try {
        //first return the cached gateway URL if it is set
        if (gatewayUrl != null && !gatewayUrl.isEmpty())
            return gatewayUrl;
        SiteManager siteManager = SiteManager.getInstance();
        if (!siteManager.isSiteInitialized())
            return null;
        else
        {
            //if site is initialized get the gateway url from system properties
            SystemManager systemManager = siteManager.getSystemManager();
            SystemProperties systemProperties = systemManager.getSystemProperties();
            if (systemProperties == null) return null;
            gatewayUrl = systemProperties.optString(strings[4]);
            return gatewayUrl;
        }
        } catch (Exception e) {
        PortalLogger.debug(e);
        }
        return null;
    }

    /**
     * Configures the URLs for the Gateway based on the local hostname. this will configure the Gateway end points as if they were created on the
     * local ArcGIS Server.
     */
    private void configureFromLocalHostname()
    {
        try
        {
            this.hostname = IPUtil.getFQLocalHost();
            this.httpPort = DEFAULT_LOCAL_HTTP_PORT;
            this.httpsPort = DEFAULT_LOCAL_HTTPS_PORT;
            this.portalHostname = this.hostname + ":" +
                  	              this.httpPort + "/" + strings[17];
            this.portalHttpsHostname = this.hostname + ":" +
                    				   this.httpsPort + "/" + strings[18];
        } catch(Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME.params(new Object[] { e.getLocalizedMessage() }));
            throw new RuntimeException(e);
        }
    }

    /**
     * Configures the Gateway URLs from the WebContextURL system property.
     * @param webContextUrl the WebContextURL system property
     */
    private void configureFromWebContextUrl(String webContextUrl)
    {
        try
        {
            URL wcUrl = new URL(webContextUrl);
            if (wcUrl.getProtocol().equalsIgnoreCase(strings[14]))
            {
            	try
            	{
	            	if (wcUrl.getPort() == -1) {
	                    this.httpPort = 80;
	                    this.httpsPort = 443;
	                }
	            	else {
	            		this.httpsPort = wcUrl.getPort();
	                }
            	}
            	catch(Exception e)
            	{
            		throw e;
            	}
            }
            else
            {
            	try
            	{
	            	if (wcUrl.getPort() == -1) {
	                    this.httpPort = 80;
	                    this.httpsPort = 443;
	                }
	            	else {
	            		this.httpPort = wcUrl.getPort();
	                }
            	}
            	catch(Exception e)
            	{
            		throw e;
            	}
            }
            this.hostname = wcUrl.getHost();

            String path = wcUrl.getPath();
            if (path == null || path.length() == 0)
                path = strings[15];

            path = path.substring(1);

            // the context name is the first path segment
            int startIndex = path.indexOf('/');
            String contextName = (startIndex > 0)? path.substring(0, startIndex):path;
            try
            {            
	            this.portalHostname = this.hostname;
	            if(this.httpPort != 80)
	            {
	                this.portalHostname += ":" + this.httpPort;
	            }
            }
            catch(Exception e)
            {
            	throw e;
            }
            this.portalHostname += "/" + contextName;
            
            this.portalHttpsHostname = this.hostname;
            if(this.httpsPort != 443)
            {
                this.portalHttpsHostname += ":" + this.httpsPort;
            }
            this.portalHttpsHostname += "/" + contextName;        
        } catch(Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.params(new Object[] { e.getLocalizedMessage() }));
            throw new RuntimeException(e);
        }
    }

    /**
     * Configures the Gateway URLs from the local web adaptor.
     * @param webAdaptor the local web adaptor
     */
    private void configureFromWebAdaptor(WebAdaptor webAdaptor)
    {
        try
        {
            URL url = new URL(webAdaptor.getURL());
            if (url.getProtocol().equalsIgnoreCase(strings[11]))
            {
            	try
            	{
	            	if (url.getPort() == -1) {
	                    this.httpPort = 80;
	                    this.httpsPort = 443;
	                }
	            	else {
	            		this.httpsPort = url.getPort();
	            		this.httpPort = webAdaptor.getHttpPort();
	                }
            	}
            	catch(Exception e)
            	{
            		throw e;
            	}
            }
            else
            {
            	try
            	{
	            	if (url.getPort() == -1) {
	                    this.httpPort = 80;
	                    this.httpsPort = 443;
	                }
	            	else {
	                    this.httpPort = url.getPort();
	                    this.httpsPort = webAdaptor.getHttpsPort();
	                }
            	}
            	catch(Exception e)
            	{
            		throw e;
            	}
            }
            this.hostname = url.getHost();

            // the context name is the first path segment
            String path = url.getPath().substring(1);
            int startIndex = path.indexOf('/');
            String contextName = (startIndex > 0)? path.substring(0, startIndex):path;
            try
            {
	            this.portalHostname = this.hostname;
	            if(this.httpPort != 80)
	            {
	                this.portalHostname += ":" + this.httpPort;
	            }
            }
            catch(Exception e)
            {
            	throw e;
            }
            this.portalHostname += "/" + contextName; 
            this.portalHttpsHostname = this.hostname;
            if(this.httpsPort != 443)
            {
                this.portalHttpsHostname += ":" + this.httpsPort;
            }
            this.portalHttpsHostname += "/" + contextName;
        } catch(Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR.params(new Object[] { e.getLocalizedMessage() }));
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves a system property by name
     * @param propName the system property name
     * @return the system property value
     */
    public String getSystemProperty(String propName) 
    {
        try 
         {
            SiteManager siteManager = SiteManager.getInstance();
            
        	if(!siteManager.isSiteInitialized())
                return null;
        	
            SystemManager systemManager = siteManager.getSystemManager();
            SystemProperties systemProperties = systemManager.getSystemProperties();
            if (systemProperties == null) return null;
            return systemProperties.optString(propName);
        }
        catch(Exception e)
        {
            return null;
        }        
    }

    /**
     * Return the default ArcGIS Server keystore path
     */
    public String getKeyStorePath()
    {
    	return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
    }

    /**
     * Return the default ArcGIS Server keystore password
     */
    public String getKeyStorePassword()
    {
    	return strings[2];
    }
    
    public String getSAMLCertAlias()
    {
    	return strings[3];
    }
    
	/**
	 * @return the trustManager
	 */
	public GWTrustManager getTrustManager() 
	{
		return this.trustManager;
	}

	/**
	 * @param trustManager the trustManager to set
	 */
	public void setTrustManager(GWTrustManager trustManager)
	{
		this.trustManager = trustManager;
	}
	
	/**
	 * Returns the default user role
	 * @return the default user role
	 */
	public GWUserRole getDefaultRole()
	{
		return this.defaultRole;
	}
	
	/**
	 * Sets the default user role
	 * @param defaultRole the user role
	 */
	public void setDefaultRole(GWUserRole defaultRole)
	{
		this.defaultRole = defaultRole;
	}
	
	public String getDefaultAccountId() {
		return strings[16];
	}

	public List<String> getExcludedSystemUsers()
	{
		return Arrays.asList(PortalEnvironment.excludedSystemUsers);
	}

	private static final String constantString;
    private static final String[] strings;
    private static final String[] excludedSystemUsers;

    /**
     * Decodes an encoded string constant.
     */
    private static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        for (int positionIndex = 0; positionIndex < charArray.length; ++positionIndex) {
            int key;
            switch (positionIndex % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 97;
            }

            charArray[positionIndex] = (char) (charArray[positionIndex] ^ key);
        }
        return new String(charArray).intern();
    }

    static {
        constantString = decode("");
        strings = new String[] {
                decode("/J\\\007\0003iA\020\0003mA\000\0251DC\026"), decode("/J\\\007\0003iA\020\0003mA\000\0251DC\026"), decode("/J\\\007\0003\013]\026\002-@Z"), decode(",DC\037\002:WZ"), decode("\010@L0\0161QK\013\025\012wb"),
                decode("7QZ\003\022\017J\\\007"), decode("\010@L0\0161QK\013\025\012wb"), decode("7QZ\00310WZ"), decode(";@H\022\0243Q|\034\015:cA\0014,@\\"), decode(";L]\022\0033@}\026\023)LM\026\022\033L\\\026\002+J\\\012"),
                decode("\010@L0\0161QK\013\025\012wb"), decode("7QZ\003\022"), decode("pVF\022\0236KI"), decode("7QZ\003\022e\012\001"), decode("7QZ\003\022"),
                decode("pD\\\020\0066V"), decode("o\024\034@Uj\023\031KX\036gm7$\031"), decode(">WM\024\010,"), decode(">WM\024\010,"), decode("7QZ\003[p\012"),
                decode("pVF\022\0236KI"), decode("p"), decode("pD\\\020\0066V")
        };
        excludedSystemUsers = new String[] { decode(",\\]\007\0042z^\006\0033L]\033\004-"), decode(":V\\\032>3LX\032\0178DZ\037\000,") };
    }
}
