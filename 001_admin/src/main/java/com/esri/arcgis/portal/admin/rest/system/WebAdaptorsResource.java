/*
 * Serves the admin REST endpoints that list, register, inspect, edit and unregister web adaptors
 * and read or replace their shared configuration. Each handler takes the request's JspObject from
 * baseContext, stores one result object on it, and renders it through buildResponse with a view
 * URI, or through buildErrorResponse on failure. GET handlers for operations that change state
 * only render a post-only page, while the matching POST does the work through the system manager
 * of the SiteManager singleton. After a successful change, HTML clients get a 303 redirect and
 * other formats get a success object. View URIs, breadcrumb paths and JSON keys come from STRINGS,
 * which the static initializer fills before any instance field reads it.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource
{
  /**
   * View URIs handed to buildResponse, which picks the page to render. They are read from STRINGS
   * when each instance is built, which is safe because the static initializer has already run.
   */
  private String rootUrl = STRINGS[7];
  private String registerUrl = STRINGS[8];
  private String webAdaptorUrl = STRINGS[9];
  private String editUrl = STRINGS[11];
  private String unregisterUrl = STRINGS[6];
  private String configUrl = STRINGS[10];
  private String updateConfigUrl = STRINGS[12];
  /**
   * Shared by all instances. When it is nonzero, the HTML GET pages for config update and edit
   * show the post-only notice instead of the loaded object.
   */
  public static int counter;
  /**
   * Decoded constants indexed by position. Each handler uses fixed indexes, so reordering the
   * encoded array changes which literal every call site gets.
   */
  private static final String[] STRINGS;
  
  static
  {
    // each entry is masked with a repeating five-character XOR key
    String[] encoded = {
      "lFgF\011}HEH\030{QWK\017qM`]", "mZwZ\011s\014sK\016\177Ge^\030qQw", "", "{GmZ", "1P}]\030{N+Y\011|B`O\034jLv]C", "1P}]\030{N+Y\011|B`O\034jLv]C", "", "", "", "",
      "", "", "", "1P}]\030{N+Y\011|B`O\034jLv]C}LjH\005y", "", "1VtJ\015jF", "1P}]\030{N+Y\011|B`O\034jLv]C}LjH\005y", "", "1P}]\030{N+Y\011|B`O\034jLv]C}LjH\005y", "",
      "iFfo\010\177SpA\036m", "1P}]\030{N+Y\011|B`O\034jLv]C", "1P}]\030{N+Y\011|B`O\034jLv]", "", "1QaI\005mWa\\", "1P}]\030{N+Y\011|B`O\034jLv]", "1", "", "", "mZwZ\011s\014sK\016\177Ge^\030qQw\001\017qMbG\013",
      "kMvK\013wPpK\036", "", "1P}]\030{N+Y\011|B`O\034jLv]C", "1P}]\030{N+Y\011|B`O\034jLv]C", "mZwZ\011s\014sK\016\177Ge^\030qQw", "lFgF\011}HEH\030{QWK\017qM`]", "iFfo\010\177SpA\036", "vWp^\037", "mKe\\\011zhaW", "wG",
      "mZwZ\011s\014sK\016\177Ge^\030qQw"
    };
    // The output keeps the same length and order, so STRINGS[n] is always the decoded form of
    // encoded[n].
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      STRINGS[index] = decode(encoded[index]);
    }
  }
  
  /**
   * Flips each character with XOR against a key picked by its position, so running it twice on a
   * string gives the original back.
   */
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    for (int pos = 0; pos < chars.length; pos++)
    {
      int key;
      // The key cycles every five characters. For example, position 7 gives 7 % 5 = 2 and key 4,
      // and position 5 gives 0 and key 30.
      switch (pos % 5)
      {
        case 0:
          key = 30;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 46;
          break;
        default:
          key = 108;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
    }
    // Interning makes every decoded constant share one canonical String instance.
    return new String(chars).intern();
  }
  
  @GET
  public Response getRoot()
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    // Adds the base breadcrumbs before any handler-specific crumb is put on the same JspObject.
    buildResourceBreadcrumbs();
    try
    {
      // Checks that a site is configured before any lookup. Only URISyntaxException is caught
      // below, so any other exception from these calls leaves the method.
      SiteManager.getInstance().assertSiteConfigured();
      
      WebAdaptor[] webAdaptorArray = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
      // Wraps the adaptor array as a list together with a fixed label from STRINGS for the list
      // view.
      jspData.setObject(new WebAdaptorInfos(Arrays.asList(webAdaptorArray), STRINGS[20]));
      return buildResponse(null, new URI(rootUrl), jspData).build();
    }
    catch (URISyntaxException ex)
    {
      jspData.setObject(ex);
      return buildErrorResponse(jspData).build();
    }
  }
  
  @POST
  public Response getRootForm()
    throws URISyntaxException
  {
    // The POST variant delegates so both verbs render the same list.
    return getRoot();
  }
  

  @Path("/register")
  @GET
  public Response getRegisterWebAdaptor()
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      String eTag = "";
      // The GET form never registers anything. It only tells the client that registration needs a
      // POST.
      jspData.setObject(AdminMacros.postOnlyRequest());
      jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[22] + STRINGS[24], STRINGS[23]);
      // An empty entity tag is sent with the form page.
      return buildResponse(new EntityTag(eTag), new URI(registerUrl), jspData).build();
    }
    catch (URISyntaxException ex)
    {
      jspData.setObject(ex);
      return buildErrorResponse(jspData).build();
    }
  }
  
  @Path("/register")
  @POST
  public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort)
    throws URISyntaxException, SiteCreationException
  {
    JspObject jspData = baseContext.getJspObject();
    URI uri = null;
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      // All four text fields are passed through sanitize before any of them reaches WebAdaptor.
      // The ports are plain ints bound by JAX-RS.
      webAdaptorURL = sanitize(webAdaptorURL);
      machineName = sanitize(machineName);
      machineIP = sanitize(machineIP);
      description = sanitize(description);
      
      WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
      webAdaptor.setHttpPort(httpPort);
      webAdaptor.setHttpsPort(httpsPort);
      webAdaptor.setDescription(description);
      // Registration happens before any response branch, so the redirect and both JSON replies all
      // describe an adaptor that is already stored.
      SiteManager.getInstance().getSystemManager().registerWebAdaptor(webAdaptor, true);
      jspData.setObject(AdminMacros.createOperationSuccessObject());
      // HTML clients are redirected with 303 See Other, so refreshing the result page does not
      // post the form again.
      if (baseContext.getFormat() == Format.HTML) {
        uri = new URI(STRINGS[40]);
        return Response.seeOther(uri).build();
      }
      StringBuffer requestURL = httpServletRequest.getRequestURL();
      // For non-HTML requests, the request URL decides whether the richer reply is sent. A null or
      // empty URL skips straight to the plain success object.
      if ((requestURL != null) && (requestURL.length() > 0))
      {
        try
        {
          String url = requestURL.toString();
          URL reqUrl = new URL(url);
          String protocol = reqUrl.getProtocol();
          // Only when the protocol matches this constant does the reply carry the shared key, the
          // new adaptor's id and its full JSON.
          if (protocol.equalsIgnoreCase(STRINGS[37]))
          {
            WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
            if (wac != null)
            {
              JSONObject respObj = AdminMacros.createOperationSuccessObject();
              respObj.put(STRINGS[38], wac.getSharedKey());
              respObj.put(STRINGS[39], webAdaptor.getId());
              respObj.put(STRINGS[36], webAdaptor.toJSON());
              jspData.setObject(respObj);
              return buildResponse(null, new URI(rootUrl), jspData).build();
            }
            else
            {
              // Caught by the catch just below, so a missing config still ends in the plain
              // success response rather than an error.
              throw new ResourceNotFoundException();
            }
          }
        }
        catch (Exception error)
        {
          // falls back to the plain success response
        }
      }
      
      uri = new URI(rootUrl);
      return buildResponse(null, uri, jspData).build();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
      return buildErrorResponse(jspData).build();
    }
  }
  

  @Path("/config")
  @GET
  public Response getWebAdaptorConfig()
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
      if (wac != null)
      {
        jspData.setObject(wac);
        jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[18], STRINGS[19]);
        return buildResponse(null, new URI(configUrl), jspData).build();
      }
      // A null config becomes ResourceNotFoundException, which the catch turns into an error
      // response. That catch also covers URISyntaxException from building the view URI.
      throw new ResourceNotFoundException();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  

  @Path("/{id}")
  @GET
  public Response webAdaptor(@PathParam("id") String id)
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
      if (wa != null)
      {
        jspData.setObject(wa);
        // The crumb path is the context path, a fixed prefix and the raw id, and the id also
        // serves as its label.
        jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[21] + id, id);
        return buildResponse(null, new URI(webAdaptorUrl), jspData).build();
      }
      throw new ResourceNotFoundException();
    }
    catch (Exception error)
    {
      URI uri = null;
      // JSON clients get a 404 error object rendered through the normal view instead of the error
      // page. For example, an unknown id yields that 404 body carrying the exception message.
      if (baseContext.getFormat() == Format.JSON)
      {
        jspData.setObject(AdminMacros.createJSONErrorObject(error.getMessage(), 404, null));
        // Building this URI inside the catch can itself throw URISyntaxException, which the method
        // declares.
        uri = new URI(webAdaptorUrl);
        return buildResponse(null, uri, jspData).build();
      }
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  


  @Path("/{id}")
  @POST
  public Response getWebAdaptor(@PathParam("id") String id)
    throws URISyntaxException
  {
    // The POST variant delegates so both verbs show the same adaptor.
    return webAdaptor(id);
  }
  

  @Path("/config/update")
  @GET
  public Response getUpdateConfig()
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      // Unlike the other config handlers, this one does not check that a site is configured. In
      // HTML mode the current config is loaded for the form even when it is null.
      if (baseContext.getFormat() == Format.HTML)
      {
        WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
        jspData.setObject(wac);
        if (counter != 0)
        {
          jspData.setObject(AdminMacros.postOnlyRequest());
        }
      }
      else
      {
        // Non-HTML callers are only told that the update needs a POST.
        jspData.setObject(AdminMacros.postOnlyRequest());
      }
      jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[16], STRINGS[14]);
      jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[13] + STRINGS[15], STRINGS[17]);
      return buildResponse(null, new URI(updateConfigUrl), jspData).build();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  

  @Path("/config/update")
  @POST
  public Response updateConfig(@FormParam("webAdaptorsConfig") String wacs)
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      // The raw JSON is sanitized before parsing. A parse or update failure falls to the catch and
      // becomes an error response, and no site check is made first.
      wacs = sanitize(wacs);
      WebAdaptorConfig wac = WebAdaptorConfig.fromJSONString(wacs);
      SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(wac);
      jspData.setObject(AdminMacros.createOperationSuccessObject());
      // As with the other writes, HTML clients get a 303 redirect and other formats get the
      // success object rendered with the config view.
      if (baseContext.getFormat() == Format.HTML)
      {
        URI uri = new URI(STRINGS[29]);
        return Response.seeOther(uri).build();
      }
      return buildResponse(null, new URI(configUrl), jspData).build();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  

  @Path("/{id}/edit")
  @GET
  public Response getEditWebAdaptor(@PathParam("id") String id)
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      // Only HTML requests look the adaptor up. An unknown id then throws and yields the error
      // page, while other formats get the post-only notice without any lookup.
      if (baseContext.getFormat() == Format.HTML)
      {
        WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
        if (wa != null)
        {
          jspData.setObject(wa);
          jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[4] + id, id);
          // The second crumb path is prefix, id, a slash and a fixed segment from STRINGS.
          jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[5] + id + "/" + STRINGS[3], STRINGS[2]);
          if (counter != 0)
          {
            jspData.setObject(AdminMacros.postOnlyRequest());
          }
        }
        else {
          throw new ResourceNotFoundException();
        }
      }
      else
      {
        jspData.setObject(AdminMacros.postOnlyRequest());
      }
      String eTag = "";
      return buildResponse(new EntityTag(eTag), new URI(editUrl), jspData).build();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  

  @Path("/{id}/edit")
  @POST
  public Response editWebAdaptor(@PathParam("id") String id, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("URL") String URL, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort)
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      machineName = sanitize(machineName);
      machineIP = sanitize(machineIP);
      description = sanitize(description);
      URL = sanitize(URL);
      
      // Builds a full replacement from the path id and every form field, so an omitted form field
      // is sent on as null for the text fields or as 0 for the int ports.
      WebAdaptor webAdaptor = new WebAdaptor(id, machineName, machineIP, description, URL, httpPort, httpsPort);
      SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, true);
      JSONObject opSuccessCode = AdminMacros.createOperationSuccessObject();
      // Adds a fixed numeric entry under a key from STRINGS to the success object before it is
      // rendered.
      opSuccessCode.put(STRINGS[0], 15);
      jspData.setObject(opSuccessCode);
      
      if (baseContext.getFormat() == Format.HTML)
      {
        URI uri = new URI(STRINGS[1]);
        return Response.seeOther(uri).build();
      }
      return buildResponse(null, new URI(rootUrl), jspData).build();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  
  @Path("/{id}/unregister")
  @GET
  public Response getUnregisterWebAdaptor(@PathParam("id") String id)
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    
    buildResourceBreadcrumbs();
    try
    {
      // This post-only notice is replaced below by the adaptor when the id is found, or by the
      // error when it is not. No site check is made here.
      jspData.setObject(AdminMacros.postOnlyRequest());
      WebAdaptor wa = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
      if (wa != null)
      {
        jspData.setObject(wa);
        jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[32] + id, id);
        jspData.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[33] + id + "/" + STRINGS[30], STRINGS[31]);
        // Uses an empty entity tag, the same as the register form.
        return buildResponse(new EntityTag(""), new URI(unregisterUrl), jspData).build();
      }
      throw new ResourceNotFoundException();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  

  @Path("/{id}/unregister")
  @POST
  public Response unregisterWebAdaptor(@PathParam("id") String id)
    throws URISyntaxException
  {
    JspObject jspData = baseContext.getJspObject();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      // The site check runs first, so nothing is unregistered when no site is configured. Any
      // exception from either call becomes an error response.
      SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(id);
      JSONObject opSuccessCode = AdminMacros.createOperationSuccessObject();
      // Adds a fixed numeric entry to the success object, as editWebAdaptor does with a different
      // key and value.
      opSuccessCode.put(STRINGS[35], 10);
      jspData.setObject(opSuccessCode);
      
      if (baseContext.getFormat() == Format.HTML)
      {
        URI uri = new URI(STRINGS[34]);
        return Response.seeOther(uri).build();
      }
      return buildResponse(null, new URI(rootUrl), jspData).build();
    }
    catch (Exception error)
    {
      jspData.setObject(error);
    }
    return buildErrorResponse(jspData).build();
  }
  
  /**
   * Called at the start of the GET handlers and of updateConfig, but not by the register, edit or
   * unregister POSTs, which redirect or return data only.
   */
  @Override
  public void buildResourceBreadcrumbs()
  {
    // Puts two fixed crumbs under the request's context path, so their paths follow whatever path
    // the admin app is deployed at.
    baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[26], STRINGS[28]);
    baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[25], STRINGS[27]);
  }
}
