/*
 * Stand-in for the device's metrics client (not available here): builds the client of a region.
 */
package com.amazon.minerva.client.api;

import android.content.Context;

public final class AmazonMinervaClientBuilder {

    private String m_region;

    private AmazonMinervaClientBuilder() {}

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        m_region = region;
        return this;
    }

    public AmazonMinerva build() {
        return new AmazonMinerva(m_region);
    }
}
