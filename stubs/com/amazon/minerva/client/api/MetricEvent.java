/*
 * Stand-in for the device's metrics client (not available here): one event of a metric schema.
 */
package com.amazon.minerva.client.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class MetricEvent {

    private final String m_metricGroupId;
    private final String m_schemaId;
    private final Map<String, Object> m_values = new LinkedHashMap<>();
    private final Set<Predefined> m_predefined = EnumSet.noneOf(Predefined.class);

    public MetricEvent(String metricGroupId, String schemaId) {
        m_metricGroupId = metricGroupId;
        m_schemaId = schemaId;
    }

    public void addBoolean(String key, boolean value) {
        m_values.put(key, value);
    }

    /** Kept as ISO 8601 text in the given time zone. */
    public void addTimestamp(String key, Date value, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(timeZone);
        m_values.put(key, format.format(value));
    }

    public void addDouble(String key, double value) {
        m_values.put(key, value);
    }

    public void addLong(String key, long value) {
        m_values.put(key, value);
    }

    public void addString(String key, String value) {
        m_values.put(key, value);
    }

    public void addPredefined(Predefined predefined) {
        m_predefined.add(predefined);
    }

    String getSchemaName() {
        return m_metricGroupId + '/' + m_schemaId;
    }

    Map<String, Object> getValues() {
        return m_values;
    }

    Set<Predefined> getPredefined() {
        return m_predefined;
    }

    @Override
    public String toString() {
        return getSchemaName() + ' ' + m_values + " predefined=" + m_predefined;
    }
}
