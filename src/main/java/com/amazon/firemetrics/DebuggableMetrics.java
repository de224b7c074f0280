package com.amazon.firemetrics;

/**
 * Interface for a Debuggable component of the Metric Reporting pipeline
 */
public interface DebuggableMetrics {

  /**
   * When on, MinervaMetricsManager logs each event before handing it to the client.
   */
  void setShouldLogMetrics(boolean logMetrics);
}
