/*
 * Reads the portal's HTTP, HTTPS and shutdown ports from system properties, defaulting to 7080,
 * 7443 and 7005. Stops the local Tomcat after a delay by sending SHUTDOWN to the shutdown port
 * from a background thread.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TomcatController
{
  public static final String SHUTDOWN_COMMAND = "SHUTDOWN";

  private static final Logger logger = Logger.getLogger(TomcatController.class.getName());

  public static int getHttpPort()
  {
    // Integer.getInteger also falls back to the default when the property isn't a valid number.
    return Integer.getInteger("portal.httpPort", 7080);
  }

  public static int getHttpsPort()
  {
    return Integer.getInteger("portal.httpsPort", 7443);
  }

  public static int getShutdownPort()
  {
    return Integer.getInteger("portal.shutdownPort", 7005);
  }

  public void stopServerAynchronously(long delay)
  {
    // The wait and the send run on their own thread, so the caller returns at once.
    Thread stopper = new Thread(() -> {
      try
      {
        Thread.sleep(delay);
        try (Socket socket = new Socket("localhost", getShutdownPort()); OutputStream out = socket.getOutputStream())
        {
          // The command is written as ASCII bytes, no reply is read, and the socket closes right
          // after.
          out.write(SHUTDOWN_COMMAND.getBytes(StandardCharsets.US_ASCII));
        }
      }
      catch (IOException | InterruptedException ex)
      {
        // Failures are only logged. An interrupt during the sleep also lands here and cancels the
        // shutdown.
        logger.log(Level.WARNING, "No Tomcat listens on the shutdown port " + getShutdownPort() + ": " + ex.getMessage());
      }
    });
    // As a daemon thread, a pending stop does not keep the JVM alive once all other threads have
    // ended.
    stopper.setDaemon(true);
    stopper.start();
  }
}
