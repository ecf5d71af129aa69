/*
 * Stops the indexer process whose id is recorded in indexer.pid in the given folder, then deletes
 * that file. A missing file means there is nothing to stop.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class IndexServiceUtil
{
  public static final String PID_FILE = "indexer.pid";

  public static void stopServer(String indexServiceDir) throws IOException
  {
    File pidFile = new File(indexServiceDir, PID_FILE);
    if (!pidFile.isFile())
    {
      return;
    }
    // The file must hold a decimal process id, surrounding whitespace allowed; other content
    // throws NumberFormatException and the file is kept.
    long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
    // destroy asks for normal termination without waiting for it, and an id with no live process
    // is skipped.
    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
    Files.delete(pidFile.toPath());
  }
}
