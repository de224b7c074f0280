/*
 * Builds the current user's identity (directed id plus several customer attributes) from the MAP
 * account manager and CustomerAttributeStore and caches it in a process-wide singleton.
 * getCurrentUser fills the cache once under a lock, and invalidateUser clears it so the next call
 * rebuilds it. Attributes come either from a local peek or from an asynchronous fetch that is
 * awaited with a timeout and retries. Each query is timed by its own CsfMetric and recorded
 * through one shared reporter, and a failure to record is only logged.
 */
package com.amazon.sync.framework.providers;

import android.content.Context;
import android.os.Bundle;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.firemetrics.MetricReporter;
import com.amazon.firemetrics.MetricsValidationException;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.sync.framework.metrics.CsfMetric;
import com.amazon.sync.framework.metrics.CsfMetricsManagerProvider;
import com.amazon.sync.provider.ipc.api.UserInfo;
import com.amazon.sync.provider.ipc.api.logger.Logger;

import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides access to the user information
 */
public class UserInfoProvider {

    private static volatile UserInfoProvider s_instance;

    /**
     * Double-checked locking on the volatile s_instance creates exactly one provider; only the
     * first caller's context is kept, and contexts passed on later calls are ignored.
     */
    public static UserInfoProvider getInstance(final Context context) {

        if (s_instance == null) {
            synchronized (UserInfoProvider.class) {
                if (s_instance == null) {
                    s_instance = new UserInfoProvider(context);
                }
            }
        }
        return s_instance;
    }

    private Context m_context;

    /**
     * AtomicReference lets concurrent first callers of getAccountManager agree on a single
     * MAPAccountManager without holding a lock.
     */
    private final AtomicReference<MAPAccountManager> m_accountManager = new AtomicReference<>(null);

    /**
     * Null means not loaded yet or invalidated. Volatile lets the unlocked fast-path read in
     * getCurrentUser see a UserInfo that was fully built and published under m_currentUserLock.
     */
    private volatile UserInfo m_currentUser;
    private final Object m_currentUserLock;

    /**
     * Reporter used to record the CSF metrics.
     */
    private final MetricReporter m_metricReporter;

    /**
     * CSF metrics timing the MAP account and attribute queries.
     */
    private final CsfMetric m_getDirectedIdMetric;
    private final CsfMetric m_getAttributeNameMetric;
    private final CsfMetric m_getAttributeCORMetric;
    private final CsfMetric m_getAttributePFMMetric;
    private final CsfMetric m_getAttributeDSNMetric;
    private final CsfMetric m_getAttributeDeviceNameMetric;
    private final CsfMetric m_mapCallbackErrorMetric;

    /**
     * A remote attribute fetch waits at most 3 × 5000 ms, so a caller may block for about 15
     * seconds before the lookup gives up with null.
     */
    private static final int NUM_RETRIES = 3;
    private static final long CUSTOM_ATTRIBUTE_TIMEOUT = 5000L;
    private static final String KEY_ERROR_CODE = "error_code_key";

    UserInfoProvider(final Context context) {
        m_context = context;
        m_currentUserLock = new Object();

        m_metricReporter = CsfMetricsManagerProvider.getMetricsManager(context.getApplicationContext());
        m_getDirectedIdMetric = new CsfMetric(CsfMetric.MAP_DID_QUERY);
        m_getAttributeNameMetric = new CsfMetric(CsfMetric.MAP_NAME_QUERY);
        m_getAttributeCORMetric = new CsfMetric(CsfMetric.MAP_COR_QUERY);
        m_getAttributePFMMetric = new CsfMetric(CsfMetric.MAP_PFM_QUERY);
        m_getAttributeDSNMetric = new CsfMetric(CsfMetric.MAP_DSN_QUERY);
        m_getAttributeDeviceNameMetric = new CsfMetric(CsfMetric.MAP_DEVICE_NAME_QUERY);
        m_mapCallbackErrorMetric = new CsfMetric(CsfMetric.MAP_CALLBACK_ERROR);
    }

    /**
     * When no account exists, UNREGISTERED_USER is cached. It is non-null, so MAP is not queried
     * again until invalidateUser clears the cache.
     */
    public UserInfo getCurrentUser() {

        if (m_currentUser == null) {
            synchronized (m_currentUserLock) {
                if (m_currentUser == null) {

                    String dId = null;
                    String cor = null;
                    String pfm = null;
                    String userName = null;
                    String dsn = null;
                    String deviceName = null;

                    final MAPAccountManager accountManager = getAccountManager();
                    // The timer is stopped and the metric recorded in finally, so the directed-id
                    // query is measured even when getAccount throws.
                    m_getDirectedIdMetric.startTimer();
                    try {
                        dId = accountManager.getAccount();
                    } finally {
                        m_getDirectedIdMetric.stopTimer();
                        try {
                            m_metricReporter.record(m_getDirectedIdMetric);
                        } catch (MetricsValidationException e) {
                            Logger.e("Exception when reporting metric: " + m_getDirectedIdMetric.getMetricName());
                        }
                    }

                    // Every lookup passes true for peekAtLocalValue with a non-null dId, so these
                    // calls only read local values and never wait on the remote future.
                    if (dId != null) {
                        // Get CoR
                        cor = getCustomerAttribute(dId, "COR", m_context, true, m_getAttributeCORMetric);

                        // Get PFM
                        pfm = getCustomerAttribute(dId, "PFM", m_context, true, m_getAttributePFMMetric);

                        // Get UserName
                        userName = getCustomerAttribute(dId, "com.amazon.dcp.sso.property.username", m_context, true, m_getAttributeNameMetric);

                        // Get deviceSerialName
                        dsn = getCustomerAttribute(dId, "com.amazon.dcp.sso.token.device.deviceserialname", m_context, true, m_getAttributeDSNMetric);

                        // Get DeviceName
                        deviceName = getCustomerAttribute(dId, "com.amazon.dcp.sso.property.devicename", m_context, true, m_getAttributeDeviceNameMetric);

                        m_currentUser =
                                new UserInfo(dId, MultipleProfileHelper.myProfileId(), cor, pfm, userName, dsn, deviceName);

                    } else {
                        Logger.d("User on profile %d is unregistered", MultipleProfileHelper.myProfileId());
                        m_currentUser = UserInfo.UNREGISTERED_USER;
                    }
                }
            }
        }

        return m_currentUser;
    }

    //invalidates the existing user
    public void invalidateUser() {
        // Taking the lock makes the clear wait for any rebuild already in progress, so that
        // rebuild cannot overwrite the invalidation afterwards.
        synchronized (m_currentUserLock) {
            m_currentUser = null;
        }
    }

    /**
     * Takes the local peek path only when peekAtLocalValue is true and directedId is non-null;
     * otherwise it starts a remote fetch, even for a null directedId. Returns null on an error
     * code, a callback error, an ExecutionException, or a timeout on every attempt.
     */
    public String getCustomerAttribute(final String directedId, final String attributeKey, final Context context, final boolean peekAtLocalValue) {
        String result = null;

        if (peekAtLocalValue && directedId != null) {
            result = getCustomerAttributeLocal(directedId, attributeKey, context);

        } else {
            try {
                final CustomerAttributeStore customerAttStore = CustomerAttributeStore.getInstance(context);
                final MAPFuture<Bundle> future =
                        customerAttStore.getAttribute(directedId, attributeKey, null, EnumSet.noneOf(CustomerAttributeStore.GetAttributeOptions.class));

                // Only a timeout or an interruption moves to the next pass, and each pass waits
                // again on the same future. A returned bundle or a callback error leaves the
                // method at once.
                for (int numRetries = 0; numRetries < NUM_RETRIES; numRetries++) {
                    Bundle attBundle = null;
                    try {
                        //wait for the attribute, up to the timeout
                        attBundle = future.get(CUSTOM_ATTRIBUTE_TIMEOUT, TimeUnit.MILLISECONDS);
                        // A bundle carrying KEY_ERROR_CODE reports a failure rather than a value,
                        // so null is returned instead of a default.
                        if (attBundle.containsKey(KEY_ERROR_CODE)) {
                            Logger.e("Error retrieving attribute %s. Error code %d",
                                    attributeKey, attBundle.getInt(KEY_ERROR_CODE));
                            return null;
                        }
                        return CustomerAttributeStore.getValueOrAttributeDefault(attBundle);
                    } catch (final InterruptedException e) {
                        // The flag is restored, so the remaining waits end at once.
                        Thread.currentThread().interrupt();
                    } catch (TimeoutException e) {
                        Logger.e("Timeout waiting to retrieve attribute for %s", attributeKey);
                    } catch (MAPCallbackErrorException e) {
                        // Stays -1 when the error bundle is missing or has no error code, so the
                        // log line always carries a number.
                        int error = -1;
                        Bundle errorMessage = e.getErrorBundle();
                        if (errorMessage != null && errorMessage.containsKey(KEY_ERROR_CODE)) {
                            error = errorMessage.getInt(KEY_ERROR_CODE);
                        }

                        Logger.e("Error retrieving attribute %s. Error code %d",
                                attributeKey, error);

                        try {
                            // The callback-error metric is recorded without starting its timer; it
                            // counts occurrences and is not a timing.
                            m_metricReporter.record(m_mapCallbackErrorMetric);
                        } catch (MetricsValidationException ex) {
                            Logger.e("Exception when reporting metric: " + m_mapCallbackErrorMetric.getMetricName());
                        }
                        return null;
                    }
                }
                // Reached only after all three waits have timed out or been interrupted, and
                // result is still null.
                Logger.e("Unable to get attribute for %s. Giving up", attributeKey);
            } catch (final ExecutionException ex) {
                Logger.w(ex, "Unable to get attribute for %s", attributeKey);
            }
        }

        return result;
    }

    private MAPAccountManager getAccountManager() {

        MAPAccountManager ret = m_accountManager.get();
        if (ret == null) {
            ret = new MAPAccountManager(m_context);
            // If another thread installed its manager first, the one just built is dropped and the
            // stored instance is used, so every caller sees the same manager.
            if (!m_accountManager.compareAndSet(null, ret)) {
                ret = m_accountManager.get();
            }
        }
        return ret;
    }

    private static String getCustomerAttributeLocal(final String directedId, final String attributeKey, final Context context) {
        String result;
        final CustomerAttributeStore customerAttStore = CustomerAttributeStore.getInstance(context);
        Bundle attBundle = customerAttStore.peekAttribute(directedId, attributeKey);
        // Uses the same error-code convention as the remote path: a bundle with KEY_ERROR_CODE
        // yields null, and any other bundle yields its value or the attribute default.
        if (attBundle.containsKey(KEY_ERROR_CODE)) {
            Logger.e("Error retrieving attribute %s. Error code %d",
                    attributeKey, attBundle.getInt(KEY_ERROR_CODE));
            result = null;
        } else {
            result = CustomerAttributeStore.getValueOrAttributeDefault(attBundle);
        }

        return result;
    }

    /**
     * Wraps the public lookup with metric timing. The metric is recorded in finally, so it is
     * stopped and reported even when the lookup throws.
     */
    private String getCustomerAttribute(String directedId, String attributeKey, Context context, boolean peekAtLocalValue, CsfMetric metric) {
        metric.startTimer();
        try {
            return getCustomerAttribute(directedId, attributeKey, context, peekAtLocalValue);
        } finally {
            metric.stopTimer();
            try {
                m_metricReporter.record(metric);
            } catch (MetricsValidationException e) {
                Logger.e("Exception when reporting metric: " + metric.getMetricName());
            }
        }
    }
}
