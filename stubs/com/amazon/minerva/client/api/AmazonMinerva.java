/*
 * Stand-in for the device's metrics client (not available here). Instead of uploading, it writes
 * each event, with its predefined values filled in from android.os.Build, to the Android log under
 * TAG.
 */
package com.amazon.minerva.client.api;

import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AmazonMinerva {

    public static final String TAG = "MetricEvent";

    private final String m_region;

    AmazonMinerva(String region) {
        m_region = region;
    }

    public void record(MetricEvent event) {
        Map<String, Object> values = new LinkedHashMap<>(event.getValues());
        for (Predefined predefined : event.getPredefined()) {
            values.put(predefined.name(), valueOf(predefined));
        }
        Log.i(TAG, m_region + ' ' + event.getSchemaName() + ' ' + values);
    }

    private static String valueOf(Predefined predefined) {
        switch (predefined) {
            case DEVICE_TYPE:
                return Build.DEVICE;
            case PLATFORM:
                return Build.PRODUCT;
            default:
                return Build.VERSION.INCREMENTAL;
        }
    }
}
