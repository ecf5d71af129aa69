// Stand-in for the sharing gateway's response formats.
package com.esri.gw;

public enum GWFormat
{
  html, json, pjson
}
