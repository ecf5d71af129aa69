/*
 * Tests the plugin objects that PortalServer wires up. It covers the distributed cache and a
 * DistributedMap with no members, the license manager's account rules, and the daily entitlement
 * task scheduled by the license manager's init. The task test swaps in Capture through reflection,
 * so the scheduled Runnable can be run on demand and its delay and period checked. Users are
 * represented as JSON files in the users directory, which writeUser creates.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.cache.DistributedMap;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.security.AsyncExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class GatewayPluginsTest
{
  private static final PortalServer SERVER = PortalTestServer.SERVER;
  private static final File USERS = new File(PathFinder.getUsersDir());

  @Test
  public void distributedCacheSetsGetsDeletesAndClears()
  {
    PortalDistributedHashImpl cache = new PortalDistributedHashImpl("x");
    cache.set("a", "one");
    // The value 2 must read back. The effect of the middle argument 60 is not checked here.
    cache.set("b", 60, 2);
    assertEquals("one", cache.get("a"));
    assertEquals(2, cache.get("b"));
    cache.delete("a");
    assertNull(cache.get("a"));
    cache.clear();
    assertNull(cache.get("b"));

    // Built with an empty member list and empty properties. putAll into it stores nothing, so
    // values stays empty.
    DistributedMap<String, Object> unjoined = new DistributedMap<String, Object>("x", new ArrayList<String>(), new Properties());
    unjoined.putAll(Map.of("a", "one"));
    assertTrue(unjoined.values().isEmpty());
  }

  @Test
  public void licenceLimitsMembersButNotAdministrators() throws Exception
  {
    PortalLicenseManager licence = SERVER.getLicenseManager();
    GWUser admin = new GWUser("admin", "A", "a@x", GWUserRole.account_admin);
    GWUser member = new GWUser("member", "M", "m@x", GWUserRole.account_user);
    // The server's license is not valid here. Administrators can still be created and log in,
    // while a member cannot be created.
    assertFalse(licence.isLicenseValid());
    assertTrue(licence.canCreateNewAccount(admin));
    assertFalse(licence.canCreateNewAccount(member));
    assertTrue(licence.canAccountLogin(member));
    // Member login is allowed before any member file exists and refused once member.json with role
    // account_user is written.
    writeUser("member", "account_user");
    assertFalse(licence.canAccountLogin(member));
    assertTrue(licence.canAccountLogin(admin));
    assertFalse(licence.isOrgEntitlementsValid(new GWRegisteredApp("app"), "org"));
  }

  @Test
  public void scheduledEntitlementsTaskRunsDailyAndKeepsWhatItCannotApply() throws Exception
  {
    // A separate license manager is used, so its executor can be replaced before init schedules
    // anything.
    PortalLicenseManager licence = new PortalLicenseManager();
    licence.setDatabase(new GWDatabase(USERS));
    licence.setContent(new GWContent());
    Capture executor = new Capture();
    // The private executor is replaced before init; otherwise the task would be handed to a real
    // scheduler.
    Field field = PortalLicenseManager.class.getDeclaredField("executor");
    field.setAccessible(true);
    field.set(licence, executor);
    long before = System.currentTimeMillis();
    licence.init();
    // The period is one day. The initial delay targets today at 23:55, to within 2 seconds:
    // started at 23:00, the delay would be about 55 minutes.
    assertEquals(TimeUnit.DAYS.toMillis(1), executor.period);
    assertTrue(Math.abs(before + executor.delay - Timestamp.valueOf(LocalDate.now().atTime(23, 55)).getTime()) < 2000);

    List<String> logged = new ArrayList<>();
    // Collects every record from the com.esri.gw logger as its level and message.
    Logger.getLogger("com.esri.gw").addHandler(new Handler()
    {
      public void publish(LogRecord record)
      {
        logged.add(record.getLevel() + ": " + record.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    });
    SystemManager system = SiteManager.getInstance().getSystemManager();
    // One entitlement takes effect an hour from now and the other has no effective date. Neither
    // is due, so nothing is logged and both stay stored.
    system.putEntitlements(null, List.of(entitlement(before + 3600000), new JSONObject("{\"signature\":\"s\",\"data\":{}}")));
    executor.task.run();
    assertEquals(List.of(), logged);
    assertEquals(2, system.getEntitlements(null).getEntitlements().size());

    // This entitlement became effective one minute before the test started, so the task treats it
    // as due.
    JSONObject due = entitlement(before - 60000);
    system.putEntitlements(null, List.of(due));
    // With no admin user file, the run logs one SEVERE failure whose detail is not pinned down.
    executor.task.run();
    // With an admin file in place, the next run fails on the refused purchase instead. The file is
    // deleted right after that run.
    Path admin = writeUser("admin", "account_admin");
    executor.task.run();
    Files.delete(admin);
    String failed = "SEVERE: " + GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS.params("");
    assertTrue(logged.get(0).startsWith(failed));
    assertEquals(List.of(logged.get(0), failed + "The purchase of the item arcgisprodesktop is refused."), logged);
    // Neither failed run removed the due entitlement. putEntitlements had replaced the earlier
    // two, so only it remains.
    assertEquals(List.of(due).toString(), system.getEntitlements(null).getEntitlements().toString());
  }

  private static JSONObject entitlement(long effectiveDate)
  {
    // effectiveDate is epoch milliseconds, matching how the test builds it from currentTimeMillis.
    return new JSONObject("{\"signature\":\"s\",\"data\":{\"effectiveDate\":" + effectiveDate + "}}");
  }

  private static Path writeUser(String name, String role) throws Exception
  {
    USERS.mkdirs();
    // Writes <name>.json with only a username and a role, replacing any existing file, and returns
    // its path.
    return Files.writeString(new File(USERS, name + ".json").toPath(), "{\"username\":\"" + name + "\",\"role\":\"" + role + "\"}");
  }

  /**
   * Records the Runnable and converts its delay and period to milliseconds instead of scheduling
   * it. It returns null because no future exists.
   */
  private static class Capture extends AsyncExecutor
  {
    Runnable task;
    long delay;
    long period;

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
    {
      task = command;
      delay = unit.toMillis(initialDelay);
      this.period = unit.toMillis(period);
      return null;
    }
  }
}
