/*
 * Keeps an in-memory index of sync provider configurations for one account. Every change, whether
 * through update, invalidate or replace, builds a new ProviderMappings from a complete
 * configuration list and hands it to a GuardedResource. Readers get the current mappings from that
 * resource, so the lookup maps they use were all built from the same list. doUpdateCache builds
 * the action, hash-code and periodic indexes, turns off automatic sync for each content authority,
 * and times the build with a reused metric. invalidate and replace work out the new full list from
 * the current mappings and then call update.
 */
package com.amazon.sync.framework.providers;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;

import com.amazon.firemetrics.MetricReporter;
import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;
import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.utils.GuardedResource;
import com.amazon.sync.provider.ipc.api.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of sync providers that uses copy-on-write. Stores mappings in memory--should be
 * rebuilt when needed.
 */
public class SyncProviderCache {
    /**
     * Empty mappings passed to every set call and used as the starting value in doUpdateCache.
     */
    private static final ProviderMappings EMPTY_CACHE =
            new ProviderMappings(
                    Collections.<SyncProviderXmlConfiguration>emptyList(),
                    Collections.<String, Set<SyncProviderPair>>emptyMap(),
                    Collections.<Integer, SyncProviderPair>emptyMap(),
                    Collections.<SyncProviderPair>emptySet());
    private final Account m_account;
    private final MetricReporter m_metricReporter;
    /**
     * One metric object is reused for every rebuild, so its timer and duration are overwritten
     * each time.
     */
    private final CsfMetric m_updateMetric = new CsfMetric(CsfMetric.CACHE_POPULATION);
    private final GuardedResource<ProviderMappings> m_providerMappings =
            new GuardedResource<ProviderMappings>();

    public SyncProviderCache(Context context, Account account) {
        this(account, CsfMetricsManagerProvider.getMetricsManager(context.getApplicationContext()));
    }

    public SyncProviderCache(Account account, MetricReporter metricReporter) {
        m_account = Utils.requireNonNull(account);
        m_metricReporter = metricReporter;
    }

    /**
     * configs must be the complete new list, not a delta; the update operation captures it and
     * rebuilds all the maps from it.
     */
    public void update(final List<SyncProviderXmlConfiguration> configs) {
        m_providerMappings.set(
                new GuardedResource.UpdateOperation<ProviderMappings>() {
                    @Override
                    public ProviderMappings update() {
                        return doUpdateCache(configs);
                    }
                },
                EMPTY_CACHE);
    }

    public void invalidate(String packageName) {
        List<SyncProviderXmlConfiguration> knownConfigs =
                m_providerMappings.get().getConfigurations(packageName);
        // A package with no known configurations causes no rebuild.
        if (!knownConfigs.isEmpty()) {
            Logger.d("Removing sync configuration for package %s", packageName);
            List<SyncProviderXmlConfiguration> newList =
                    new ArrayList<SyncProviderXmlConfiguration>(
                            m_providerMappings.get().configurations);
            // removeAll matches by equals and removes every equal entry.
            newList.removeAll(knownConfigs);
            update(newList);
        }
    }

    public void replace(String packageName, List<SyncProviderXmlConfiguration> newConfigs) {
        List<SyncProviderXmlConfiguration> configsToRemove =
                m_providerMappings.get().getConfigurations(packageName);
        List<SyncProviderXmlConfiguration> configsToAdd =
                new ArrayList<SyncProviderXmlConfiguration>();
        // Example: the package currently has A and B and the new list is B and C; B matches and is
        // dropped from the removals, C is added, so C is appended and A removed. remove runs only
        // after contains is true, so an empty removal list is never modified.
        for (SyncProviderXmlConfiguration config : newConfigs) {
            if (configsToRemove.contains(config)) {
                configsToRemove.remove(config);
            } else {
                configsToAdd.add(config);
            }
        }
        // An unchanged configuration list for the package causes no rebuild.
        if (!configsToAdd.isEmpty() || !configsToRemove.isEmpty()) {
            Logger.d("Replacing sync configuration for package %s", packageName);
            List<SyncProviderXmlConfiguration> newList =
                    new ArrayList<SyncProviderXmlConfiguration>(
                            m_providerMappings.get().configurations);
            newList.addAll(configsToAdd);
            newList.removeAll(configsToRemove);
            update(newList);
        }
    }

    public Set<SyncProviderPair> getPeriodicSyncProviders() {
        return m_providerMappings.get().periodicSyncProviders;
    }

    /**
     * Returns the immutable shared empty set when nothing matches, otherwise a new HashSet.
     */
    public Set<SyncProviderPair> getPeriodicSyncProviders(String packageName) {
        Set<SyncProviderPair> ret = Collections.emptySet();
        for (SyncProviderPair spp : getPeriodicSyncProviders()) {
            if (spp.providerConfig.getPackageName().equals(packageName)) {
                if (ret == Collections.EMPTY_SET) {
                    ret = new HashSet<SyncProviderPair>();
                }
                ret.add(spp);
            }
        }
        return ret;
    }

    /**
     * Sets from the current mappings are read-only views; a missing action gives an immutable
     * empty set rather than null.
     */
    public Set<SyncProviderPair> getProvidersByAction(String action) {
        Set<SyncProviderPair> pairs = m_providerMappings.get().actionToProviders.get(action);
        if (pairs == null) {
            pairs = Collections.emptySet();
        }
        return pairs;
    }

    /**
     * Null when no configuration has that hash code.
     */
    public SyncProviderPair getProviderByConfigHashCode(int hashCode) {
        return m_providerMappings.get().hashCodeToProviders.get(hashCode);
    }

    public Set<String> getActions() {
        // A later update builds new maps, so this key set keeps showing the mappings that were
        // current when it was read.
        return m_providerMappings.get().actionToProviders.keySet();
    }

    /** Builds the provider mappings for the given configurations and records the time taken. */
    private ProviderMappings doUpdateCache(List<SyncProviderXmlConfiguration> configs) {
        m_updateMetric.startTimer();
        ProviderMappings mappings = EMPTY_CACHE;
        try {
            Map<String, Set<SyncProviderPair>> actionToProviders = new HashMap<>();
            Map<Integer, SyncProviderPair> hashCodeToProvider = new HashMap<>();
            Set<SyncProviderPair> periodicSyncProviders = new HashSet<>();
            for (SyncProviderXmlConfiguration config : configs) {
                SyncProviderPair providerPair =
                        new SyncProviderPair(
                                new ComponentName(
                                        config.getPackageName(), config.getSyncProviderClass()),
                                config);
                // Remember the IDs and inverse-mappings for this configuration
                // First, intent mappings
                for (String action : config.getIntentFilter()) {
                    addProviderPairToIntentMappingForAction(actionToProviders, action, providerPair);
                }
                // Second, hash code mapping
                hashCodeToProvider.put(config.hashCode(), providerPair);
                // Third, retain eventual periodic sync providers list
                if (config.getPollingPeriod() > 0) {
                    periodicSyncProviders.add(providerPair);
                }
                // disable any auto sync behavior
                ContentResolver.setSyncAutomatically(m_account, config.getContentAuthority(), false);
            }
            mappings =
                    new ProviderMappings(
                            configs, actionToProviders, hashCodeToProvider, periodicSyncProviders);
            Logger.i(
                    "Loaded %d SyncProvider configurations, cached in: %s",
                    configs.size(), mappings);
        } finally {
            // In finally, so the metric is recorded even when building throws; the exception then
            // still propagates.
            m_updateMetric.stopTimer();
            try {
                m_metricReporter.record(m_updateMetric);
            } catch (MetricsValidationException e) {
                // Reporting failures are logged and do not stop the mappings from being returned.
                Logger.e(e, "Exception when reporting metric: " + m_updateMetric.getMetricName());
            }
        }
        return mappings;
    }

    /** Add provider mapping to given intent mappings. */
    private static void addProviderPairToIntentMappingForAction(
            Map<String, Set<SyncProviderPair>> actionToProviders,
            String action,
            SyncProviderPair syncProviderPair) {
        Set<SyncProviderPair> pairs = actionToProviders.get(action);
        // Sets are created on first use per action; equal pairs collapse into one entry by
        // SyncProviderPair.equals.
        if (pairs == null) {
            pairs = new HashSet<SyncProviderPair>();
            actionToProviders.put(action, pairs);
        }
        pairs.add(syncProviderPair);
    }

    /** Structure to hold all provider related maps to make them consistent across update. */
    private static class ProviderMappings {

        final List<SyncProviderXmlConfiguration> configurations;

        final Map<String, Set<SyncProviderPair>> actionToProviders;

        final Map<Integer, SyncProviderPair> hashCodeToProviders;

        final Set<SyncProviderPair> periodicSyncProviders;

        ProviderMappings(
                List<SyncProviderXmlConfiguration> configurations,
                Map<String, Set<SyncProviderPair>> actionToProviders,
                Map<Integer, SyncProviderPair> hashCodeToProvider,
                Set<SyncProviderPair> periodicSyncProviders) {
            // These are unmodifiable views over the passed collections, not copies, so the
            // originals must not be changed afterwards.
            this.configurations = Collections.unmodifiableList(configurations);
            this.actionToProviders = Collections.unmodifiableMap(actionToProviders);
            this.hashCodeToProviders = Collections.unmodifiableMap(hashCodeToProvider);
            this.periodicSyncProviders = Collections.unmodifiableSet(periodicSyncProviders);
        }

        /**
         * Returns a new LinkedList that callers may change, as replace does, or an immutable empty
         * list when nothing matches.
         */
        private List<SyncProviderXmlConfiguration> getConfigurations(String packageName) {
            List<SyncProviderXmlConfiguration> configs = null;
            for (SyncProviderXmlConfiguration config : configurations) {
                if (config.getPackageName().equals(packageName)) {
                    if (configs == null) {
                        configs = new LinkedList<SyncProviderXmlConfiguration>();
                    }
                    configs.add(config);
                }
            }
            if (configs == null) {
                configs = Collections.emptyList();
            }
            return configs;
        }

        @Override
        public String toString() {
            // The intent count is the number of distinct actions, not of providers.
            return String.format(
                    "<SyncProviderCache intent:%d periodic:%d>",
                    actionToProviders.size(), periodicSyncProviders.size());
        }
    }
}
