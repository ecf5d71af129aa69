/*
 * The portal comes up the first time any test touches this class, because SERVER is a static field
 * whose initializer wipes the portal home and starts PortalServer before a request can go out. get
 * and post wrap request for the admin context. Both add f=json and parse the reply body as JSON,
 * so error statuses reach the tests as JSON fields such as code rather than as exceptions. request
 * is the raw path, which tests also call directly. It returns status, headers and body, leaves
 * redirects unfollowed, and accepts any certificate on HTTPS.
 */
package com.esri.gw;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

// Starts the portal as PortalServer assembles it, once per test class (surefire forks a JVM per class), on a new
// portal home under target/, and talks to it over HTTP.
public class PortalTestServer
{
  /**
   * The build has to pass portal.httpPort and portal.httpsPort as system properties; a missing one
   * leaves the text null where the port should be.
   */
  public static final String HTTP = "http://localhost:" + System.getProperty("portal.httpPort");
  public static final String HTTPS = "https://localhost:" + System.getProperty("portal.httpsPort");
  public static final String ADMIN = HTTP + PortalServer.ADMIN_CONTEXT;
  /**
   * A failure in start() is thrown from this initializer, so the first use of the class fails with
   * ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
   */
  public static final PortalServer SERVER = start();

  private static PortalServer start()
  {
    try
    {
      File home = new File(PathFinder.getPortalHome());
      if (home.exists())
      {
        // Paths are sorted in reverse so children come before their parents, because a directory
        // can be deleted only once it is empty: home/a/b.txt goes before home/a, which goes before
        // home itself. The results of File.delete are ignored, so a file that cannot be deleted
        // stays without stopping the start.
        try (Stream<Path> paths = Files.walk(home.toPath()))
        {
          paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
      }
      PortalServer server = new PortalServer();
      server.start();
      return server;
    }
    catch (Exception ex)
    {
      // Checked failures are wrapped because a static initializer may not throw checked
      // exceptions.
      throw new IllegalStateException(ex);
    }
  }

  public static JSONObject get(String path) throws IOException
  {
    // The format parameter either joins an existing query with & or starts one with ?. So
    // get("/a") asks for ADMIN + "/a?f=json", and get("/a?b=1") asks for ADMIN + "/a?b=1&f=json".
    // A body that is not JSON makes the JSONObject constructor throw.
    return new JSONObject(request("GET", ADMIN + path + (path.contains("?") ? "&" : "?") + "f=json", null).body);
  }

  public static JSONObject post(String path, String... params) throws IOException
  {
    // params alternate name and value, and only the values are URL-encoded as UTF-8, so post("/x",
    // "d", "a b") sends f=json&d=a+b. An odd count of params runs past the end of the array after
    // the last name.
    StringBuilder form = new StringBuilder("f=json");
    for (int i = 0; i < params.length; i += 2)
    {
      form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    return new JSONObject(request("POST", ADMIN + path, form.toString()).body);
  }

  public static Reply request(String method, String url, String form, String... headers) throws IOException
  {
    // headers alternate name and value like post's params; form, when not null, becomes a
    // URL-encoded request body.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    if (connection instanceof HttpsURLConnection)
    {
      trustAll((HttpsURLConnection) connection);
    }
    // Redirects are left unfollowed so that a 303 and its Location header reach the caller.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2)
    {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (form != null)
    {
      // Output has to be enabled before getOutputStream, and the body is written and closed before
      // getResponseCode reads the reply.
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream())
      {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    // For a status of 400 or more getInputStream throws, so the body is read from the error stream
    // instead; that stream can be null when the reply has no body, which gives an empty string.
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
    {
      return new Reply(status, connection.getHeaderFields(), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /**
   * Sets, on this connection only rather than as the JVM default, a trust manager whose checks
   * accept every certificate chain and a host name verifier that accepts every host.
   */
  private static void trustAll(HttpsURLConnection connection)
  {
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {new X509TrustManager()
      {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
          return new X509Certificate[0];
        }
      }}, null);
      connection.setSSLSocketFactory(context.getSocketFactory());
      connection.setHostnameVerifier((host, session) -> true);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  public static class Reply
  {
    public final int status;
    public final Map<String, java.util.List<String>> headers;
    public final String body;

    Reply(int status, Map<String, java.util.List<String>> headers, String body)
    {
      this.status = status;
      this.headers = headers;
      this.body = body;
    }

    /**
     * Returns only the first value of the header, or null when the reply has nothing under that
     * exact key.
     */
    public String header(String name)
    {
      return headers.containsKey(name) ? headers.get(name).get(0) : null;
    }
  }
}
