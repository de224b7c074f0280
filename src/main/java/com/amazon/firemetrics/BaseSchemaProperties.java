/*
 * Holds one schema's id, metric group and two key-to-property maps. Lookups by key use the full
 * map, and requiredKeys uses only the required map.
 */
package com.amazon.firemetrics;

import java.util.Map;
import java.util.Set;

/**
 * Schema properties for a basic Metric
 */
public class BaseSchemaProperties implements MetricSchemaProperties {

    private final String id;
    private final String metricGroup;
    private final Map<String, MetricSchemaProperty> required;
    private final Map<String, MetricSchemaProperty> all;

    /**
     * The maps are kept as given, not copied, so the caller and this object share them, and
     * getAllProperties hands out that same instance.
     */
    BaseSchemaProperties(String id, String metricGroup, Map<String, MetricSchemaProperty> required, Map<String, MetricSchemaProperty> all) {
        this.id = id;
        this.metricGroup = metricGroup;
        this.required = required;
        this.all = all;
    }

    @Override
    public MetricSchemaProperty get(String key) {
        // Returns null for a key missing from the full map; since the required map is not
        // consulted here, every required key must also be present in the full map to be found.
        return all.get(key);
    }

    @Override
    public Set<String> requiredKeys() {
        return required.keySet();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getMetricGroup() {
        return metricGroup;
    }

    @Override
    public Map<String, MetricSchemaProperty> getAllProperties() {
        return all;
    }
}
