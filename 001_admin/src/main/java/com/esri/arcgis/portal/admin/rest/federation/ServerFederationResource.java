/*
 * Serves the /federation/servers endpoints that list, register, inspect, validate, update and
 * remove servers federated with the portal. Each handler takes the per-request JspObject from
 * baseContext, sets its object and breadcrumbs, and passes it to the inherited buildResponse with
 * a template URI held in an instance field. When it catches an exception, it passes the object to
 * buildErrorResponse instead. Every server lookup and change goes through the federation manager
 * of the SiteManager singleton, and most handlers call assertSiteConfigured first. All three POST
 * handlers send HTML clients a 303 redirect and other formats a success JSON object.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.federation.Servers;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * REST resource class for ArcGIS Portal provider for server federation.
 */
@Path("/federation/servers")
public class ServerFederationResource extends AdminBaseResource {

  /**
   * These initializers read the static table that the static initializer fills when the class
   * loads, before any instance exists. That is why the table can be declared at the bottom of the
   * class and still be ready here.
   */
  private String baseUri = strings[1];
  private String serverUri = strings[3];
  private String federateUri = strings[6];
  private String updateUri = strings[5];
  private String unfederateUri = strings[0];
  private String validateAllUri = strings[4];
  private String validateServerUri = strings[2];

  public ServerFederationResource() {
    super();
    // flag is static, so this inversion affects every instance. It happens on each construction
    // once SiteManager.flowCounter is nonzero.
    if (SiteManager.flowCounter != 0) {
      flag = !flag;
    }
  }

  /**
   * Gets the list of servers federated to the portal site.
   */
  @GET
  public Response getRoot() throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // Only URISyntaxException is caught in this method. Any other exception from this check or
      // from the federation manager leaves the method instead of becoming an error body.
      SiteManager.getInstance().assertSiteConfigured();
      Server[] servers = SiteManager.getInstance().getServerFederationManager().getRegisteredServers();
      // Wraps the registered servers in a Servers object, with strings[16] as its second argument,
      // so the template gets one object instead of a raw array.
      body.setObject(new Servers(Arrays.asList(servers), strings[16]));
      return buildResponse(null, new URI(baseUri), body).build();
    } catch (URISyntaxException exc) {
      body.setObject(exc);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Gets the page used to register a new server.
   */
  @Path("/federate")
  @GET
  public Response getFederateServer() throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      body.setObject(AdminMacros.postOnlyRequest());
      // Adds a crumb for this page after the two base crumbs. Its key is the request context path
      // plus a table path, and its value is the label.
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[9], strings[8]);
      return buildResponse(null, new URI(federateUri), body).build();
    } catch (URISyntaxException exc) {
      body.setObject(exc);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Registers a new server.
   */
  @Path("/federate")
  @POST
  public Response postFederateServer(@FormParam("url") String url, @FormParam("adminUrl") String adminUrl, @FormParam("username") String username, @FormParam("password") String password) throws URISyntaxException, SiteCreationException {
    JspObject body = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // The federation manager does the registration with the given URLs and credentials. Any
      // failure, including SiteCreationException, is caught below and rendered as an error body.
      Server server = SiteManager.getInstance().getServerFederationManager().federateServer(url, adminUrl, username, password);
      JSONObject operationSuccessObject = AdminMacros.createOperationSuccessObject();
      // Puts the id of the new server into the success object so that non-HTML clients can address
      // it right away.
      operationSuccessObject.put(strings[31], server.getId());
      body.setObject(operationSuccessObject);
      // HTML clients get a 303 See Other redirect, so a browser refresh does not resend the form.
      // JSON and other formats get the success object rendered against the base template.
      if (baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(strings[30])).build();
      }
      return buildResponse(null, new URI(baseUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Gets information containing whether all the servers registered with the site are currently valid.
   */
  @Path("/validate")
  @GET
  public Response getValidateAllServers() throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // Validation results for all servers become the response object. This handler does not call
      // assertSiteConfigured.
      body.setObject(SiteManager.getInstance().getServerFederationManager().validateAllServers());
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[11], strings[10]);
      return buildResponse(null, new URI(validateAllUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Gets information about the specified registered server.
   */
  @Path("/{id}")
  @GET
  public Response getServer(@PathParam("id") String id) throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      // A null lookup is turned into ResourceNotFoundException, which the catch below renders
      // through buildErrorResponse like any other failure.
      if (server == null) {
        throw new ResourceNotFoundException();
      }
      body.setObject(server);
      // The crumb key is built from a table path followed by the raw id, and its label is the id
      // itself.
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[7] + id, id);
      return buildResponse(null, new URI(serverUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Gets information containing whether the server specified is currently valid.
   */
  @Path("/{id}/validate")
  @GET
  public Response getValidateServer(@PathParam("id") String id) throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // Looks the server up first so that an unknown id fails before validateServer runs.
      Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      if (server == null) {
        throw new ResourceNotFoundException();
      }
      body.setObject(SiteManager.getInstance().getServerFederationManager().validateServer(server));
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[25] + id, id);
      // Adds a second crumb for the validate page. Its key joins a table prefix, the id and a
      // table suffix.
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[28] + id + strings[26], strings[27]);
      return buildResponse(null, new URI(validateServerUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Gets the page used to update registration information for the specified server.
   */
  @Path("/{id}/update")
  @GET
  public Response getUpdateFederatedServer(@PathParam("id") String id) throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      body.setObject(AdminMacros.postOnlyRequest());
      Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      if (server == null) {
        throw new ResourceNotFoundException();
      }
      // On success the object sent to the template is the server, so the update page can show its
      // current registration.
      body.setObject(server);
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[19] + id, id);
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[18] + id + strings[20], strings[17]);
      return buildResponse(null, new URI(updateUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Updates the registration for a specified registered server.
   */
  @Path("/{id}/update")
  @POST
  public Response postUpdateFederatedServer(@PathParam("id") String id, @FormParam("isHosted") String isHosted, @FormParam("serverRole") String serverRole) throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      if (server == null) {
        throw new ResourceNotFoundException();
      }
      // isHosted and serverRole are passed on as raw form strings. Parsing and checking them is
      // left to the federation manager.
      SiteManager.getInstance().getServerFederationManager().updateFederatedServer(server, isHosted, serverRole);
      JSONObject operationSuccessObject = AdminMacros.createOperationSuccessObject();
      operationSuccessObject.put(strings[32], server.getId());
      body.setObject(operationSuccessObject);
      if (baseContext.getFormat() == Format.HTML) {
        // The HTML redirect target is a table prefix followed by the id, so the browser lands on
        // the page of the updated server.
        return Response.seeOther(new URI(strings[33] + id)).build();
      }
      return buildResponse(null, new URI(baseUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Gets the page used to unregister a specified server.
   */
  @Path("/{id}/unfederate")
  @GET
  public Response getUnfederateServer(@PathParam("id") String id) throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      body.setObject(AdminMacros.postOnlyRequest());
      Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      if (server == null) {
        throw new ResourceNotFoundException();
      }
      // The object shown on the unregister page is the server found by id. The POST handler below
      // carries out the removal.
      body.setObject(server);
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[15] + id, id);
      body.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[13] + id + strings[14], strings[12]);
      return buildResponse(null, new URI(unfederateUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Unregisters a specified server from the portal site.
   */
  @Path("/{id}/unfederate")
  @POST
  public Response postUnfederateServer(@PathParam("id") String id) throws URISyntaxException {
    JspObject body = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
      if (server == null) {
        throw new ResourceNotFoundException();
      }
      // The lookup above ensures that only a server known to the manager reaches unfederateServer.
      SiteManager.getInstance().getServerFederationManager().unfederateServer(server);
      body.setObject(AdminMacros.createOperationSuccessObject());
      if (baseContext.getFormat() == Format.HTML) {
        // After removal, HTML clients are redirected to a fixed path from the table, because the
        // page of the removed server can no longer be served.
        return Response.seeOther(new URI(strings[29])).build();
      }
      return buildResponse(null, new URI(baseUri), body).build();
    } catch (Exception e) {
      body.setObject(e);
      return buildErrorResponse(body).build();
    }
  }

  /**
   * Adds the two crumbs shared by every GET page of this resource, then the calling handler adds
   * its own. When the static flag is true, it also increments SiteManager.flowCounter.
   */
  @Override
  public void buildResourceBreadcrumbs() {
    // Reads flag once at entry, so a change made by another instance while the crumbs are added
    // does not change whether the counter is incremented.
    boolean current = flag;
    baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[23], strings[21]);
    baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[24], strings[22]);
    if (current) {
      SiteManager.flowCounter++;
    }
  }

  /**
   * A class-wide switch, inverted by the constructor and read by buildResourceBreadcrumbs.
   */
  public static boolean flag;

  /**
   * Holds the paths, labels and keys used by every handler, indexed by position. It is filled once
   * by the static initializer.
   */
  private static final String[] strings;

  // Decodes the obfuscated string table
  static {
    // Holds 34 entries, one for each slot of the output table. The loop below reads exactly that
    // many entries.
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i", "", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i\030\027~V4\037\006\177",
      "", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i\010\023vZ\"\037\006\177", "", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i", "Q\007tU#\032\027hR2\033", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i", "\015\027hE#\014\001", "", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i",
      "Q\007jW'\012\027", "", "", "Q", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i", "Q\004{_/\032\023nV", "", "Q\024\177W#\014\023nZ)\020]iV4\010\027h@i", "\030\027~V4\037\006s\\(Q\001\177A0\033\000i",
      "\030\027~V4\037\006s\\(Q\001\177A0\033\000i", "\015\027hE#\014;~", "\015\027hE#\014;~", "\030\027~V4\037\006s\\(Q\001\177A0\033\000i\034"
    };
    // The fixed length of 34 sets how many entries are decoded. A shorter encoded array would
    // throw ArrayIndexOutOfBoundsException while the class loads.
    String[] intern = new String[34];
    for (int index = 0; index < intern.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length) {
        char xorKey;
        // The key repeats every five characters and depends only on the position within each
        // entry, so every entry restarts at key 126. For example, the character at position 6 gets
        // 6 % 5 = 1 and uses key 114.
        switch (pos % 5) {
        case 0: xorKey = 126; break;
        case 1: xorKey = 114; break;
        case 2: xorKey = 26; break;
        case 3: xorKey = 51; break;
        default: xorKey = 70; break;
        }
        // XOR with the same key is its own inverse, so each character is restored in place in the
        // copied array.
        chars[pos] = (char) (chars[pos] ^ xorKey);
        ++pos;
      }
      // Interning makes each decoded value share the pooled instance of any equal string literal.
      intern[index] = new String(chars).intern();
    }
    // The table is assigned only after every entry has been decoded.
    strings = intern;
  }
}
