package com.amazon.firemetrics;

import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_BOOLEAN;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_DOUBLE;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_INTEGER;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_LONG;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_PREDEFINED;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_STRING;
import static com.amazon.firemetrics.MetricSchemaProperty.TYPE_TIMESTAMP;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Minerva implementation for the Metrics Reporting System.
 *
 * Validates metrics against their schema and records them with the Minerva client on a
 * background thread.
 */
public class MinervaMetricsManager implements MetricReporter {
  private static final String TAG = FireMetricsLog.getTag(MinervaMetricsManager.class);

  // Instance of the MinervaMetricsManager.
  private static MinervaMetricsManager instance;

  // Context of the application
  private final Context context;
  // Version of the application
  private final String appVersion;

  /**
   * Read when each posted task runs, so a change also affects events that are already queued.
   */
  private boolean shouldLogMetrics;

  // Reference to the working Minerva client
  private AmazonMinerva client;

  /**
   * Generates an instance of the {@link MinervaMetricsManager} class.
   *
   * @param context Application Context in which the {@link MinervaMetricsManager} is being used.
   * @return Reference to the {@link MinervaMetricsManager}.
   */
  public static synchronized MinervaMetricsManager getInstance(Context context) {
    if (instance == null) {
      // Only the first caller's context is used. Later calls return the same instance whatever
      // context they pass.
      instance = new MinervaMetricsManager(context.getApplicationContext(), getAppVersion(context.getApplicationContext()));
    }
    return instance;
  }

  /**
   * Every event also carries the app version under this key, even when the version is null.
   */
  static String KEY_APP_VERSION = "AppVersion";

  /**
   * Handler on a background thread used to record metrics.
   */
  @VisibleForTesting final Handler backgroundHandler;

  @VisibleForTesting
  MinervaMetricsManager(@NonNull Context context, String appVersion) {
    this.context = context;
    this.appVersion = appVersion;
    // Each instance starts its own thread, and this class never stops it.
    backgroundHandler = createBackgroundHandler();
  }

  /**
   * Validates a metric and posts it to the background thread for recording.
   *
   * @param metric the metric to be recorded
   * @throws MetricsValidationException if a required value is missing from the metric
   */
  @Override
  public void record(FireMetric metric) throws MetricsValidationException {
    // Validation runs on the caller's thread so the exception reaches the caller. Recording
    // happens later, on the background thread.
    final MetricEvent event = validateAndBuildEvent(metric);

    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        if (shouldLogMetrics) {
          Log.d(TAG, "record: " + event);
        }
        // The first recorded event builds the client here, on the background thread rather than in
        // the constructor.
        getClient().record(event);
      }
    });
  }

  /**
   * Sets metrics logging on or off
   * @param logMetrics logging on or off
   */
  @Override
  public void setShouldLogMetrics(boolean logMetrics) {
    shouldLogMetrics = logMetrics;
  }

  protected AmazonMinerva getClient() {
    if (client == null) {
      synchronized (this) {
        if (client == null) {
          // The region is fixed, so every event is sent to us-east-1.
          client = AmazonMinervaClientBuilder.standard(context.getApplicationContext()).withRegion("us-east-1").build();
        }
      }
    }

    return client;
  }

  /**
   * Initializes a {@link Handler} so we can do the work off the main thread.
   *
   * @return Generated {@link Handler} instance.
   */
  private Handler createBackgroundHandler() {
    // Lowest priority, so recording metrics doesn't compete with the app's own work.
    final HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_LOWEST);
    thread.start();

    return new Handler(thread.getLooper());
  }

  /**
   * Builds a Minerva event from the metric's data, checking required values against its schema.
   */
  @VisibleForTesting
  MetricEvent validateAndBuildEvent(FireMetric metric) throws MetricsValidationException {
    final MetricSchemaProperties metricProperties = metric.getSchema();
    final MetricEvent metricEvent = new MetricEvent(metricProperties.getMetricGroup(),
            metricProperties.getId());
    final Map<String, Object> values = metric.getDataMap();

    // The loop walks the schema, not the data map, so data keys missing from the schema are
    // ignored.
    for (Map.Entry<String, MetricSchemaProperty> entry : metricProperties.getAllProperties().entrySet()) {
      final MetricSchemaProperty property = entry.getValue();
      final String key = entry.getKey();

      final Object val = values.get(key);

      // check for required value
      if (val == null && property.isRequired() &&
              !property.getType().equals(TYPE_PREDEFINED)) {
        throw new MetricsValidationException("Value is missing for required key: " + key);
      }

      // A present value of the wrong Java type is skipped without error, even for a required key.
      switch (property.getType()) {
        case TYPE_BOOLEAN:
          if (val instanceof Boolean) {
            metricEvent.addBoolean(key, (Boolean) val);
          }
          // intentional fall-through.
        case TYPE_TIMESTAMP:
          // Also reached from TYPE_BOOLEAN. A Boolean is never a Date, so the fall-through adds
          // nothing more.
          if (val instanceof Date) {
            // Dates are recorded in UTC whatever the device's time zone.
            metricEvent.addTimestamp(key, (Date) val, TimeZone.getTimeZone("UTC"));
          }
          break;
        // Only a Double counts here. For example, Count given as Integer 1 passes the null check
        // but is never added.
        case TYPE_DOUBLE:
          if (val instanceof Double) {
            metricEvent.addDouble(key, (Double) val);
          }
          break;
        case TYPE_INTEGER:
          if (val instanceof Integer) {
            // Intentionally cast to (long).
            metricEvent.addLong(key, (long) (Integer) val);
          }
          break;
        // An Integer is accepted too and widened, so 5 becomes 5L.
        case TYPE_LONG:
          if (val instanceof Long) {
            metricEvent.addLong(key, (Long) val);
          } else if (val instanceof Integer) {
            // Intentionally cast to (long).
            metricEvent.addLong(key, (long) (Integer) val);
          }
          break;
        case TYPE_STRING:
          if (val instanceof String) {
            // Cut to the property's maxLength, e.g. 100 for MetricName.
            metricEvent.addString(key, StringBytesLengthUtils.truncateIfNeeded((String) val, property.getMaxLength()));
          }
          break;
        case TYPE_PREDEFINED:
          // The key must name a Predefined constant. Any value in the data map for this key is
          // ignored.
          metricEvent.addPredefined(Predefined.valueOf(entry.getKey()));
          break;
      }
    }
    // Added after the schema fields for every event.
    metricEvent.addString(KEY_APP_VERSION, appVersion);

    return metricEvent;
  }

  /**
   * Returns the app's version name, or null if the package can't be found.
   */
  @Nullable
  private static String getAppVersion(Context context) {
    String appVersion = null;
    try {
      // Flags 0 asks for no optional PackageInfo fields, since only versionName is needed.
      appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
      Log.e(TAG, "Unable to find package name", nnfe);
    }

    return appVersion;
  }
}
