package com.amazon.sync.framework;

import amazon.os.Build;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncRequest;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;

import com.amazon.firemetrics.MetricReporter;
import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.sync.api.SyncProviderConfiguration;
import com.amazon.sync.api.SyncRequestInfo;
import com.amazon.sync.framework.database.SyncDataStore;
import com.amazon.sync.framework.database.SyncState;
import com.amazon.sync.framework.interval.AlarmSyncScheduler;
import com.amazon.sync.framework.interval.SyncScheduler;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.framework.providers.ProviderServiceConnector;
import com.amazon.sync.framework.providers.SyncProviderCache;
import com.amazon.sync.framework.providers.SyncProviderPair;
import com.amazon.sync.framework.providers.SyncProviderXmlLoader;
import com.amazon.sync.framework.providers.UserInfoProvider;
import com.amazon.sync.provider.ipc.api.ConnectivityContext;
import com.amazon.sync.provider.ipc.api.SyncContextImpl;
import com.amazon.sync.provider.ipc.api.SyncEventImpl;
import com.amazon.sync.provider.ipc.api.SyncProviderXmlConfiguration;
import com.amazon.sync.provider.ipc.api.UserInfo;
import com.amazon.sync.provider.ipc.api.logger.Logger;
import com.amazon.sync.provider.ipc.api.logger.PrivateObject;
import com.amazon.sync.provider.ipc.api.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles incoming sync intents and package changes. It uses {@link SyncDataStore} and
 * {@link SyncScheduler} to check for syncs that might be due and then sends a
 * {@link ContentResolver#requestSync(SyncRequest)} or {@link ContentResolver#requestSync(Account, String, Bundle)}
 * for any tasks that are due.
 */
public class SyncManager {

    private static final String START_FTUE = "com.amazon.kindle.intent.START_FTUE";
    private static final String FTUE_AUTHORITY = "com.amazon.sync.service.ftue";
    private static final String CSF_SYNC_FLAG = "__csf";
    private static final String SYNC_EXTRAS_DETAILED_SYNC_REASON = "__reason";
    private static final int REASON_INTENT = 1;
    private static final int REASON_PERIODIC = 2;

    /** Application context */
    private final Context m_context;
    /** Amazon Account object for the device */
    private final Account m_account;
    /** Cache for {@link SyncProviderXmlConfiguration} entries */
    private final SyncProviderCache m_providerCache;
    /** Used for interacting with android services */
    private final ProviderServiceConnector m_providerConnector;
    /** Persistent data store for the sync state */
    private final SyncDataStore m_syncDataStore;
    /** Handles the periodic scheduling API for the application */
    private final SyncScheduler m_syncScheduler;

    public SyncManager(final Context context, final Account account,
                       final SyncProviderCache providerCache) {
        // The cache is checked here because the scheduler is built before the delegated
        // constructor runs its own checks.
        this(context, account, providerCache, new ProviderServiceConnector(context),
                new AlarmSyncScheduler(context, Utils.requireNonNull(providerCache)));
    }

    public SyncManager(final Context context, final Account account,
                       final SyncProviderCache providerCache,
                       final ProviderServiceConnector providerConnector,
                       final SyncScheduler syncScheduler) {
        m_context = Utils.requireNonNull(context);
        m_account = Utils.requireNonNull(account);
        m_providerCache = Utils.requireNonNull(providerCache);
        m_providerConnector = Utils.requireNonNull(providerConnector);
        m_syncDataStore = SyncDataStore.getInstance(context);
        m_syncScheduler = syncScheduler;
    }

    /**
     * To be called to initialize CSF on startup. Initializes the sync data store.
     */
    public void init() {
        m_syncDataStore.init();
    }

    /**
     * Shuts down the sync data store.
     */
    public void shutdown() {
        m_syncDataStore.shutdown();
    }

    /**
     * To be invoked when a new package is added to the system.
     * Reads the sync configuration of the package and updates the cache.
     * <p>If new periodic sync is configured, we need to schedule alarms for that</p>
     *
     * @param packageName PackageName of the new app
     */
    public void handlePackageAdded(final String packageName) {
        // The cache is reloaded before the periodic providers are read, so the newly installed
        // configuration is the one scheduled.
        handlePackageChange(packageName);
        final Set<SyncProviderPair> periodicProviders = m_providerCache.getPeriodicSyncProviders(packageName);
        for (final SyncProviderPair spp : periodicProviders) {
            m_syncScheduler.schedule(spp.providerConfig);
        }
    }

    /**
     * To be invoked when package already exists, but is upgraded.
     * Cancels the old schedules, reloads the configuration of the package
     * and schedules its periodic sync providers again.
     *
     * @param packageName PackageName of the upgraded app
     */
    public void handlePackageReplaced(final String packageName) {
        // Removal runs first. It cancels schedules using the cached old configuration and then
        // reloads the cache, so the lookup below returns the upgraded configuration.
        handlePackageRemoved(packageName);
        final Set<SyncProviderPair> periodicProviders = m_providerCache.getPeriodicSyncProviders(packageName);
        for (final SyncProviderPair spp : periodicProviders) {
            m_syncScheduler.schedule(spp.providerConfig);
        }
    }

    /**
     * To be invoked when package is removed from the system.
     * If a periodic sync provider of the package was scheduled previously,
     * then those schedules are canceled
     * <p>Remove them from the cache, if they exist</p>
     *
     * @param packageName PackageName of the deleted app
     */
    public void handlePackageRemoved(final String packageName) {
        // The lookup must happen before handlePackageChange, because that call can invalidate the
        // cache entries whose schedules need cancelling.
        final Set<SyncProviderPair> periodicProviders = m_providerCache.getPeriodicSyncProviders(packageName);
        if (!periodicProviders.isEmpty()) {
            for (final SyncProviderPair spp : periodicProviders) {
                // Cancel scheduled alarms for periodic sync providers
                m_syncScheduler.cancel(spp.providerConfig);
            }
        }
        handlePackageChange(packageName);
    }

    /**
     * To be invoked when a boot event occurs.
     * The main purpose to re-schedule alarms for periodic sync.
     */
    public void handleBootComplete() {
        // Scheduling comes first. The config hashes are then recorded as the baseline for later
        // package change checks.
        schedulePeriodicSyncs();
        initProviderConfigState();
    }

    /**
     * Schedules all active periodic sync providers.
     */
    public void schedulePeriodicSyncs() {
        final Set<SyncProviderPair> syncProviderPairs = m_providerCache.getPeriodicSyncProviders();
        for (SyncProviderPair syncProviderPair : syncProviderPairs) {
            m_syncScheduler.schedule(syncProviderPair.providerConfig);
        }
    }

    /**
     * Initialize the config state of the different provider components. This is used as a reference point
     * for checking config changes in case of app package changes.
     */
    public void initProviderConfigState() {
        // PackageManager.getChangedPackages exists only from API 26, so the baseline is kept only
        // there.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
            SharedPreferences sharedPref = m_context.getSharedPreferences(m_context.getString(R.string.sync_provider_configs), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Sequence numbers of changed packages restart after a reboot, so the saved value is
            // reset to 0 here together with the baseline config hashes.
            editor.putInt(m_context.getString(R.string.package_change_sequence_number), 0);

            Set<SyncProviderPair> syncProviderPairs = m_providerCache.getPeriodicSyncProviders();
            for(SyncProviderPair syncProviderPair : syncProviderPairs) {
                // The flattened component name is the preference key. It shares this preferences
                // file with the sequence number key.
                String configComponent = syncProviderPair.providerComponent.flattenToString();
                int providerConfigHashCode = buildProviderConfigHash(syncProviderPair.providerConfig);

                // Adding provider component to hashcode mapping to shared pref
                editor.putInt(configComponent, providerConfigHashCode);
            }
            editor.apply();
        } else {
            Logger.i("Provider config preference initialization required only on API level 26 and above.");
        }
    }

    /**
     * Checks if any package change has occurred after the last check and schedules those providers
     * if needed.
     */
    public void checkAndSchedulePeriodicProviders() {
        Logger.i("In scheduleUpdatedProviders");

        // Only providers whose package appears in the change list are checked, and of those only
        // the ones with a changed config hash are rescheduled.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.O) {
            PackageManager pm = m_context.getPackageManager();
            SharedPreferences sharedPref = m_context.getSharedPreferences(m_context.getString(R.string.sync_provider_configs), Context.MODE_PRIVATE);
            int savedSequenceNumber = sharedPref.getInt(m_context.getString(R.string.package_change_sequence_number), 0);
            Logger.i("Saved package change sequence number : " + savedSequenceNumber);

            // A null result means no package changed since the saved sequence number. The saved
            // number advances only when the result is non-null.
            ChangedPackages changedPackages = pm.getChangedPackages(savedSequenceNumber);
            if (changedPackages != null) { // changedPackages is null if no packages changed since the saved sequence number
                Logger.i("New package change sequence number: " + changedPackages.getSequenceNumber());

                Set<String> changedPackageNames = new HashSet<>(changedPackages.getPackageNames());
                final Set<SyncProviderPair> providerPairs = m_providerCache.getPeriodicSyncProviders();
                for (final SyncProviderPair providerPair : providerPairs) {
                    String providerPackageName = providerPair.providerComponent.getPackageName();
                    if (changedPackageNames.contains(providerPackageName)) {
                        Logger.i("Provider package %s has changed.", providerPackageName);
                        scheduleSyncProviderIfNeeded(providerPair);
                    } else {
                        Logger.i("Provider package %s has not changed.", providerPackageName);
                    }
                }
                // Update the new change sequence number
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(m_context.getString(R.string.package_change_sequence_number), changedPackages.getSequenceNumber());
                editor.apply();
            } else {
                Logger.i("No changes in packages installed.");
            }
        } else {
            Logger.wtf("Unsupported operation on API level %d. Supported only on API level 26 and above.",
                    Build.VERSION.SDK_INT);
        }
    }

    /**
     * A provider with no stored hash reads as 0, so it is treated as changed unless its new hash
     * happens to be 0. The order matters: the old schedule is cancelled first, the cached
     * configuration of the package is then reloaded, and the provider is scheduled again. The new
     * hash is stored only after rescheduling.
     */
    private void scheduleSyncProviderIfNeeded(final SyncProviderPair providerPair) {
        // check if the config hash code of the provider has changed since last check. If so, remove the old periodic sync
        // and schedule the new one with the new values
        SharedPreferences sharedPref = m_context.getSharedPreferences(m_context.getString(R.string.sync_provider_configs), Context.MODE_PRIVATE);
        String configComponent = providerPair.providerComponent.flattenToString();
        int savedConfigHash = sharedPref.getInt(configComponent, 0);
        int newConfigHash = buildProviderConfigHash(providerPair.providerConfig);
        Logger.i("Saved config hashcode : " + savedConfigHash + "    New config hashcode : "  + newConfigHash);

        if (savedConfigHash != newConfigHash) {
            // Canceling any older syncs and scheduling it again with new params
            m_syncScheduler.cancel(providerPair.providerConfig);
            handlePackageChange(providerPair.providerConfig.getPackageName());
            m_syncScheduler.schedule(providerPair.providerConfig);
            Logger.i("Rescheduling sync for provider component: " + configComponent);

            // Update the shared prefs for provider config
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(configComponent, newConfigHash);
            editor.apply();
        } else {
            Logger.i("Not rescheduling sync for provider component: " + configComponent);
        }
    }

    // Builds a hash code of the provider config, used to detect config changes of a provider
    // between checks.
    private int buildProviderConfigHash(final SyncProviderXmlConfiguration providerConfig) {
        int prime = 31;
        int hashCode = providerConfig.getAttributes().hashCode();
        hashCode = prime * hashCode + providerConfig.getPackageName().hashCode();
        hashCode = prime * hashCode + providerConfig.getIntentFilter().hashCode();
        hashCode = prime * hashCode + Long.valueOf(providerConfig.getPollingPeriod()).hashCode();
        return hashCode;
    }

    /**
     * The main logic to handle periodic intents. If there is any registered SyncProvider
     * of this type, it gives the provider itself a chance to check whether or not sync is needed.
     * If it decides that sync is needed, the request to sync is sent via either
     * {@link ContentResolver#requestSync(SyncRequest)}
     * or {@link ContentResolver#requestSync(android.accounts.Account, String, Bundle)}.
     * Afterwards the next periodic alarm for this provider is scheduled.
     *
     * @param intent Intent which is to be processed
     */
    public void handlePeriodicSyncIntent(final Intent intent) {
        final SyncEventImpl event = new SyncEventImpl(intent, true, getConnectivityContext(m_context, intent));
        // A null result means no periodic provider matches this event. In that case nothing is run
        // and nothing is rescheduled.
        final SyncProviderPair pair = m_syncScheduler.match(event);
        if (pair == null) {
            Logger.i("No SyncProviders match for incoming periodic sync");
            return;
        }
        // The next periodic alarm is scheduled in the finally block, so a provider check that
        // throws still does not end the periodic chain.
        try {
            Logger.i("performSyncIfNeededForPeriodicIntent %s", PrivateObject.wrap(pair.providerConfig.getPackageName()));
            runProvidersForEvent(Collections.singleton(pair), event);
        } finally {
            // Schedule next periodic alarm
            m_syncScheduler.schedule(pair.providerConfig);
        }
    }

    /**
     * The main logic to handle non-periodic intents. If there are any registered SyncProviders
     * for this type of intent, they are notified of the intent. They are given the responsibility
     * of handling the intent. For any provider that returns saying that sync is needed, we
     * perform the sending of the request via either {@link ContentResolver#requestSync(SyncRequest)}
     * or {@link ContentResolver#requestSync(android.accounts.Account, String, Bundle)}.
     *
     * @param intent Intent which is to be processed
     */
    public void handleSyncIntent(final Intent intent) {
        final SyncEventImpl event = new SyncEventImpl(intent, false, getConnectivityContext(m_context, intent));
        Logger.i("performSyncIfNeededForIntent %s", event.getAction());
        final Set<SyncProviderPair> pairs = m_providerCache.getProvidersByAction(event.getAction());
        // Providers are looked up by intent action only. An empty set runs nothing, but the FTUE
        // request below is still made for its action.
        if (pairs.size() > 0) {
            runProvidersForEvent(pairs, event);
        } else {
            Logger.i("No SyncProviders match for intent %s", event.getAction());
        }
        // The FTUE sync is requested whatever the matched providers decided.
        if (START_FTUE.equals(event.getAction())) {
            requestFTUESync();
        }
    }

    /**
     * Native call to {@link ContentResolver} pre-KitKat.
     * @param requestInfo Information on the sync that is about to be performed. Includes
     *                    specific status bits like potential expedited bit, and a bundle which
     *                    is passed through to the sync itself.
     * @param account The owning account from which the request to be made
     * @param providerData The sync provider information, used for the base information like the
     *                   content authority
     */
    public void sendRequestLegacy(final SyncRequestInfo requestInfo,
                                  final Account account, final SyncProviderConfiguration providerData) {
        Bundle bundle = new Bundle();
        // The defaults are put in first and the provider extras are copied over them, so a
        // provider bundle carrying the same keys overrides expedited and manual.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, requestInfo.isExpedited());
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        final Bundle b = requestInfo.getExtraBundle();
        if (b != null) {
            bundle.putAll(b);
        }

        // The legacy call has no metered-network option, so isDisallowMetering is not applied
        // before API 19.
        Logger.i("ContentResolver.requestSyncLegacy for authority %s - %s", PrivateObject.wrap(providerData.getContentAuthority()), account);
        ContentResolver.requestSync(account, providerData.getContentAuthority(), bundle);
    }

    /**
     * API 19+ is more powerful than old {@link ContentResolver} calls. This builds the request,
     * and sends it.
     * @param requestInfo Information on the sync that is about to be performed. Includes
     *                    specific status bits like potential expedited bit, and a bundle which
     *                    is passed through to the sync itself.
     * @param account The owning account from which the request to be made
     * @param providerData The sync provider information, used for the base information like the
     *                   content authority
     */
    @TargetApi(VERSION_CODES.KITKAT)
    public void sendRequest(final SyncRequestInfo requestInfo,
                            final Account account, final SyncProviderConfiguration providerData) {
        final SyncRequest.Builder builder = new SyncRequest.Builder();
        builder.setSyncAdapter(account, providerData.getContentAuthority());
        builder.setDisallowMetered(requestInfo.isDisallowMetering());
        builder.setExpedited(requestInfo.isExpedited());
        builder.setManual(true);
        // The request is a one-time sync. Periodic timing is handled by the scheduler, not by the
        // sync framework.
        builder.syncOnce();
        builder.setExtras(requestInfo.getExtraBundle());
        SyncRequest request = builder.build();

        Logger.i("ContentResolver.requestSync for authority %s - %s", PrivateObject.wrap(providerData.getContentAuthority()), account);
        ContentResolver.requestSync(request);
    }

    /**
     * One builder is reused for all pairs, so optional parameters are reset each time to keep
     * values from the previous provider from carrying over.
     */
    private void runProvidersForEvent(final Set<SyncProviderPair> pairs, final SyncEventImpl event) {
        final MetricReporter metricsManager = CsfMetricsManagerProvider.getMetricsManager(m_context.getApplicationContext());
        final UserInfo user = UserInfoProvider.getInstance(m_context).getCurrentUser();
        final SyncContextImpl.Builder builder = new SyncContextImpl.Builder(user, m_context);
        for (final SyncProviderPair syncProviderPair : pairs) {
            final SyncState syncState = m_syncDataStore.getSyncState(syncProviderPair.providerConfig.getSyncProviderClass());
            final SyncContextImpl context = builder
                    .resetOptionalParameters()
                    .setLastExecutedTime(syncState.getLastExecutedTime())
                    .setLastSyncTime(syncState.getLastSyncTime())
                    .setSyncEvent(event)
                    .setProviderConfiguration(syncProviderPair.providerConfig)
                    .build();
            final CsfMetric syncProviderMetric = new CsfMetric(CsfMetric.CHECK_SYNC_NEEDED);
            syncProviderMetric.addPackageName(syncProviderPair.providerConfig.getPackageName());
            syncProviderMetric.startTimer();
            SyncRequestInfo requestInfo = null;
            // The timer is stopped and the metric recorded even if the provider check throws. The
            // exception still leaves this method, so the sync state is not saved and the remaining
            // pairs are not run.
            try {
                requestInfo = m_providerConnector.checkSyncNeededForProvider(syncProviderPair, context);
            } finally {
                syncProviderMetric.stopTimer();
                try {
                    metricsManager.record(syncProviderMetric);
                } catch (MetricsValidationException e) {
                    Logger.e("Exception when recording metric: " + syncProviderMetric.getMetricName());
                }
            }
            // One timestamp is used for both fields, so after a sync the last executed time and
            // the last sync time are equal.
            final long now = System.currentTimeMillis();
            syncState.setLastExecutedTime(now);
            if (requestInfo != null) {
                syncState.setLastSyncTime(now);
                Bundle extras = requestInfo.getExtraBundle();
                // These markers are added to the extras after the provider answers. The reason is
                // 2 for a periodic event and 1 for an intent event.
                extras.putBoolean(CSF_SYNC_FLAG, true);
                extras.putInt(SYNC_EXTRAS_DETAILED_SYNC_REASON, event.isPeriodic() ? REASON_PERIODIC : REASON_INTENT);
                sendSyncRequest(requestInfo, syncProviderPair.providerConfig);
            } else {
                final CsfMetric syncNotNeededMetric = new CsfMetric(CsfMetric.INTENT_ACTION_SYNC_NOT_NEEDED);
                syncNotNeededMetric.addIntentAction(event.getAction());
                syncNotNeededMetric.addPackageName(syncProviderPair.providerConfig.getPackageName());
                try {
                    metricsManager.record(syncNotNeededMetric);
                } catch (MetricsValidationException e) {
                    Logger.e("Exception when reporting metric: " + syncNotNeededMetric.getMetricName());
                }
            }
            // The state is saved whether or not a sync was requested, so the last executed time
            // always advances.
            m_syncDataStore.saveSyncState(syncState);
        }
    }

    private void sendSyncRequest(final SyncRequestInfo requestInfo, final SyncProviderConfiguration providerConfiguration) {
        // SyncRequest was added in API 19. Older devices must use the account and authority
        // overload.
        if (Build.VERSION.SDK_INT < VERSION_CODES.KITKAT) {
            sendRequestLegacy(requestInfo, m_account, providerConfiguration);
        } else {
            sendRequest(requestInfo, m_account, providerConfiguration);
        }
    }

    /**
     * Send special sync request to the internal FTUE Sync Adapter.
     */
    private void requestFTUESync() {
        // Both branches ask for a manual, non-expedited one-time sync of the same authority with
        // no extra data.
        if (Build.VERSION.SDK_INT < VERSION_CODES.KITKAT) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            Logger.i("Requesting sync (legacy) for FTUE Sync Adapter");
            ContentResolver.requestSync(m_account, FTUE_AUTHORITY, bundle);
        } else {
            final SyncRequest syncRequest = new SyncRequest.Builder()
                    .setSyncAdapter(m_account, FTUE_AUTHORITY)
                    .setDisallowMetered(false)
                    .setExpedited(false)
                    .setManual(true)
                    .syncOnce()
                    .setExtras(new Bundle()).build();
            Logger.i("Requesting sync for FTUE Sync Adapter");
            ContentResolver.requestSync(syncRequest);
        }
    }

    /**
     * Handle when the events where a new App was installed or an existing one uninstalled which
     * can change what exactly CSF needs to know about.
     * @param packageName The package name that is being queried.
     */
    private void handlePackageChange(final String packageName) {
        // An empty list invalidates the package's cache entries, which also covers an uninstalled
        // package. Otherwise its configurations are replaced as a whole.
        final List<SyncProviderXmlConfiguration> providers = SyncProviderXmlLoader.readConfiguration(m_context, packageName);
        if (providers.isEmpty()) {
            m_providerCache.invalidate(packageName);
        } else {
            m_providerCache.replace(packageName, providers);
        }
    }

    /**
     * Handle the {@link ConnectivityContext} for a given {@link Context}.
     * @param context The context for which this connectivity context is requested for.
     * @return filled in connectivity context object
     */
    private ConnectivityContext getConnectivityContext(final Context context, final Intent intent) {

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean mobileNetwork = false;
        // Having no active network, or any network type other than mobile, reports as not mobile.
        if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobileNetwork = true;
        }
        return new ConnectivityContext(mobileNetwork);
    }
}
