// Stand-in for the sharing gateway's request checks.
package com.esri.gw.util;

import com.esri.commons.web.rest.HttpException;
import com.esri.gw.GWFormat;

import java.util.Arrays;

public class GWMacros
{
  public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed) throws HttpException
  {
    if (!Arrays.asList(allowed).contains(format))
    {
      throw new HttpException(400, "Invalid format: " + format + ".", null, null);
    }
  }
}
