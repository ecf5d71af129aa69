/*
 * Tests the /local endpoints for logs, HA plugin control, machine restore, rollback and delete,
 * and restart. The calls made through scheduling set staleRestartsDoneAt to 21 seconds after they
 * return. Before waiting on the server, the restart test sleeps until that moment has passed. The
 * deleteHA test reinitializes SiteManager in a finally block, so a configured site exists again
 * afterwards.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.get;
import static com.esri.gw.PortalTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class LogsAndMachinesTest
{
  private static final PortalServer SERVER = PortalTestServer.SERVER;
  /**
   * Zero until a scheduling call sets it. Volatile so the restart test reads the latest value.
   */
  private static volatile long staleRestartsDoneAt;

  @Test
  public void logEditIsStoredAndApplied() throws Exception
  {
    File dir = new File(PathFinder.getPortalHome(), "logs2");
    // The edit is stored, and one portal-*.log file appears in the new directory.
    assertEquals("success", post("/local/logEdit", "logDir", dir.getPath(), "logLevel", "FINE", "maxLogFileAge", "30").getString("status"));
    LogConfig config = ConfigStoreFactory.getConfigStore().getLogConfig();
    assertEquals(dir.getPath(), config.getLogDir());
    assertEquals(Level.FINE, config.getLogLevel());
    assertEquals(30, config.getMaxLogFileAge());
    assertEquals(1, logFiles(dir).length);
    // A non-numeric maxLogFileAge is refused, and the error messages quote the bad value.
    assertTrue(error(post("/local/logEdit", "logLevel", "FINE", "maxLogFileAge", "abc")).contains("abc"));
  }

  @Test
  public void logQuerySelectsByTimeLevelAndFilter() throws Exception
  {
    // start and end bracket the one SEVERE message. Windows that end before it or begin after it
    // must exclude it, as must a different level value or a different source.
    long start = System.currentTimeMillis();
    String message = "probe " + start;
    Logger.getLogger("com.esri.test").severe(message);
    long end = System.currentTimeMillis();
    assertTrue(query(start, end, "SEVERE", "com.esri.test").contains(message));
    assertFalse(query(start - 5000, start - 1, "SEVERE", "com.esri.test").contains(message));
    assertFalse(query(end + 1, end + 5000, "SEVERE", "com.esri.test").contains(message));
    assertFalse(query(start, end, "1001", "com.esri.test").contains(message));
    assertFalse(query(start, end, "SEVERE", "com.esri.other").contains(message));
    // A non-numeric startTime is refused, and the error messages quote it.
    assertTrue(error(get("/local/logQuery?startTime=abc")).contains("abc"));
  }

  @Test
  public void logCleanDeletesLogFiles() throws Exception
  {
    Logger.getLogger("com.esri.test").severe("before clean");
    LogConfig config = ConfigStoreFactory.getConfigStore().getLogConfig();
    // Uses the stored log directory when one is configured, and otherwise the default log
    // directory.
    File dir = new File(config == null || config.getLogDir() == null ? PathFinder.getLogDir() : config.getLogDir());
    File[] before = logFiles(dir);
    assertTrue(before.length > 0);
    // Every log file present before the clean must be gone. Any file that appears afterwards must
    // be empty.
    assertEquals("success", post("/local/logClean").getString("status"));
    for (File file : before)
    {
      assertFalse(file.exists());
    }
    for (File file : logFiles(dir))
    {
      assertEquals(0, file.length());
    }
  }

  @Test
  public void stopAndResumeHAPlugin() throws Exception
  {
    get("/local/stopHAPlugin");
    assertTrue(SiteManager.getInstance().isHAPluginPaused());
    get("/local/resumeHAPlugin");
    assertFalse(SiteManager.getInstance().isHAPluginPaused());
  }

  @Test
  public void restoreAndRollbackHAKeepOnlyThisMachine() throws Exception
  {
    var store = ConfigStoreFactory.getConfigStore();
    // For each path, another machine is added first. After the call, only the machine named by the
    // local fully qualified host remains.
    for (String path : new String[] {"/local/restore", "/local/rollbackHA"})
    {
      store.putPortalMachine(new PortalMachine("other.example.com"));
      assertEquals("success", scheduling(path).getString("status"));
      var machines = store.getAllPortalMachines();
      assertEquals(1, machines.size());
      assertEquals(IPUtil.getFQLocalHost(), machines.get(0).getMachineName());
    }
  }

  @Test
  public void deleteHARemovesSiteAndDatabase() throws Exception
  {
    // The DB directory comes from the system manager. After deleteHA the site config is null, that
    // directory is gone, and logQuery reports that the site is not configured.
    File db = new File(SiteManager.getInstance().getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
    assertTrue(db.isDirectory());
    try
    {
      assertEquals("success", scheduling("/local/deleteHA").getString("status"));
      assertNull(ConfigStoreFactory.getConfigStore().getSiteConfig());
      assertFalse(db.exists());
      assertTrue(error(get("/local/logQuery")).contains("not configured"));
    }
    finally
    {
      // Restores a configured site even when an assertion above fails.
      SiteManager.getInstance().initialize();
    }
  }

  @Test
  public void restartSendsShutdownAfterItsDelay() throws Exception
  {
    // Sleeps until restarts scheduled by earlier calls are over, so the await below can only be
    // ended by this test's own restart. If no such call was made, the value is 0 and there is no
    // sleep.
    Thread.sleep(Math.max(0, staleRestartsDoneAt - System.currentTimeMillis()));
    // Runs await on a daemon thread, so a shutdown that never arrives cannot keep the JVM alive
    // after the 30-second join.
    Thread awaiting = new Thread(SERVER::await);
    awaiting.setDaemon(true);
    awaiting.start();
    long start = System.currentTimeMillis();
    assertEquals("success", get("/local/restart").getString("status"));
    awaiting.join(30000);
    assertFalse(awaiting.isAlive());
    // The shutdown must arrive no sooner than 19 seconds after the restart request.
    assertTrue(System.currentTimeMillis() - start >= 19000);
  }

  private static JSONObject scheduling(String path) throws Exception
  {
    JSONObject answer = get(path);
    // Records a time 21 seconds after this call returns, which the restart test waits past.
    staleRestartsDoneAt = System.currentTimeMillis() + 21000;
    return answer;
  }

  private static String query(long start, long end, String level, String source) throws Exception
  {
    // The filter is the JSON {"source":[source]}, URL-encoded. The logMessages array is returned
    // as text so callers can use contains.
    String filter = URLEncoder.encode("{\"source\":[\"" + source + "\"]}", StandardCharsets.UTF_8);
    return get("/local/logQuery?startTime=" + start + "&endTime=" + end + "&level=" + level + "&filter=" + filter)
      .getJSONArray("logMessages").toString();
  }

  private static String error(JSONObject answer)
  {
    // Asserts an error answer and returns its messages as text.
    assertEquals("error", answer.getString("status"));
    return answer.getJSONArray("messages").toString();
  }

  private static File[] logFiles(File dir)
  {
    // Matches only portal-*.log files.
    return dir.listFiles((folder, name) -> name.startsWith("portal-") && name.endsWith(".log"));
  }
}
