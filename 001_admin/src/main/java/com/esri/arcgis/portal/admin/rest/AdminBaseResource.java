/*
 * Base for admin REST resources. When the container injects the request, it records the output
 * format named by the f parameter, and render turns a JspObject into a response in that format.
 * JSON is returned as is, pretty JSON is indented by two spaces, and any other format becomes a
 * small HTML page with breadcrumb links and the pretty JSON in a pre block. Throwables are first
 * mapped to error JSON with an HTTP-style code. Subclasses also get helpers that strip angle
 * brackets and require alphanumeric values.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public abstract class AdminBaseResource
{
  protected BaseContext baseContext;
  protected HttpServletRequest httpServletRequest;

  /**
   * Runs once per request through JAX-RS injection. baseContext stays null until then, so render
   * must not run before it.
   */
  @Context
  public void setHttpServletRequest(HttpServletRequest request)
  {
    httpServletRequest = request;
    baseContext = new BaseContext(request.getParameter("f"));
  }

  public abstract void buildResourceBreadcrumbs();

  protected ResponseBuilder buildResponse(EntityTag eTag, URI view, JspObject jspObject)
  {
    ResponseBuilder builder = render(jspObject);
    // The entity tag is attached only when one is given.
    return eTag != null ? builder.tag(eTag) : builder;
  }

  protected ResponseBuilder buildErrorResponse(JspObject jspObject)
  {
    return render(jspObject);
  }

  protected String sanitize(String value)
  {
    // Removes every < and >, e.g. "a<b>c" becomes "abc"; null stays null.
    return value == null ? null : value.replaceAll("[<>]", "");
  }

  protected void assertAlphaNumericStrings(String value, String name) throws BadRequestException
  {
    // The whole value must be one or more ASCII letters or digits: "abc12" passes, while null, ""
    // and "ab-12" throw.
    if (value == null || !value.matches("[A-Za-z0-9]+"))
    {
      throw new BadRequestException("The parameter '" + name + "' must be alphanumeric.", null, new String[0]);
    }
  }

  private ResponseBuilder render(JspObject jspObject)
  {
    Object object = jspObject.getObject();
    // An error becomes error JSON, a null object becomes "{}", and any other object is rendered
    // through its toString.
    String json = object instanceof Throwable ? toErrorJSON((Throwable) object).toString() : object == null ? "{}" : object.toString();
    if (baseContext.getFormat() == Format.JSON)
    {
      return Response.ok(json, MediaType.APPLICATION_JSON_TYPE);
    }
    // PJSON and HTML reparse the text to indent it by two spaces, so it must parse as a JSON
    // object; a JSON array or plain text fails here.
    String pretty = new JSONObject(json).toString(2);
    if (baseContext.getFormat() == Format.PJSON)
    {
      return Response.ok(pretty, MediaType.APPLICATION_JSON_TYPE);
    }
    StringBuilder html = new StringBuilder("<html><head><title>Portal Administrator</title></head><body>\n<p>");
    for (Map.Entry<String, String> crumb : jspObject.getBreadcrumbs().entrySet())
    {
      // A breadcrumb whose label is null or empty shows its URL as the label.
      String label = crumb.getValue() == null || crumb.getValue().isEmpty() ? crumb.getKey() : crumb.getValue();
      // The URL and label are escaped so that quotes and angle brackets in them stay text, both
      // inside the attribute and inside the element.
      html.append("<a href=\"").append(escape(crumb.getKey())).append("\">").append(escape(label)).append("</a> &gt; ");
    }
    // The pretty JSON is escaped as well, so markup characters inside values show as text.
    html.append("</p>\n<pre>").append(escape(pretty)).append("</pre>\n</body></html>");
    return Response.ok(html.toString(), MediaType.TEXT_HTML_TYPE);
  }

  private static JSONObject toErrorJSON(Throwable error)
  {
    // Defaults to 500. A ResourceNotFoundException gives 404 with no details, and an HttpException
    // supplies its own code and details.
    int code = 500;
    List<String> details = null;
    if (error instanceof ResourceNotFoundException)
    {
      code = 404;
    }
    else if (error instanceof HttpException)
    {
      code = ((HttpException) error).getErrorCode();
      details = ((HttpException) error).getDetails();
    }
    // An empty details list is dropped like a null one, so the error JSON then has no details key.
    return AdminMacros.createJSONErrorObject(error.getMessage(), code, details == null || details.isEmpty() ? null : details.toArray(new String[0]));
  }

  private static String escape(String text)
  {
    // & is replaced first; if it were replaced later, the &lt; produced just before would turn
    // into &amp;lt;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
