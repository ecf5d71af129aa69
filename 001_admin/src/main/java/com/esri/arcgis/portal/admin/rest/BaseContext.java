/*
 * Per-request holder of a new JspObject and the output format parsed from the f parameter.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

public class BaseContext
{
  private final JspObject jspObject = new JspObject();
  private final Format format;

  public BaseContext(String f)
  {
    // Matching ignores case, e.g. "PJSON" selects PJSON; null or unknown values such as "xml" fall
    // back to HTML.
    format = "json".equalsIgnoreCase(f) ? Format.JSON : "pjson".equalsIgnoreCase(f) ? Format.PJSON : Format.HTML;
  }

  public JspObject getJspObject()
  {
    return jspObject;
  }

  public Format getFormat()
  {
    return format;
  }
}
