/*
 * Defines a fixed schema for one metric kind with five required and three optional properties,
 * each keyed by the text of a Key constant. Both maps are static and shared by every instance
 * through the base class. MinervaMetricsManager walks only the full map when building an event, so
 * a property it should check or send must appear in ALL.
 */
package com.amazon.firemetrics;

import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_DOUBLE;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_LONG;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_PREDEFINED;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_STRING;

import java.util.HashMap;
import java.util.Map;

/**
 * Schema properties for CSF metrics.
 */
public class CsfSchemaProperties extends BaseSchemaProperties {

  private static final String ID = "g108/2/03330400";
  private static final String METRIC_GROUP_ID = "rng8ejob";

  // key, isRequired, type, maxLength
  private static final Map<String, MetricSchemaProperty> REQUIRED = new HashMap<String, MetricSchemaProperty>() {{
    // Each map key is the same Key.toString() text as the property's own key, so lookups by key
    // and the property's getKey() agree.
    put(Key.COUNT.toString(), new MetricSchemaProperty(Key.COUNT.toString(), true, TYPE_DOUBLE, 0));
    put(Key.DEVICE_TYPE.toString(), new MetricSchemaProperty(Key.DEVICE_TYPE.toString(), true, TYPE_PREDEFINED, 0));
    put(Key.METRIC_NAME.toString(), new MetricSchemaProperty(Key.METRIC_NAME.toString(), true, TYPE_STRING, 100));
    // For predefined types the manager calls Predefined.valueOf on the key and never reads
    // maxLength, so the 64 here has no effect there.
    put(Key.PLATFORM.toString(), new MetricSchemaProperty(Key.PLATFORM.toString(), true, TYPE_PREDEFINED, 64));
    put(Key.SOFTWARE_VERSION.toString(), new MetricSchemaProperty(Key.SOFTWARE_VERSION.toString(), true, TYPE_PREDEFINED, 64));
  }};

  /**
   * Repeats the five required entries with identical values and adds three optional ones; an entry
   * placed only in REQUIRED would be neither validated nor sent.
   */
  private static final Map<String, MetricSchemaProperty> ALL = new HashMap<String, MetricSchemaProperty>() {{
    put(Key.COUNT.toString(), new MetricSchemaProperty(Key.COUNT.toString(), true, TYPE_DOUBLE, 0));
    put(Key.DEVICE_TYPE.toString(), new MetricSchemaProperty(Key.DEVICE_TYPE.toString(), true, TYPE_PREDEFINED, 0));
    put(Key.METRIC_NAME.toString(), new MetricSchemaProperty(Key.METRIC_NAME.toString(), true, TYPE_STRING, 100));
    put(Key.PLATFORM.toString(), new MetricSchemaProperty(Key.PLATFORM.toString(), true, TYPE_PREDEFINED, 64));
    put(Key.SOFTWARE_VERSION.toString(), new MetricSchemaProperty(Key.SOFTWARE_VERSION.toString(), true, TYPE_PREDEFINED, 64));
    // Optional, so a missing value is skipped; the manager takes a Long or an Integer for this
    // long-typed key.
    put(Key.DURATION.toString(), new MetricSchemaProperty(Key.DURATION.toString(), false, TYPE_LONG, 0));
    put(Key.INTENT_ACTION.toString(), new MetricSchemaProperty(Key.INTENT_ACTION.toString(), false, TYPE_STRING, 100));
    put(Key.PACKAGE_NAME.toString(), new MetricSchemaProperty(Key.PACKAGE_NAME.toString(), false, TYPE_STRING, 100));
  }};

  /**
   * The predefined keys are upper-case because Predefined.valueOf matches enum constant names
   * exactly, while the other keys are sent as plain event field names.
   */
  public enum Key {

    COUNT("Count"),
    DEVICE_TYPE("DEVICE_TYPE"),
    DURATION("Duration"),
    INTENT_ACTION("IntentAction"),
    METRIC_NAME("MetricName"),
    PLATFORM("PLATFORM"),
    PACKAGE_NAME("PackageName"),
    SOFTWARE_VERSION("SOFTWARE_VERSION");

    final String name;

    Key(String key) {
      name = key;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public CsfSchemaProperties() {
    super(ID, METRIC_GROUP_ID, REQUIRED, ALL);
  }
}
