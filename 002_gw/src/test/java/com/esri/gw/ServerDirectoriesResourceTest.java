/*
 * Drives the server directory endpoints of the admin API, checking each change both in its JSON
 * answer and by reading the directory back. Two side effects are watched from outside. Registering
 * a directory must lead to a restart, seen as SERVER.await returning on another thread. Editing
 * one must end the process whose pid sits in the index service's pid file, here a sleep process
 * started by the test.
 */
package com.esri.gw;

import static com.esri.gw.PortalTestServer.get;
import static com.esri.gw.PortalTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.util.IndexServiceUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ServerDirectoriesResourceTest
{
  @Test
  public void listShowsTheSiteDirectories() throws Exception
  {
    JSONArray directories = get("/system/directories").getJSONArray("directories");
    Set<String> found = new HashSet<>();
    for (int i = 0; i < directories.length(); i++)
    {
      // Each entry becomes name:directoryType, and containsAll lets the check pass when extra
      // directories, such as ones other tests register, are listed too.
      found.add(directories.getJSONObject(i).getString("name") + ":" + directories.getJSONObject(i).getString("directoryType"));
    }
    assertTrue(found.containsAll(List.of("content:CONTENT", "index:INDEX", "db:DB", "temp:TEMP")), found.toString());
    assertEquals(PathFinder.getContentDir(), get("/system/directories/content").getString("physicalPath"));
  }

  @Test
  public void registerIsReadBackAndRestartsTheServer() throws Exception
  {
    // The waiter thread ends when SERVER.await returns, which this test counts as the restart.
    // Starting it and the clock before the post means the measured time includes the request.
    Thread waiter = new Thread(PortalTestServer.SERVER::await);
    waiter.start();
    long start = System.nanoTime();
    String path = PathFinder.getPortalHome() + File.separator + "extra";
    JSONObject answer = post("/system/directories/register", "name", "extra", "physicalPath", path, "directoryType", "CONTENT",
      "description", "more content");
    assertEquals("success", answer.getString("status"));
    assertEquals(10, answer.getInt("recheckAfterSeconds"));
    JSONObject directory = get("/system/directories/extra");
    assertEquals(path, directory.getString("physicalPath"));
    assertEquals("CONTENT", directory.getString("directoryType"));
    assertEquals("more content", directory.getString("description"));
    // Registering creates the physical directory, which did not exist under the freshly wiped
    // portal home.
    assertTrue(new File(path).isDirectory());

    // The restart has to come between 8 and 20 seconds after the clock started. join gives up
    // after 20000 ms and leaves the thread alive, and a finish under 8000 ms fails the second
    // check.
    waiter.join(20000);
    long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    assertFalse(waiter.isAlive(), "no restart within 20 s");
    assertTrue(millis >= 8000, "restart after " + millis + " ms");
  }

  @Test
  public void editIsReadBackAndStopsTheIndexService() throws Exception
  {
    File pidFile = new File(PathFinder.getIndexServiceDir(), IndexServiceUtil.PID_FILE);
    // mkdirs covers a fresh portal home where the index service folder does not exist yet.
    pidFile.getParentFile().mkdirs();
    // Needs a sleep command on the path; the 60 seconds bound how long the process lives if the
    // edit does not end it.
    Process indexer = new ProcessBuilder("sleep", "60").start();
    Files.writeString(pidFile.toPath(), indexer.pid() + "\n");
    String path = PathFinder.getPortalHome() + File.separator + "temp2";

    JSONObject answer = post("/system/directories/temp/edit", "physicalPath", path, "description", "moved");
    assertEquals("success", answer.getString("status"));
    // The edit has to end that process within 5 seconds and remove the pid file.
    assertTrue(indexer.waitFor(5, TimeUnit.SECONDS), "indexer still running");
    assertFalse(pidFile.exists());
    JSONObject directory = get("/system/directories/temp");
    assertEquals(path, directory.getString("physicalPath"));
    assertEquals("moved", directory.getString("description"));
    assertEquals("TEMP", directory.getString("directoryType"));
  }

  @Test
  public void errorPaths() throws Exception
  {
    String path = PathFinder.getPortalHome() + File.separator + "bad";
    // An unknown directoryType and the name content, which is already taken, are both answered
    // with code 500. An unknown name gives 404 for both reading and editing, and GET on register
    // gives 405.
    JSONObject badType = post("/system/directories/register", "name", "bad", "physicalPath", path, "directoryType", "NOSUCH");
    assertEquals("error", badType.getString("status"));
    assertEquals(500, badType.getInt("code"));
    assertEquals(500, post("/system/directories/register", "name", "content", "physicalPath", path, "directoryType", "CONTENT").getInt("code"));
    assertEquals(404, get("/system/directories/nosuch").getInt("code"));
    assertEquals(404, post("/system/directories/nosuch/edit", "physicalPath", path).getInt("code"));
    assertEquals(405, get("/system/directories/register").getInt("code"));
  }
}
