/*
 * Wraps HTTP calls to a server's token, REST, admin, data-item, federation and security endpoints.
 * Most methods join a relative path onto a base URL through baseUrl, send f=json, and where an
 * AccessInfo is given they also send its token as a parameter and its referer as a Referer header.
 * Each method then reads the response stream into a string, parses it as JSON and passes it
 * through HttpClient.assertResponseSuccess before wrapping or returning it, closing the stream in
 * a finally block. Callers first obtain an AccessInfo from generateToken and pass it to the other
 * calls; the class keeps no per-instance state.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.admin.AdminMessages;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerClient {
  /**
   * Relative endpoint paths, resolved against whatever base URL the caller passes; baseUrl
   * supplies the joining slash, so a base of "host/x" plus ADMIN_INFO_URL yields "host/x/info".
   */
  public static final String GENERATE_TOKEN_URL = "generateToken" ;
  public static final String REST_INFO_URL      = "rest/info";
  public static final String REST_SELF_URL      = "rest/self";
  public static final String ADMIN_INFO_URL     = "info";
  public static final String ADMIN_SITE_MODE_URL = "mode";
  public static final String SECURITY_CONFIG_URL = "security/config";
  public static final String SECURITY_CONFIG_UPDATE_URL = "security/config/update";
  public static final String CHANGE_SERVER_ROLE = "federation/changeServerRole";
  public static final String FIND_ITEMS_URL  = "data/findItems";
  public static final String VALIDATE_ITEM_URL  = "data/validateDataItem";
  
  private static final Logger logger = LoggerFactory.getPortalAdminLogger();
  
          
  /**
   * Convenience overload that passes a fixed expiration of 60 to the four-argument version.
   */
  public AccessInfo generateToken(String serverUrl,
                                  String username,
                                  String password) throws Exception {
    return generateToken(serverUrl,username,password, 60L);
  }
                          
  /**
   * Requests a token with a POST and returns an AccessInfo carrying that token and the default
   * referer.
   */
  public AccessInfo generateToken(String serverUrl,
                                  String username,
                                  String password,
                                  long expiration) throws Exception {

    Map<String, String>postData = new HashMap<String, String>();
    postData.put("username", username);
    postData.put("password", password);
    // The same DefaultReferer.value is stored in the returned AccessInfo, so later calls send a
    // Referer header that matches the referer this token was requested with.
    postData.put("referer",DefaultReferer.value);
    postData.put("expiration", String.valueOf(expiration));
    postData.put("f", "json");
    String url    = baseUrl(serverUrl) + GENERATE_TOKEN_URL;
    try {
      // No extra headers are sent here, since no AccessInfo exists yet.
      String response = StreamUtil.readStringFromStream(HttpClient.post(url, postData, null));
      JSONObject json = new JSONObject(response);
      // Only an error code of 401 gets the dedicated invalid-credentials message; its details list
      // starts with the server's message, followed by the server's own details.
      HttpException httpException = HttpClient.getHttpException(json);
      if(httpException != null && httpException.getErrorCode() == 401)
      {
        List<String> details = new ArrayList<String>();
        details.add( httpException.getMessage() );
        details.addAll( httpException.getDetails() );
        throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), httpException.getCause(), details.toArray(new String[details.size()]));
      }
      // Any other error reported in the body is left to the general success check.
      HttpClient.assertResponseSuccess(json, url);
      return new AccessInfo().setReferer(DefaultReferer.value).setToken(json.getString("token"));
    } catch (HttpException httpException) {
      throw httpException;
    }catch (Exception e) {
      throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(serverUrl, username, e.getLocalizedMessage() ), e);
    }
  }
  
  /**
   * Fetches rest/self using the caller's token and referer, and wraps the checked JSON in
   * ServerRestSelfJson.
   */
  public ServerRestSelfJson getServerRestSelf(String serverUrl, AccessInfo ai) throws Exception{
    InputStream is        = null;
    try{
      String url              =  baseUrl(serverUrl) + REST_SELF_URL;

      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",ai.getReferer());

      is                         = HttpClient.get(url, params, headers);
      // A null stream from HttpClient.get is reported as a failure to get the URL rather than
      // passed on to the string reader.
      if (is == null) {
          throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
      }
      String responseStr         = StreamUtil.readStringFromStream(is);
      JSONObject selfJSON        = new JSONObject(responseStr);

      HttpClient.assertResponseSuccess(selfJSON, url);
      
      // The JSON is serialised again with toString and handed to the wrapper as a string.
      return new ServerRestSelfJson(selfJSON.toString());
    } 
    finally{

      // The stream is closed on both the return path and the exception path; a failure to close is
      // swallowed so it cannot replace the result or the original exception.
      if (is != null){
        try {
            is.close();
        } catch (IOException e) {
            // ignore
        }  
      }
    }
  }
  
  /**
   * @return the server's security configuration
   * @throws Exception
   */
  public ServerSecurityConfigJson getSecurityConfig(String serverUrl,
                                                    AccessInfo ai) throws Exception
  {
    // Reads security/config with the caller's token and referer; the same null-stream check and
    // close-in-finally pattern applies as in the other getters.
    InputStream is = null;
    try
    {
      String url = baseUrl(serverUrl) + SECURITY_CONFIG_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",ai.getReferer());
      is = HttpClient.get(url, params, headers);
      if (is == null) {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
      }
      String responseStr = StreamUtil.readStringFromStream(is);
      JSONObject http = new JSONObject(responseStr);
      HttpClient.assertResponseSuccess(http, url);
      return new ServerSecurityConfigJson(http.toString());
    } finally {
      if (is != null)
      {
        try {
          is.close();
        }
        catch (IOException e) {
          // ignore
        }
      }
    }
  }
  

  /**
   * The only call that sends no token: rest/info is fetched with just f=json and the default
   * referer, so it can run before any token exists.
   */
  public ServerRestInfoJson getServerRestInfo(String serviceUrl) throws Exception {
    InputStream is = null;
    try{
      String url = baseUrl(serviceUrl) + REST_INFO_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("f", "json");
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",DefaultReferer.value);
      is = HttpClient.get(url, params, headers);
      if (is == null) {
          throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
      }
      String responseStr  = StreamUtil.readStringFromStream(is);
      JSONObject http     = new JSONObject(responseStr);

      HttpClient.assertResponseSuccess(http, url);
      return new ServerRestInfoJson(http.toString());
    }
    finally{
      if (is != null){
        try {
          is.close();
        }
        catch (IOException e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * Fetches the admin info endpoint under the given admin URL, authenticated by the caller's
   * AccessInfo.
   */
  public ServerAdminInfoJson getServerAdminInfo(String adminUrl, AccessInfo ai) throws Exception {
    InputStream is = null;
    try{
      String url = baseUrl(adminUrl) + ADMIN_INFO_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",ai.getReferer());
      is = HttpClient.get(url, params, headers);
      if (is == null) {
          throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
      }
      String responseStr  = StreamUtil.readStringFromStream(is);
      JSONObject http     = new JSONObject(responseStr);

      HttpClient.assertResponseSuccess(http, url);
      return new ServerAdminInfoJson(http.toString());
    }
    finally{
      if (is != null){
        try {
          is.close();
        }
        catch (IOException e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * Lists the items under the /enterpriseDatabases parent path and returns the first one whose
   * type equals the egdb item type's string form.
   */
  public ServerDataItemJson getEgdbManagedDataItem(String adminUrl, AccessInfo ai) throws Exception {
    InputStream is = null;
    try
    {
      // Find the first data item of the enterprise geodatabase type
      String url = baseUrl(adminUrl) + FIND_ITEMS_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");
      params.put("parentPath", "/enterpriseDatabases");
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",ai.getReferer());
      is = HttpClient.get(url, params, headers);
      // Here the null check is written the other way round: a stream is parsed, and a null stream
      // falls through to the else branch and its exception.
      if (is != null)
      {
        String responseStr = StreamUtil.readStringFromStream(is);
        JSONObject http = new JSONObject(responseStr);
        HttpClient.assertResponseSuccess(http, url);
        JSONArray data = http.getJSONArray("items");
        for (int i = 0; i < data.length(); i++)
        {
          // Reads the i-th element of the items array and parses it into a ServerDataItemJson so
          // its type can be compared.
          ServerDataItemJson dataItem = new ServerDataItemJson(http.getJSONArray("items").getJSONObject(i).toString());
          // For items typed X, egdb, egdb, the loop returns the second item and never reads the
          // third.
          if (dataItem.getType().equals(ServerDataItemJson.ItemType.egdb.toString()))
          {
            return dataItem;
          }
        }
        // Reached when the items array is empty or none of its items has the egdb type; callers
        // must handle the null.
        return null;
      }
      else
      {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
      }
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
  }
  
  public ServerSiteModeJson getSiteMode(String adminUrl, AccessInfo ai) throws Exception {
    InputStream is = null;
    try{
      String url = baseUrl(adminUrl) + ADMIN_SITE_MODE_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",ai.getReferer());
      is = HttpClient.get(url, params, headers);
      if (is == null) {
          throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));
      }
      String responseStr  = StreamUtil.readStringFromStream(is);
      JSONObject http     = new JSONObject(responseStr);

      HttpClient.assertResponseSuccess(http, url);
      return new ServerSiteModeJson(http.toString());
    }
    finally{
      if (is != null){
        try {
          is.close();
        }
        catch (IOException e) {
          // ignore
        }
      }
    }
  }
  
  /**
   * Posts the item's string form to validateDataItem and reports whether the server called it
   * valid.
   */
  public boolean validateDataItem(String adminUrl, AccessInfo ai, ServerDataItemJson dataItem) throws Exception
  {
    InputStream is = null;
    try
    {
      String url = baseUrl(adminUrl) + VALIDATE_ITEM_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("item", dataItem.toString());
      params.put("f", "json");
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer",ai.getReferer());
      is = HttpClient.post(url, params, headers);
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
      }
      String responseStr = StreamUtil.readStringFromStream(is);
      JSONObject http = new JSONObject(responseStr);
      // Errors the server reports in the body surface as exceptions from the success check. A
      // false result therefore means the response passed that check but carried no status of
      // "success".
      try
      {
        HttpClient.assertResponseSuccess(http, url);
      }
      catch(IOException e)
      {
        throw e;
      }
      // The status value must equal the string "success" exactly, so a missing status or any other
      // value gives false.
      if (http.has("status") && http.get("status").equals("success"))
      {
        return true;
      }
      return false;
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
  
  }
  
  /**
   * Unlike the other calls, the URL is used exactly as given, without baseUrl, so the caller
   * supplies the full endpoint URL; only the token and f=json are posted.
   */
  public JSONObject urlPostToServer(String url, AccessInfo ai) throws Exception{
    InputStream is = null;
    try{
      Map<String, String> params  = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f",        "json");

      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer", ai.getReferer() );

      is                       = HttpClient.post(url, params, headers);
      if (is == null) {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
      }
      String responseStr       = StreamUtil.readStringFromStream(is);
      JSONObject http          = new JSONObject(responseStr);

      HttpClient.assertResponseSuccess(http, url);
      return http;
    } 
    finally{
      if (is != null){
        try {
            is.close();
        } catch (IOException e) {
            // ignore
        }
      }
    }
  }
  
  /**
   * @return the server's response to the role change
   * @throws Exception
   */
  public JSONObject changeServerRole(ServerRole serverRole, String serverFunction, String serverUrl, AccessInfo ai) throws Exception
  {
    // Posts the role as the string form of the ServerRole value and returns the checked response
    // JSON unchanged.
    InputStream is = null;
    try
    {
      String url = baseUrl(serverUrl) + CHANGE_SERVER_ROLE;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");
      params.put("serverRole", serverRole.toString());
      // A null or empty serverFunction is left out entirely, so the request then carries only the
      // token, f and serverRole.
      if (serverFunction != null && !serverFunction.isEmpty())
      {
        params.put("serverFunction", serverFunction);
      }
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer", ai.getReferer());
      is = HttpClient.post(url, params, headers);
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
      }
      String responseStr = StreamUtil.readStringFromStream(is);
      JSONObject http = new JSONObject(responseStr);
      HttpClient.assertResponseSuccess(http, url);
      return http;
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e) {
          // ignore...
        }
      }
    }
  }
  
  /**
   * Posts a security configuration update given as a JSON string and returns the checked response.
   */
  public JSONObject updateSecurityConfig(String serverUrl, AccessInfo ai, String securityConfigJsonStr) throws Exception
  {
    InputStream is = null;
    try
    {
      String url = baseUrl(serverUrl) + SECURITY_CONFIG_UPDATE_URL;
      Map<String, String> params = new HashMap<String, String>();
      params.put("token", ai.getToken());
      params.put("f", "json");
      // When securityConfigJsonStr is null, the securityConfig parameter is omitted and only the
      // token and f are posted.
      if (securityConfigJsonStr != null)
      {
        params.put("securityConfig", securityConfigJsonStr);
      }
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Referer", ai.getReferer());
      is = HttpClient.post(url, params, headers);
      if (is == null)
      {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
      }
      String responseStr = StreamUtil.readStringFromStream(is);
      JSONObject http = new JSONObject(responseStr);
      HttpClient.assertResponseSuccess(http, url);
      return http;
    }
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e) {
          // ignore...
        }
      }
    }
  } 
  
  /**
   * Appends a slash only when one is missing: "host/x" becomes "host/x/" and "host/x/" is returned
   * unchanged. A null host throws NullPointerException from endsWith.
   */
  private static String baseUrl(String host){
    return host + (host.endsWith("/") ? "" : "/");
  }
  
}
