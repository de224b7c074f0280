/*
 * Holds a provider configuration with its component name, both required non-null. Equality and
 * hashing use both fields, so pairs collapse in sets only when component and configuration both
 * match.
 */
package com.amazon.sync.framework.providers;

import android.content.ComponentName;

import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;
import com.amazon.sync.provider.ipc.api.utils.Utils;

/** Holds a SyncProviderConfig and its corresponding ComponentName. */
public final class SyncProviderPair {
    public final ComponentName providerComponent;
    public final SyncProviderXmlConfiguration providerConfig;

    SyncProviderPair(ComponentName providerComponent, SyncProviderXmlConfiguration providerConfig) {
        this.providerComponent = Utils.requireNonNull(providerComponent);
        this.providerConfig = Utils.requireNonNull(providerConfig);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncProviderPair
                && providerComponent.equals(((SyncProviderPair) o).providerComponent)
                && providerConfig.equals(((SyncProviderPair) o).providerConfig);
    }

    @Override
    public int hashCode() {
        // Example: component hash 2 and config hash 5 give 2 * 31 + 5 = 67; int overflow wraps
        // silently.
        return providerComponent.hashCode() * 31 + providerConfig.hashCode();
    }
}
