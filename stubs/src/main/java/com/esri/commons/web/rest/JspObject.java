// Stand-in for the response object of Esri's REST commons library: the object answered and its breadcrumbs.
package com.esri.commons.web.rest;

import java.util.LinkedHashMap;
import java.util.Map;

public class JspObject
{
  private Object object;
  private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();

  public Object getObject()
  {
    return object;
  }

  public void setObject(Object object)
  {
    this.object = object;
  }

  public Map<String, String> getBreadcrumbs()
  {
    return breadcrumbs;
  }
}
