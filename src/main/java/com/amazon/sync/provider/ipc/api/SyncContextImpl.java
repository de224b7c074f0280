/*
 * Bundles everything a provider needs to judge whether to sync, and sends it across processes.
 * Builder gathers the values for one user, and build freezes them into an immutable context.
 * writeToParcel and CREATOR move the five fields in one fixed order, which must stay matched on
 * both sides. The constructor is private, so contexts come only from build or from a parcel.
 */
package com.amazon.sync.provider.ipc.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a provider is told when it is asked whether it needs a sync: the user, when it last ran and
 * last synced, the event and its own configuration. Sent to the provider service over
 * IProviderCalls.
 */
public final class SyncContextImpl implements Parcelable {

    private final UserInfo m_user;
    /**
     * Carried beside the last sync time. It is 0 after resetOptionalParameters unless a setter
     * gives a value.
     */
    private final long m_lastExecutedTime;
    private final long m_lastSyncTime;
    private final SyncEventImpl m_syncEvent;
    private final SyncProviderXmlConfiguration m_providerConfiguration;

    private SyncContextImpl(final UserInfo user, final long lastExecutedTime, final long lastSyncTime,
                            final SyncEventImpl syncEvent, final SyncProviderXmlConfiguration providerConfiguration) {
        m_user = user;
        m_lastExecutedTime = lastExecutedTime;
        m_lastSyncTime = lastSyncTime;
        m_syncEvent = syncEvent;
        m_providerConfiguration = providerConfiguration;
    }

    /** Milliseconds since the epoch of the provider's last completed sync; 0 when it never synced. */
    public long getLastSyncTime() {
        return m_lastSyncTime;
    }

    public SyncProviderXmlConfiguration getProviderConfiguration() {
        return m_providerConfiguration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeTypedObject marks a null with a leading int. A context built without an event or a
        // configuration therefore still round-trips, and comes back with null in those fields.
        dest.writeTypedObject(m_user, flags);
        // The two longs go in the order executed time, then sync time; swapping them on either
        // side would exchange them silently.
        dest.writeLong(m_lastExecutedTime);
        dest.writeLong(m_lastSyncTime);
        dest.writeTypedObject(m_syncEvent, flags);
        dest.writeTypedObject(m_providerConfiguration, flags);
    }

    public static final Creator<SyncContextImpl> CREATOR = new Creator<SyncContextImpl>() {
        @Override
        public SyncContextImpl createFromParcel(final Parcel source) {
            // Arguments evaluate left to right, so the reads follow the write order: user,
            // executed time, sync time, event, configuration.
            return new SyncContextImpl(source.readTypedObject(UserInfo.CREATOR), source.readLong(),
                    source.readLong(), source.readTypedObject(SyncEventImpl.CREATOR),
                    source.readTypedObject(SyncProviderXmlConfiguration.CREATOR));
        }

        @Override
        public SyncContextImpl[] newArray(final int size) {
            return new SyncContextImpl[size];
        }
    };

    /**
     * Builds the contexts of one event for one user. The builder is reused from provider to
     * provider, so resetOptionalParameters clears what the previous provider set.
     */
    public static final class Builder {

        private final UserInfo m_user;
        private long m_lastExecutedTime;
        private long m_lastSyncTime;
        private SyncEventImpl m_syncEvent;
        private SyncProviderXmlConfiguration m_providerConfiguration;

        /** The context is not needed for what the provider is sent. */
        public Builder(final UserInfo user, final Context context) {
            m_user = user;
        }

        /**
         * Zeroes both times and nulls the event and the configuration, but leaves the user.
         * Calling it before each provider keeps one provider's values out of the next provider's
         * context.
         */
        public Builder resetOptionalParameters() {
            m_lastExecutedTime = 0;
            m_lastSyncTime = 0;
            m_syncEvent = null;
            m_providerConfiguration = null;
            return this;
        }

        public Builder setLastExecutedTime(final long lastExecutedTime) {
            m_lastExecutedTime = lastExecutedTime;
            return this;
        }

        public Builder setLastSyncTime(final long lastSyncTime) {
            m_lastSyncTime = lastSyncTime;
            return this;
        }

        public Builder setSyncEvent(final SyncEventImpl syncEvent) {
            m_syncEvent = syncEvent;
            return this;
        }

        public Builder setProviderConfiguration(final SyncProviderXmlConfiguration providerConfiguration) {
            m_providerConfiguration = providerConfiguration;
            return this;
        }

        /**
         * Nothing is checked here, so unset fields go out as 0 or null.
         */
        public SyncContextImpl build() {
            return new SyncContextImpl(m_user, m_lastExecutedTime, m_lastSyncTime, m_syncEvent, m_providerConfiguration);
        }
    }
}
