/*
 * Returns the shared metrics manager for a context, with metric logging turned on only on
 * debuggable builds.
 */
package com.amazon.sync.framework.metrics;

import android.content.Context;

import com.amazon.firemetrics.MetricReporter;
import com.amazon.firemetrics.MetricsManagerProvider;
import com.amazon.firemetrics.MinervaMetricsManager;
import com.amazon.sync.provider.ipc.api.utils.BuildProperties;

/** Provides a metric manager to fire metrics. */
public class CsfMetricsManagerProvider {
    /** Get instance of metric manager. */
    public static MetricReporter getMetricsManager(Context context) {
        MinervaMetricsManager metricManager = MetricsManagerProvider.getMetricsManager(context);
        // This is set on every call, so every caller leaves the same setting on the manager.
        metricManager.setShouldLogMetrics(BuildProperties.isDebuggable());
        return metricManager;
    }
}
