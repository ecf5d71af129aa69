/*
 * Writes the package logger's records as JSON lines into files named portal-<millis>.log and
 * answers queries by reading those files back. apply prunes files older than the configured age
 * and then swaps in a new file handler, so each config change or cleanup starts a new file.
 * queryLocal flushes that handler before it reads. The public methods are synchronized because
 * they share the config and handler fields.
 */
package com.esri.arcgis.portal.admin.core.log;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager
{
  public static final String LOG_FILE_PREFIX = "portal-";
  public static final String LOG_FILE_SUFFIX = ".log";

  /**
   * Records from child loggers propagate to this logger's handlers, so one handler collects them
   * all.
   */
  private static final Logger portalLogger = Logger.getLogger("com.esri");

  private LogConfig config = new LogConfig();
  private FileHandler handler;

  public synchronized void updateLogConfigurationLocal(LogConfig logConfig) throws IOException
  {
    ConfigStoreFactory.getConfigStore().putLogConfig(logConfig);
    apply(logConfig);
  }

  public synchronized void apply(LogConfig logConfig) throws IOException
  {
    config = logConfig;
    // Detaching the old handler first keeps records from going to two files.
    close();
    File dir = getLogDir();
    dir.mkdirs();
    // Cutoff in epoch millis: a max age of 90 days removes files last modified before now - 90 *
    // 86400000 ms.
    long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(config.getMaxLogFileAge());
    for (File file : getLogFiles())
    {
      if (file.lastModified() < oldest)
      {
        Files.delete(file.toPath());
      }
    }
    // The millis in the file name give each apply its own file.
    handler = new FileHandler(new File(dir, LOG_FILE_PREFIX + System.currentTimeMillis() + LOG_FILE_SUFFIX).getPath(), true);
    handler.setEncoding("UTF-8");
    handler.setFormatter(new Formatter()
    {
      @Override
      public String format(LogRecord record)
      {
        JSONObject json = new JSONObject();
        json.put("time", record.getMillis());
        json.put("type", record.getLevel().getName());
        json.put("source", record.getLoggerName());
        // A thrown exception is added through its toString, so no stack trace is written.
        json.put("message", formatMessage(record) + (record.getThrown() != null ? " " + record.getThrown() : ""));
        json.put("user", UserContext.getUserName() != null ? UserContext.getUserName() : "");
        return json + System.lineSeparator();
      }
    });
    handler.setLevel(config.getLogLevel());
    // The logger's own level decides which records are created at all.
    portalLogger.setLevel(config.getLogLevel());
    portalLogger.addHandler(handler);
  }

  public synchronized void cleanAllLogsLocal() throws IOException
  {
    // The handler is closed before the deletes so its open file can be removed; apply then opens a
    // new one.
    close();
    for (File file : getLogFiles())
    {
      Files.delete(file.toPath());
    }
    apply(config);
  }

  public synchronized JSONObject queryLocal(LogQueryRequest request) throws IOException
  {
    if (handler != null)
    {
      handler.flush();
    }
    List<JSONObject> records = new ArrayList<JSONObject>();
    for (File file : getLogFiles())
    {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
      {
        JSONObject record = new JSONObject(line);
        long time = record.getLong("time");
        // The optional start and end bounds are inclusive. The level test parses the stored name
        // with Level.parse, so an unknown name throws.
        if ((request.getStartTime() == null || time >= request.getStartTime())
          && (request.getEndTime() == null || time <= request.getEndTime())
          && Level.parse(record.getString("type")).intValue() >= request.getLevel().intValue()
          && request.getFilter().accept(record))
        {
          records.add(record);
        }
      }
    }
    // Newest first across all files: with page size 2 and records at times 5, 9 and 7, the result
    // is 9 and 7 with hasMore true.
    records.sort(Comparator.comparingLong((JSONObject record) -> record.getLong("time")).reversed());
    JSONObject result = new JSONObject();
    result.put("hasMore", records.size() > request.getPageSize());
    result.put("logMessages", records.subList(0, Math.min(request.getPageSize(), records.size())));
    return result;
  }

  private File getLogDir()
  {
    return new File(config.getLogDir() != null && !config.getLogDir().isEmpty() ? config.getLogDir() : PathFinder.getLogDir());
  }

  private List<File> getLogFiles()
  {
    List<File> files = new ArrayList<File>();
    File[] all = getLogDir().listFiles();
    if (all != null)
    {
      for (File file : all)
      {
        if (file.getName().startsWith(LOG_FILE_PREFIX) && file.getName().endsWith(LOG_FILE_SUFFIX))
        {
          files.add(file);
        }
      }
    }
    return files;
  }

  private void close()
  {
    if (handler != null)
    {
      portalLogger.removeHandler(handler);
      handler.close();
      handler = null;
    }
  }
}
