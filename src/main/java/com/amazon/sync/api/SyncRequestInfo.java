/*
 * Carries a provider's sync request across processes as a Parcelable. The two flags and the extras
 * bundle are written and read back in one fixed order, so writeToParcel and CREATOR must change
 * together.
 */
package com.amazon.sync.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A provider's answer that it needs a sync: how the sync is to be requested, and the extras that
 * are passed through to the sync itself.
 */
public final class SyncRequestInfo implements Parcelable {

    private final boolean m_expedited;
    private final boolean m_disallowMetering;
    /** Never null, so the sync service can add its own markers to it. */
    private final Bundle m_extraBundle;

    public SyncRequestInfo(final boolean expedited, final boolean disallowMetering, final Bundle extraBundle) {
        m_expedited = expedited;
        m_disallowMetering = disallowMetering;
        // A null bundle is replaced by an empty one, so getExtraBundle never returns null and a
        // parcel round trip always writes a bundle.
        m_extraBundle = (extraBundle == null) ? new Bundle() : extraBundle;
    }

    public boolean isExpedited() {
        return m_expedited;
    }

    public boolean isDisallowMetering() {
        return m_disallowMetering;
    }

    public Bundle getExtraBundle() {
        return m_extraBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Booleans travel as ints, 1 for true and 0 for false, in the order that createFromParcel
        // reads them.
        dest.writeInt(m_expedited ? 1 : 0);
        dest.writeInt(m_disallowMetering ? 1 : 0);
        dest.writeBundle(m_extraBundle);
    }

    public static final Creator<SyncRequestInfo> CREATOR = new Creator<SyncRequestInfo>() {
        @Override
        public SyncRequestInfo createFromParcel(final Parcel source) {
            // Java evaluates arguments left to right, so the first readInt is expedited and the
            // second is disallowMetering. The class loader lets the bundle's own Parcelable values
            // be rebuilt.
            return new SyncRequestInfo(source.readInt() != 0, source.readInt() != 0,
                    source.readBundle(SyncRequestInfo.class.getClassLoader()));
        }

        @Override
        public SyncRequestInfo[] newArray(final int size) {
            return new SyncRequestInfo[size];
        }
    };
}
