/*
 * Supplies the metrics manager, returning an override when one is set and otherwise the singleton
 * built from the application context.
 */
package com.amazon.firemetrics;

import android.content.Context;

public class MetricsManagerProvider {

  private static MinervaMetricsManager overrideManager;

  public static MinervaMetricsManager getMetricsManager(Context context) {
    if (overrideManager != null) {
      return overrideManager;
    }

    return MinervaMetricsManager.getInstance(context.getApplicationContext());
  }

  public static void overrideMetricsManager(MinervaMetricsManager override) {
    // A TestMetricsManager override can only be cleared, not replaced
    if (!(overrideManager instanceof TestMetricsManager) || override == null) {
        // Passing null clears any override, so later calls return the singleton again.
        overrideManager = override;
    }
  }
}
