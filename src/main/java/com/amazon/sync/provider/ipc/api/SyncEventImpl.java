/*
 * Adapts an Intent to SyncEvent by forwarding extra lookups to it. It carries the intent across
 * processes together with a periodic flag and the connectivity context.
 */
package com.amazon.sync.provider.ipc.api;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.sync.api.SyncEvent;

/**
 * A sync event made from the intent that caused it: a broadcast, or a provider's polling alarm
 * when periodic.
 */
public final class SyncEventImpl implements SyncEvent, Parcelable {

    private final Intent m_intent;
    private final boolean m_periodic;
    private final ConnectivityContext m_connectivityContext;

    public SyncEventImpl(final Intent intent, final boolean periodic, final ConnectivityContext connectivityContext) {
        m_intent = intent;
        m_periodic = periodic;
        m_connectivityContext = connectivityContext;
    }

    public String getAction() {
        // May be null when the intent has no action.
        return m_intent.getAction();
    }

    public boolean isPeriodic() {
        return m_periodic;
    }

    @Override
    public boolean hasExtra(final String name) {
        return m_intent.hasExtra(name);
    }

    @Override
    public int getIntExtra(final String name, final int defaultValue) {
        return m_intent.getIntExtra(name, defaultValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The intent is written directly rather than as a typed object, so it must be non-null.
        // CREATOR reads it back with Intent.CREATOR from the same first position.
        m_intent.writeToParcel(dest, flags);
        dest.writeInt(m_periodic ? 1 : 0);
        // The connectivity context goes last and may be null, since writeTypedObject records a
        // null marker.
        dest.writeTypedObject(m_connectivityContext, flags);
    }

    public static final Creator<SyncEventImpl> CREATOR = new Creator<SyncEventImpl>() {
        @Override
        public SyncEventImpl createFromParcel(final Parcel source) {
            return new SyncEventImpl(Intent.CREATOR.createFromParcel(source), source.readInt() != 0,
                    source.readTypedObject(ConnectivityContext.CREATOR));
        }

        @Override
        public SyncEventImpl[] newArray(final int size) {
            return new SyncEventImpl[size];
        }
    };
}
