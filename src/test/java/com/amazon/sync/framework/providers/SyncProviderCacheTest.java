/*
 * Checks how SyncProviderCache indexes provider configurations by package, observed action, config
 * hash and polling period. It also checks how replace, invalidate and a failed update change those
 * indexes. Configurations compare by value, so a fresh but equal configuration finds the stored
 * one.
 */
package com.amazon.sync.framework.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.sync.AppTest;
import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncProviderCacheTest extends AppTest {

    /**
     * Package-private so that ProviderServiceConnectorTest can build the same kind of
     * configuration. The authority is the package plus .data, and a polling period of 0 leaves the
     * provider out of the periodic lists.
     */
    static SyncProviderXmlConfiguration config(String pkg, String cls, String action, long polling) throws Exception {
        return new SyncProviderXmlConfiguration.Builder(pkg, "/data/app/" + pkg + ".apk")
                .add(SyncProviderXmlConfiguration.CONTENT_AUTHORITY, pkg + ".data")
                .add(SyncProviderXmlConfiguration.SYNC_PROVIDER_CLASS, cls)
                .addObservedIntent(action)
                .setPollingPeriodInSeconds(polling)
                .build();
    }

    private static Set<SyncProviderXmlConfiguration> configs(Set<SyncProviderPair> pairs) {
        final Set<SyncProviderXmlConfiguration> configs = new HashSet<>();
        for (SyncProviderPair pair : pairs) {
            configs.add(pair.providerConfig);
        }
        return configs;
    }

    @Test
    public void replaceChangesOnlyThePackageAndInvalidateDropsIt() throws Exception {
        final SyncProviderXmlConfiguration a = config("p.a", "A", "X", 0);
        final SyncProviderXmlConfiguration b = config("p.a", "B", "X", 60);
        final SyncProviderXmlConfiguration c = config("p.a", "C", "Y", 0);
        final SyncProviderXmlConfiguration d = config("p.d", "D", "X", 30);
        final SyncProviderCache cache = new SyncProviderCache(app, account());
        cache.update(List.of(a, b, d));

        // After replace, p.a holds only B and C: A is gone because replace was not given it.
        cache.replace("p.a", List.of(config("p.a", "B", "X", 60), c));
        assertEquals(Set.of(b, d), configs(cache.getProvidersByAction("X")));
        assertEquals(Set.of(c), configs(cache.getProvidersByAction("Y")));
        assertEquals(b, cache.getProviderByConfigHashCode(config("p.a", "B", "X", 60).hashCode()).providerConfig);
        assertNull(cache.getProviderByConfigHashCode(a.hashCode()));
        // C polls every 0 seconds, so only B, at 60, counts as periodic for p.a.
        assertEquals(Set.of(b), configs(cache.getPeriodicSyncProviders("p.a")));

        cache.invalidate("p.a");
        assertEquals(Set.of(d), configs(cache.getProvidersByAction("X")));
        assertTrue(cache.getProvidersByAction("Y").isEmpty());
        // Invalidating p.a leaves only d, polling every 30 seconds, among the periodic providers
        // of all packages.
        assertEquals(Set.of(d), configs(cache.getPeriodicSyncProviders()));

        // A rebuild that fails leaves an empty cache, never a part of one.
        assertThrows(NullPointerException.class, () -> cache.update(Arrays.asList(a, null)));
        assertTrue(cache.getActions().isEmpty());
    }
}
