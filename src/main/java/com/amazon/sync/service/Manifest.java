/*
 * Holds permission names as string constants in the nested permission class, so code can refer to
 * them without repeating the literal values.
 */
package com.amazon.sync.service;

public final class Manifest {
  public static final class permission {
    public static final String CSF_LOG_ACCESS="com.amazon.sync.service.CSF_LOG_ACCESS";
    public static final String CSF_ACCESS="com.amazon.sync.service.CSF_ACCESS";
    public static final String FTUE="com.amazon.sync.permission.FTUE";
    public static final String USE_SYNC_ATTRIBUTE_PROVIDER="com.amazon.sync.attributes.USE_SYNC_ATTRIBUTE_PROVIDER";

    public static final String ftue = "com.amazon.kindle.tablet.permission.ftue";
  }
}
