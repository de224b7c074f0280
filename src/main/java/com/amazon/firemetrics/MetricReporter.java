package com.amazon.firemetrics;

/**
 * Defines the API to which clients can report events and counters to
 */
public interface MetricReporter extends DebuggableMetrics {

  /**
   * Throws before anything is queued, so nothing is recorded for an invalid metric.
   */
  void record(FireMetric metric) throws MetricsValidationException;
}
