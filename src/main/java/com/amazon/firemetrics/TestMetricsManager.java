package com.amazon.firemetrics;

/**
 * Tagging interface for test metrics managers. An override implementing it can only be
 * cleared, not replaced, through {@link MetricsManagerProvider}.
 */
public interface TestMetricsManager {}
