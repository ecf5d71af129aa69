// Stand-in for the response formats of Esri's REST commons library.
package com.esri.commons.web.rest;

public enum Format
{
  HTML, JSON, PJSON
}
