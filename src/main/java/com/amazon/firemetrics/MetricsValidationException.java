/*
 * Checked exception raised when a metric fails schema validation.
 */
package com.amazon.firemetrics;

public class MetricsValidationException extends Exception {

  public MetricsValidationException(String message) {
    super(message);
  }
}
