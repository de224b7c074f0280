package com.amazon.firemetrics;

import java.util.Map;
import java.util.Set;

/**
 * Schema properties for a specific Metric Schema
 */
public interface MetricSchemaProperties {
  /**
   * In BaseSchemaProperties, a key not in the schema returns null.
   */
  MetricSchemaProperty get(String key);

  Set<String> requiredKeys();

  String getId();

  String getMetricGroup();

  Map<String, MetricSchemaProperty> getAllProperties();
}
