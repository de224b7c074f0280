/*
 * Stand-in for the device's metrics client (not available here): values that the client fills in
 * for every event that names them.
 */
package com.amazon.minerva.client.api;

public enum Predefined {
    DEVICE_TYPE,
    PLATFORM,
    SOFTWARE_VERSION
}
