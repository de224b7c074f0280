/*
 * Describes one schema property: its key, whether a value must be present, a type name drawn from
 * a closed set of string constants, and a length limit.
 */
package com.amazon.firemetrics;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A single property within a Metric Schema
 */
public class MetricSchemaProperty {

    /**
     * Source-retained, so it only lets lint check that arguments marked PropertyType are one of
     * the listed constants; nothing is enforced at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_BOOLEAN, TYPE_DOUBLE, TYPE_INTEGER, TYPE_LONG, TYPE_STRING, TYPE_TIMESTAMP, TYPE_PREDEFINED})
    public @interface PropertyType {
    }

    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_TIMESTAMP = "timestamp";
    public static final String TYPE_PREDEFINED = "predefined";

    private final String key;

    /**
     * The manager throws when a required value is missing, except for predefined properties, whose
     * values it does not take from the data map.
     */
    private final boolean isRequired;

    @PropertyType
    private final String type;

    /**
     * Passed to the string truncation only for TYPE_STRING values; the manager ignores it for
     * every other type, where 0 is used in the shown schema.
     */
    private final int maxLength;

    public MetricSchemaProperty(@NonNull String key, boolean isRequired,  @NonNull @PropertyType String type, int maxLength) {
        this.key = key;
        this.isRequired = isRequired;
        this.type = type;
        this.maxLength = maxLength;
    }

    public String getKey() {
        return key;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public @PropertyType String getType() {
        return type;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
