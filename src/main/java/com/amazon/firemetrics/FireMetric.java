/*
 * A metric pairs its schema with values keyed by property name.
 */
package com.amazon.firemetrics;

import java.util.Map;

public interface FireMetric {

  MetricSchemaProperties getSchema();

  Map<String, Object> getDataMap();
}
