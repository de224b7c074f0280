/*
 * Builds log tags of at most 23 characters from a fixed prefix plus a class's simple name, cut to
 * fit.
 */
package com.amazon.firemetrics;

public class FireMetricsLog {

  private static final int MAX_TAG_LEN = 23;
  private static final String TAG_PREFIX = "F_C.";
  private static final int MAX_CLASS_NAME_LEN = MAX_TAG_LEN - TAG_PREFIX.length();

  public static String getTag(Class clazz) {
    String className = clazz != null ? clazz.getSimpleName() : "null";
    if (className.length() > MAX_CLASS_NAME_LEN) {
      // A 30-character name keeps its first 19 characters, which with the 4-character prefix makes
      // a 23-character tag; a null class yields "F_C.null".
      className = className.substring(0, MAX_CLASS_NAME_LEN);
    }
    return TAG_PREFIX + className;
  }
}
