/*
 * Checks MinervaMetricsManager end to end. Metrics are recorded on a background handler, and the
 * tests read the finished event back either from log output under AmazonMinerva.TAG or from
 * validateAndBuildEvent. The value helper picks single fields out of that text.
 */
package com.amazon.firemetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.sync.AppTest;
import com.amazon.sync.framework.metrics.CsfMetric;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinervaMetricsManagerTest extends AppTest {

    /**
     * The key must follow '{' or a space, so a key such as Name does not match inside MetricName.
     * The value runs up to the next comma or closing brace.
     */
    private static String value(String event, String key) {
        final Matcher matcher = Pattern.compile("[{ ]" + key + "=([^,}]*)").matcher(event);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    public void metricIsRecordedWithStringsCutToTheirByteLimitAndTheAppVersion() throws Exception {
        final MinervaMetricsManager manager = MinervaMetricsManager.getInstance(app);
        final CsfMetric metric = new CsfMetric(CsfMetric.CHECK_SYNC_NEEDED);
        metric.addPackageName("ü".repeat(60));       // 120 bytes of UTF-8, limit 100
        metric.addIntentAction("€".repeat(40));      // 3 bytes each: 33 fit
        metric.addDuration(12);
        manager.record(metric);
        // Drains the background looper, so the recording posted by record has happened before the
        // log is read.
        shadowOf(manager.backgroundHandler.getLooper()).idle();

        String event = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AmazonMinerva.TAG)) {
            // Keeps the last CheckSyncNeeded event; other metrics logged under the same tag are
            // skipped.
            event = "CheckSyncNeeded".equals(value(item.msg, "MetricName")) ? item.msg : event;
        }
        // 60 two-byte characters make 120 bytes; cutting to 100 bytes keeps 50 characters.
        assertEquals("ü".repeat(50), value(event, "PackageName"));
        // 40 three-byte characters are 120 bytes. 33 of them make 99 bytes, and a 34th would reach
        // 102.
        assertEquals("€".repeat(33), value(event, "IntentAction"));
        assertEquals("12", value(event, "Duration"));
        assertEquals("1.0", value(event, "Count"));
        assertEquals("1.0", value(event, "AppVersion"));
        assertTrue(event.contains("SOFTWARE_VERSION="));
    }

    @Test
    public void missingRequiredValueThrowsAndValuesOfOtherTypesAreLeftOut() throws Exception {
        final MinervaMetricsManager manager = MinervaMetricsManager.getInstance(app);
        final Map<String, Object> data = new HashMap<>();
        final FireMetric metric = new FireMetric() {
            @Override
            public MetricSchemaProperties getSchema() {
                return CsfMetric.SCHEMA;
            }

            @Override
            public Map<String, Object> getDataMap() {
                return data;
            }
        };
        data.put("Count", 2.0);
        // Without MetricName the metric fails validation instead of being recorded.
        assertThrows(MetricsValidationException.class, () -> manager.record(metric));

        data.put("MetricName", "short");
        data.put("Count", 2);                // an Integer where a Double is expected
        data.put("Duration", 7);             // an Integer is widened to a long
        data.put("PackageName", 5);
        final String event = manager.validateAndBuildEvent(metric).toString();
        // The wrongly typed Count and PackageName are dropped from the event rather than failing
        // it, while Duration's Integer comes through as 7.
        assertEquals(null, value(event, "Count"));
        assertEquals("7", value(event, "Duration"));
        assertEquals(null, value(event, "PackageName"));
        assertEquals("short", value(event, "MetricName"));
        assertTrue(event.contains("predefined=[DEVICE_TYPE, PLATFORM, SOFTWARE_VERSION]"));
    }
}
