/*
 * Makes each incoming HTTP request look as if it arrived through a gateway or reverse proxy, by
 * rewriting its URL, URI, context path, host and port. init reads a configured gateway URL once
 * from the site's system properties. doFilter wraps every request in a PortalRequestWrapper built
 * with that value, and either redirects or passes the wrapper down the chain. The wrapper works
 * out every rewritten value in its constructor: from the configured gateway URL when one is set,
 * otherwise from request headers. Both classes take their literals from string tables decoded once
 * at class load.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter{

/**
 * Written only by init and read by every doFilter call. It stays null when the site is not
 * initialized, the properties are null, or the lookup throws; the wrapper then resolves its base
 * URL from headers instead.
 */
private String gatewayUrl=null;
public static int flowCounter;
/**
 * Indexes into this table are fixed positions, so reordering the encoded array changes which
 * literal each method compares against.
 */
private static final String strs[];

    static
    {
        // XOR-decoded string table
        String[] encoded = {";+3V4\002:4m/9\034\035", "\004:%e(", "\004:%eaCa", "\004:%eaCa", "Vya-k", "\004:%e(Va~", "\004:%e(Va~", "Vye!h", ";+3V4\002:4m/9\034\035", ";+3V4\002:4m/9\034\035"};
        // Decoding in place order keeps decoded[i] matched to encoded[i].
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
            decoded[i] = decodeFilterString(encoded[i]);
        strs = decoded;
    }

    /**
     * XORs each character with a key chosen by position modulo 5. For example, position 7 gives 7
     * % 5 = 2 and uses the third key. Applying the same function twice returns the input. The
     * result is interned, so equal entries share one instance.
     */
    private static String decodeFilterString(String encoded){
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Uses the same position-cycled XOR as decodeFilterString but a different key sequence. A
     * string decoded with one function therefore gives a different result with the other, and the
     * two tables are not interchangeable.
     */
    private static String decodeWrapperString(String encoded){
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException{
        try
        {
            PortalRequestWrapper requestWrapper = new PortalRequestWrapper((HttpServletRequest)request, gatewayUrl);
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            // The query string is appended by hand because getRequestURL excludes it. The wrapper
            // does not override getQueryString, so the container's original query is kept.
            String url = requestWrapper.getRequestURL().toString();
            if(requestWrapper.getQueryString() != null)
                url = url + "?" + requestWrapper.getQueryString();
            // getScheme is not overridden, so this tests the container's scheme, while
            // getServerPort is the port parsed from the wrapper's base URL. For the 7080 case the
            // two replacements run in order on each other's output. The method returns right after
            // sendRedirect so the chain never runs on the redirected response.
            if(!requestWrapper.getScheme().equalsIgnoreCase(strs[1]))
            {
                if(requestWrapper.getServerPort() == 80)
                {
                    httpResponse.sendRedirect(url.replace(strs[2], strs[6]));
                    return;
                }
                if(requestWrapper.getServerPort() == 7080)
                {
                    httpResponse.sendRedirect(url.replace(strs[4], strs[7]).replace(strs[3], strs[5]));
                    return;
                }
            }
            // Downstream filters and servlets receive the wrapper, so they see the rewritten
            // paths.
            chain.doFilter(requestWrapper, httpResponse);
        }
        finally
        {
            // Runs after every request, including ones that redirect or throw, and resets the user
            // name to empty. Any failure here is swallowed so it cannot replace an exception from
            // the chain.
            try {
                UserContext.setUserName("");
            } catch(Exception e)
            {
        }
        }
        
    }

    /**
     * Reads the properties through the SiteManager singleton on every call, so it reflects the
     * current value. Presence is checked with entry 8 and the value is read with entry 9. Returns
     * null when the check fails. Called from the wrapper's resolveGateway.
     */
    private String getGatewayUrl(){
        SiteManager siteManager = SiteManager.getInstance();
        SystemManager systemManager = siteManager.getSystemManager();
        if(systemManager.getSystemProperties().has(strs[8]))
            return systemManager.getSystemProperties().getString(strs[9]);
        else
            return null;
    }
    
    /**
     * Runs once, so later changes to the property are not seen by doFilter. Exceptions are
     * swallowed so the filter still deploys before the site exists.
     */
    public void init(FilterConfig filterConfig)throws ServletException{
         try
        {
             SiteManager siteManager = SiteManager.getInstance();
             if(siteManager.isSiteInitialized())
             {
                 SystemProperties systemProperties = siteManager.getSystemManager().getSystemProperties();
                 if(systemProperties != null)
                     gatewayUrl = systemProperties.getString(strs[0]);
             }
         }
         catch(Exception e) { }
        
    }

/**
 * All overridden values are fixed in the constructor. getRemoteHost returns the parsed server
 * name, not the client's address.
 */
public class PortalRequestWrapper extends HttpServletRequestWrapper{

    String baseUrl;
    String requestUrl;
    String requestUri;
    String basePath;
    String prefix;
    String contextPath;
    String relativePath;
    /**
     * Stay at 80 and null unless extractPath reaches the host-parsing step.
     */
    int serverPort;
    String serverName;
    String gatewayUrl;

    public PortalRequestWrapper(HttpServletRequest request, String gatewayURL){
        super(request);
        baseUrl = null;
        requestUrl = null;
        requestUri = null;
        basePath = null;
        prefix = null;
        contextPath = null;
        relativePath = null;
        serverPort = 80;
        serverName = null;
        gatewayUrl = null;
        gatewayUrl = gatewayURL;
        // With a configured URL containing entry 34 past index 0, the text three characters after
        // that match is joined to the request's own scheme and entry 33, which keeps the client's
        // scheme. Otherwise the configured URL is used unchanged.
        if(gatewayURL == null || gatewayURL.isEmpty())
            baseUrl = resolveGateway(request);
        else
            baseUrl = gatewayURL.indexOf(strs[34]) > 0 ? request.getScheme() + strs[33] + gatewayURL.substring(gatewayURL.indexOf(strs[34]) + 3) : gatewayURL;
        try
        {
            // extractPath also sets serverName and serverPort as a side effect.
            basePath = extractPath(baseUrl);
            basePath = basePath != null ? basePath : "";
            prefix = baseUrl + "/" + strs[35];
            // The URI is URL-decoded with the charset in entry 32. Every occurrence of the
            // container context path is then removed, not just the leading one. An unsupported
            // charset surfaces as a RuntimeException.
            relativePath = URLDecoder.decode(request.getRequestURI(), strs[32]).replace(request.getContextPath(), "");
            requestUrl = prefix + relativePath;
            // Removes a single trailing slash, so a URL ending "/x/" becomes ".../x".
            if(requestUrl.lastIndexOf("/") == requestUrl.length() - 1)
                requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf("/"));
            // basePath cannot be null here. When it is empty the base URL has no path segment, so
            // requestUri equals relativePath.
            if(basePath == null || basePath.isEmpty())
                contextPath = "";
            else
                contextPath = "/" + basePath + "/" + strs[36];
            requestUri = contextPath + relativePath;
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getContextPath(){
        return contextPath;
    }

    /**
     * Returns a fresh buffer on each call, so callers that append to it do not change the stored
     * URL.
     */
    public StringBuffer getRequestURL(){
        return new StringBuffer(requestUrl);
    }

    public int getServerPort(){
        return serverPort;
    }

    public String getRemoteHost(){
        return serverName;
    }

    public String getRequestURI(){
        return requestUri;
    }

    public String getServerName(){
        return serverName;
    }

    // Parses host and port from the URL and returns its first path segment
    private String extractPath(String url){

        // The host starts two characters after the match of entry 1 and ends at the next slash. If
        // either is missing the method returns null, and basePath becomes empty. For a host part
        // "h:8443" the name is "h" and the port 8443. A non-numeric port throws
        // NumberFormatException, which the constructor does not catch.
        int schemeEnd = url.indexOf(strs[1]);
        if(schemeEnd == -1)
            return null;
        int hostEnd = url.indexOf('/', schemeEnd + 2);
        if(hostEnd == -1)
            return null;
        String hostPart = url.substring(schemeEnd + 2, hostEnd);
        if(hostPart.contains(":"))
        {
            String parts[] = hostPart.split(":");
            serverName = parts[0];
            serverPort = Integer.parseInt(parts[1]);
        }
        else
        {
            serverName = hostPart;
            serverPort = url.startsWith(strs[0]) ? 443 : 80;
        }
        // Skips the slash after the host. For ".../h/abc/def" the method returns "abc".
        hostEnd++;
        int segmentEnd = url.indexOf('/', hostEnd);
        if(segmentEnd == -1)
            segmentEnd = url.length();
        return url.substring(hostEnd, segmentEnd);
    }

    private String resolveGateway(HttpServletRequest request){

        // Sources are tried in precedence: the host header path when entry 3 is present; the
        // forwarded value; entry 12 alone; a further header; or the container URL. Scheme and port
        // header overrides follow.
        boolean hasPrimaryHeader = request.getHeader(strs[3]) != null;
        boolean hasSecondaryHeader = request.getHeader(strs[9]) != null;
        String url = "";
        if(hasPrimaryHeader)
        {
            String host = request.getHeader(strs[5]);
            if(host != null && host.length() > 0)
            {
                // Only the first entry of a comma list is used, so "a, b" gives "a".
                if(host.indexOf(",") > 0)
                    host = host.split(",")[0].trim();
                String requestServerName = request.getServerName();
                // replaceFirst treats its first argument as a regular expression. The container's
                // host and port are swapped for the header host.
                url = request.getRequestURL().toString().replaceFirst(strs[6] + requestServerName + strs[25] + requestServerName + ":" + request.getServerPort() + strs[24], strs[8] + host + "/");
                String lowerUrl = StringUtil.normalize(url, StringUtil.NormalizationType.LOWER);
                int hostEnd = url.indexOf('/', url.indexOf(strs[19]) + 2);
                // The index is found in a lowercased copy but the cut applies to the original, so
                // the case of the kept part is preserved.
                int pathEnd = lowerUrl.indexOf(strs[10], hostEnd + 1);
                if(pathEnd > 0)
                {
                    url = url.substring(0, pathEnd);
                    String webContextUrl = getGatewayUrl();
                    // The configured URL loses its first 8 or 7 characters depending on which
                    // prefix it starts with, ignoring case; the second test wins. If the remainder
                    // has a slash after index 0, the text after that slash replaces the path after
                    // the host.
                    String gatewayPath = webContextUrl != null && webContextUrl.toLowerCase().startsWith(strs[31]) ? webContextUrl.substring(8) : null;
                    gatewayPath = webContextUrl != null && webContextUrl.toLowerCase().startsWith(strs[14]) ? webContextUrl.substring(7) : gatewayPath;
                    int separator = gatewayPath != null ? gatewayPath.indexOf("/") : -1;
                    if(separator > 0)
                    {
                        String tail = gatewayPath.substring(separator + 1);
                        String head = url.substring(0, url.indexOf("/", url.indexOf(strs[29]) + strs[20].length()));
                        url = head + "/" + tail;
                    }
                }
            }
            else if(hasSecondaryHeader)
            {
                // The path from the header value is appended to the container's own scheme and
                // host.
                String forwarded = request.getHeader(strs[15]);
                String tail = forwarded.substring(forwarded.indexOf("/", forwarded.indexOf(strs[2]) + strs[27].length()));
                url = request.getRequestURL().toString();
                String head = url.substring(0, url.indexOf("/", url.indexOf(strs[21]) + strs[16].length()));
                url = head + tail;
            }
        } else if(hasSecondaryHeader)
            url = request.getHeader(strs[12]);
        // Reached only when the earlier branches produced no URL.
        if(url.equals(""))
        {
            url = request.getHeader(strs[22]);
            // The header value is used only if it starts with one of two prefixes, truncated as
            // above. Otherwise the base is the container URL up to its context path plus the
            // lowercased context name. split takes a regular expression.
            if(url != null && (url.toLowerCase().startsWith(strs[23]) || url.toLowerCase().startsWith(strs[26])))
            {
                String lowerUrl = StringUtil.normalize(url, StringUtil.NormalizationType.LOWER);
                int hostEnd = url.indexOf('/', url.indexOf(strs[17]) + 2);
                int pathEnd = lowerUrl.indexOf(strs[11], hostEnd + 1);
                if(pathEnd > 0)
                    url = url.substring(0, pathEnd);
            }
            else
            {
                String contextName = StringUtil.normalize(request.getContextPath(), StringUtil.NormalizationType.LOWER).replace(strs[7], "");
                String root = request.getRequestURL().toString().split(request.getContextPath(), 0)[0];
                url = root + contextName;
            }
        }
        String schemeHeader = request.getHeader(strs[13]);
        if(schemeHeader != null)
        {
            String lowerUrl = StringUtil.normalize(url, StringUtil.NormalizationType.LOWER);
            String lowerScheme = StringUtil.normalize(schemeHeader, StringUtil.NormalizationType.LOWER);
            if(!lowerUrl.startsWith(lowerScheme))
            {
                int colon = url.indexOf(':');
                if(colon != -1)
                    url = schemeHeader + url.substring(colon);
            }
        }
        // The port is replaced or appended: "h:1" with header "2" gives "h:2", and "h" gives
        // "h:2". Then every occurrence of entries 28 and 4 is removed.
        String portHeader = request.getHeader(strs[18]);
        if(portHeader != null)
        {
            String newHost = null;
            int schemeEnd = url.indexOf(strs[30]);
            String oldHost = url.substring(schemeEnd + 2, url.indexOf("/", schemeEnd + 2));
            int colon = oldHost.indexOf(':');
            if(colon > -1)
                newHost = oldHost.substring(0, colon) + ":" + portHeader;
            else
                newHost = oldHost + ":" + portHeader;
            url = url.replace(oldHost, newHost).replace(strs[28], "").replace(strs[4], "");
        }
        // Only one trailing slash is removed.
        if(url.endsWith("/"))
            url = url.substring(0, url.lastIndexOf('/'));
        return url;
    }

    private static final String reserved;
    /**
     * Within the wrapper this table shadows the filter's table and is decoded with
     * decodeWrapperString. getGatewayUrl, called from here, still reads the filter's table.
     */
    private static final String strs[];

    static 
    {
        // XOR-decoded string table
        reserved = decodeWrapperString("");
        String[] encoded = {
            "|=84?", ";f", ";f", "Ld\012+>c(> )pd\004+?`", ".q|", "Ld\012+>c(> )pd\004+?`", ";f", ";9#68u%- !}'", ";f", "Ld\012+>c(> )pd\0316 9\013-7)",
            ";9#68u%- !}'", ";9#68u%- !}'", "Ld\012+>c(> )pd\0316 9\013-7)", "Ld\012+>c(> )pd\0346#`&", "|=84v;f", "Ld\012+>c(> )pd\0316 9\013-7)", ";f", ";f", "Ld\012+>c(> )pd\034+>`", ";f",
            ";f", ";f", "Ld\0036%s \"% 9\034\036\010", "|=84v;f", ";", ";5ck", "|=84?.fc", ";f", ".}xw", ";f",
            ";f", "|=84?.fc", "A\035\012it", ".fc", ".fc", "d&>0-x(()%z", "d&>0-x(()%z"
        };
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
            decoded[i] = decodeWrapperString(encoded[i]);
        strs = decoded;
    }

}

}
