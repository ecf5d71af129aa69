// Stand-in for the log query request of Esri's ArcGIS Server discovery library.
package com.esri.arcgis.discovery.logging.query;

import java.util.logging.Level;

public class LogQueryRequest
{
  private final Long startTime;
  private final Long endTime;
  private final Level level;
  private final LogQueryFilter filter;
  private final int pageSize;

  public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize, boolean verbose)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.level = level;
    this.filter = filter;
    this.pageSize = pageSize;
  }

  public Long getStartTime()
  {
    return startTime;
  }

  public Long getEndTime()
  {
    return endTime;
  }

  public Level getLevel()
  {
    return level;
  }

  public LogQueryFilter getFilter()
  {
    return filter;
  }

  public int getPageSize()
  {
    return pageSize;
  }
}
