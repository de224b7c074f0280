/*
 * Builds one metric record as a map from schema key names to values, ready to be handed to a
 * metric reporter. The constructor always fills the platform, software version and device type
 * keys with empty strings, and sets the metric name and a count of 1. The add methods put optional
 * entries. startTimer and stopTimer measure elapsed uptime between them and store the result as
 * the duration entry. getDataMap hands out the same map the add methods write to, so later changes
 * show up in it.
 */
package com.amazon.sync.framework.metrics;

import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;

import com.amazon.firemetrics.CsfSchemaProperties;
import com.amazon.firemetrics.FireMetric;
import com.amazon.firemetrics.MetricSchemaProperties;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class CsfMetric implements FireMetric {
    public static final String CACHE_POPULATION = "CachePopulation";

    public static final String INTENT_ACTION_LISTENER_COUNT = "IntentAction_ListenerCount";

    public static final String INTENT_ACTION_SYNC_NOT_NEEDED = "IntentAction_SyncNotNeededCount";

    public static final String BOOT_COMPLETE = "BootComplete";

    public static final String DELETE_FROM_CORRUPTION = "DeleteFromCorruption";

    public static final String FIND_SYNC_PROVIDERS = "FindSyncProviders";

    public static final String ON_CREATE = "OnCreate";

    public static final String CHECK_SYNC_NEEDED = "CheckSyncNeeded";

    public static final String CORRUPT_HANDLER = "CorruptHandler";

    public static final String MAP_CALLBACK_ERROR = "MapCallbackError";

    public static final String MAP_NAME_QUERY = "MapNameQuery";

    public static final String MAP_DID_QUERY = "MapDIDQuery";

    public static final String MAP_DEVICE_NAME_QUERY = "MapDeviceNameQuery";

    public static final String MAP_DSN_QUERY = "MapDSNQuery";

    public static final String MAP_PFM_QUERY = "MapPFMQuery";

    public static final String MAP_COR_QUERY = "MapCORQuery";

    /**
     * Zero means no timer is running; stopTimer treats a start time of 0 as never started.
     */
    private static final long DEFAULT_START_TIME = 0;

    public static final MetricSchemaProperties SCHEMA = new CsfSchemaProperties();

    /**
     * Only one value per key is kept, so each add call replaces the previous value for that key.
     */
    private Map<String, Object> keyValuePairs;
    private long startTime;

    /**
     * The count is stored as a boxed Double, so the public constructor's 1 becomes 1.0 in the data
     * map.
     */
    private CsfMetric(String metricName, double count) {
        keyValuePairs = new HashMap<String, Object>();
        startTime = DEFAULT_START_TIME;
        keyValuePairs.put(CsfSchemaProperties.Key.PLATFORM.toString(), "");
        keyValuePairs.put(CsfSchemaProperties.Key.SOFTWARE_VERSION.toString(), "");
        keyValuePairs.put(CsfSchemaProperties.Key.DEVICE_TYPE.toString(), "");
        keyValuePairs.put(CsfSchemaProperties.Key.METRIC_NAME.toString(), metricName);
        keyValuePairs.put(CsfSchemaProperties.Key.COUNT.toString(), count);
    }

    public CsfMetric(@MetricName String metricName) {
        this(metricName, 1);
    }

    public void addIntentAction(String intentAction) {
        keyValuePairs.put(CsfSchemaProperties.Key.INTENT_ACTION.toString(), intentAction);
    }

    public void addPackageName(String packageName) {
        keyValuePairs.put(CsfSchemaProperties.Key.PACKAGE_NAME.toString(), packageName);
    }

    /**
     * Overwrites any earlier duration, so each stopTimer leaves only the latest measurement.
     */
    public void addDuration(long duration) {
        keyValuePairs.put(CsfSchemaProperties.Key.DURATION.toString(), duration);
    }

    /** Set the start time and start tracking. */
    public void startTimer() {
        startTime = getElapsedTime();
    }

    /** Stop tracking time. */
    public void stopTimer() {
        // Example: started at uptime 1000 ms and stopped at 1250 ms gives a duration of 250;
        // resetting to 0 makes a second stopTimer without a new start log an error instead of
        // adding a stale duration.
        if (startTime == DEFAULT_START_TIME) {
            Logger.e("Timer was never started");
        } else {
            long duration = getElapsedTime() - startTime;
            addDuration(duration);
            startTime = DEFAULT_START_TIME;
        }
    }

    public String getMetricName() {
        // Throws NullPointerException if the metric was built with a null name, because the stored
        // value is dereferenced.
        return keyValuePairs.get(CsfSchemaProperties.Key.METRIC_NAME.toString()).toString();
    }

    @Override
    public Map<String, Object> getDataMap() {
        return keyValuePairs;
    }

    @Override
    public MetricSchemaProperties getSchema() {
        return SCHEMA;
    }

    /**
     * Package-private so tests can override the clock; it uses uptime, which does not advance
     * while the device sleeps.
     */
    @VisibleForTesting
    long getElapsedTime() {
        return SystemClock.uptimeMillis();
    }

    /** Defined metric names that can be recorded. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MetricName {
    }
}
