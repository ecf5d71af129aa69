/*
 * Stand-in for ArcGIS Server: the server a portal federates. It keeps a small
 * state (tokens, security config, server role, data items) and answers the
 * admin and rest endpoints the portal calls, in JSON, on 127.0.0.1.
 */
package com.esri.arcgis.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

public class ArcGISServer
{
  private static final Set<String> ROLES = Set.of("STANDALONE", "FEDERATED_SERVER",
      "FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING", "HOSTING_SERVER");

  private final String adminUser;
  private final String adminPassword;
  private final boolean managedGeodatabase;
  private final List<JSONObject> items = new ArrayList<>();
  private final Map<String, String> tokenUsers = new HashMap<>();
  private final Map<String, Long> tokenExpiries = new HashMap<>();
  private final Map<String, BiFunction<String, Map<String, String>, JSONObject>> secured = Map.of(
      "/arcgis/rest/self", (user, p) -> new JSONObject().put("username", user).put("role", "admin"),
      "/arcgis/admin/info", (user, p) -> adminInfo(user),
      "/arcgis/admin/mode", (user, p) -> new JSONObject().put("siteMode", "EDITABLE"),
      "/arcgis/admin/security/config", (user, p) -> getSecurityConfig(),
      "/arcgis/admin/security/config/update", (user, p) -> updateSecurityConfig(p),
      "/arcgis/admin/federation/changeServerRole", (user, p) -> changeServerRole(p),
      "/arcgis/admin/data/findItems", (user, p) -> findItems(p),
      "/arcgis/admin/data/validateDataItem", (user, p) -> validateDataItem(p));
  private JSONObject securityConfig;
  private String serverRole = "STANDALONE";
  private String serverFunction;
  private HttpServer server;

  public ArcGISServer(String adminUser, String adminPassword, boolean managedGeodatabase)
  {
    this.adminUser = adminUser;
    this.adminPassword = adminPassword;
    this.managedGeodatabase = managedGeodatabase;
    securityConfig = new JSONObject()
        .put("authenticationTier", "GIS_SERVER")
        .put("sslEnabled", false)
        .put("httpEnabled", true)
        .put("userStoreConfig", new JSONObject().put("type", "BUILTIN").put("properties", new JSONObject()))
        .put("roleStoreConfig", new JSONObject().put("type", "BUILTIN").put("properties", new JSONObject()));
    if (managedGeodatabase)
    {
      items.add(new JSONObject()
          .put("path", "/enterpriseDatabases/managedDatabase")
          .put("type", "egdb")
          .put("info", new JSONObject()
              .put("isManaged", true)
              .put("dataStoreConnectionType", "serverOnly")
              .put("connectionString",
                  "SERVER=127.0.0.1;INSTANCE=sde:postgresql:127.0.0.1;DBCLIENT=postgresql;DATABASE=gis")));
    }
  }

  public void start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  public String getUrl()
  {
    return "http://127.0.0.1:" + getPort() + "/arcgis";
  }

  public String getAdminUrl()
  {
    return getUrl() + "/admin";
  }

  public void stop()
  {
    server.stop(0);
  }

  public synchronized JSONObject getSecurityConfig()
  {
    return new JSONObject(securityConfig.toString());
  }

  public synchronized String getServerRole()
  {
    return serverRole;
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = new HashMap<>();
    decode(exchange.getRequestURI().getRawQuery(), params);
    decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
    JSONObject answer;
    try
    {
      answer = answer(path, params);
    }
    catch (RuntimeException e)
    {
      answer = error(500, String.valueOf(e.getMessage()));
    }
    int status = answer == null ? 404 : 200;
    if (answer == null)
      answer = error(404, "Not found: " + path);
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  private static void decode(String encoded, Map<String, String> params)
  {
    if (encoded == null || encoded.isEmpty())
      return;
    for (String pair : encoded.split("&"))
    {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  private synchronized JSONObject answer(String path, Map<String, String> params)
  {
    if (path.equals("/arcgis/admin/generateToken"))
      return generateToken(params);
    if (path.equals("/arcgis/rest/info"))
      return restInfo();
    BiFunction<String, Map<String, String>, JSONObject> endpoint = secured.get(path);
    if (endpoint == null)
      return null;
    String token = params.get("token");
    Long expiry = token == null ? null : tokenExpiries.get(token);
    if (expiry == null || expiry < System.currentTimeMillis())
      return error(498, "Invalid token.");
    return endpoint.apply(tokenUsers.get(token), params);
  }

  private JSONObject generateToken(Map<String, String> p)
  {
    if (!adminUser.equals(p.get("username")) || !adminPassword.equals(p.get("password")))
    {
      return new JSONObject().put("error", new JSONObject().put("code", 401)
          .put("message", "Unable to generate token.").put("details", "Invalid username or password."));
    }
    long minutes;
    try
    {
      minutes = Long.parseLong(p.getOrDefault("expiration", "60"));
    }
    catch (NumberFormatException e)
    {
      minutes = 60;
    }
    String token = UUID.randomUUID().toString().replace("-", "");
    long expires = System.currentTimeMillis() + minutes * 60_000L;
    tokenUsers.put(token, p.get("username"));
    tokenExpiries.put(token, expires);
    return new JSONObject().put("token", token).put("expires", expires);
  }

  private JSONObject restInfo()
  {
    // The version is fixed at 11.1 in this stub, whereas ArcGIS Server reports the release that is
    // actually installed.
    JSONObject info = new JSONObject().put("currentVersion", 11.1).put("fullVersion", "11.1.0");
    JSONObject portal = securityConfig.optJSONObject("portalProperties");
    if ("ARCGIS_PORTAL".equals(securityConfig.optString("authenticationTier")) && portal != null)
      info.put("owningSystemUrl", portal.opt("portalUrl"));
    return info.put("authInfo", new JSONObject().put("isTokenBasedSecurity", true)
        .put("tokenServicesUrl", getAdminUrl() + "/generateToken"));
  }

  private JSONObject adminInfo(String user)
  {
    return new JSONObject().put("currentVersion", 11.1).put("fullVersion", "11.1.0")
        .put("loggedInUser", user).put("serverRole", serverRole);
  }

  private JSONObject updateSecurityConfig(Map<String, String> p)
  {
    JSONObject config = parse(p.get("securityConfig"));
    if (config == null)
      return error(400, "Parameter securityConfig is missing or not a JSON object.");
    securityConfig = config;
    return success();
  }

  private JSONObject changeServerRole(Map<String, String> p)
  {
    String role = p.get("serverRole");
    if (role == null || !ROLES.contains(role))
      return error(400, "Unknown server role: " + role);
    if (role.equals("HOSTING_SERVER") && !managedGeodatabase)
      return error(400, "A hosting server needs a managed enterprise geodatabase.");
    serverRole = role;
    serverFunction = p.get("serverFunction");
    return success();
  }

  private JSONObject findItems(Map<String, String> p)
  {
    String parentPath = p.get("parentPath");
    if (parentPath == null || parentPath.isEmpty())
      return error(400, "Parameter parentPath is required.");
    String types = p.get("types");
    List<String> wanted = types == null || types.isBlank() ? null : Arrays.asList(types.trim().split("\\s*,\\s*"));
    JSONArray found = new JSONArray();
    for (JSONObject item : items)
    {
      if (item.getString("path").startsWith(parentPath + "/")
          && (wanted == null || wanted.contains(item.getString("type"))))
        found.put(item);
    }
    return new JSONObject().put("items", found);
  }

  private JSONObject validateDataItem(Map<String, String> p)
  {
    JSONObject item = parse(p.get("item"));
    if (item == null)
      return error(400, "Parameter item is missing or not a JSON object.");
    String path = item.optString("path");
    for (JSONObject held : items)
    {
      if (held.getString("path").equals(path) && held.getString("type").equals(item.optString("type")))
        return success();
    }
    return error(400, "Data item " + path + " is not valid.");
  }

  private static JSONObject parse(String json)
  {
    try
    {
      return json == null ? null : new JSONObject(json);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  private static JSONObject success()
  {
    return new JSONObject().put("status", "success");
  }

  private static JSONObject error(int code, String message)
  {
    return new JSONObject().put("status", "error").put("messages", new JSONArray().put(message)).put("code", code);
  }

  public static void main(String[] args) throws IOException
  {
    if (args.length < 3)
    {
      System.err.println("Usage: ArcGISServer <port> <adminUser> <adminPassword> [managed]");
      System.exit(1);
    }
    ArcGISServer server = new ArcGISServer(args[1], args[2], args.length > 3 && args[3].equals("managed"));
    server.start(Integer.parseInt(args[0]));
    System.out.println("ArcGIS Server stand-in at " + server.getUrl());
    System.out.println("Admin at " + server.getAdminUrl());
  }
}
