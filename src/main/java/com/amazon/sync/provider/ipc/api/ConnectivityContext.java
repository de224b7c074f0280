/*
 * A Parcelable holder of one flag, whether the active network is mobile. The flag is written as an
 * int and read back from the same single slot.
 */
package com.amazon.sync.provider.ipc.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The network state that a sync event happened in, handed on to the provider.
 */
public final class ConnectivityContext implements Parcelable {

    /**
     * Fixed at construction. The class has no reader for it, so it is only carried across the
     * parcel boundary.
     */
    private final boolean m_mobileNetwork;

    /** @param mobileNetwork whether the active network is a mobile one */
    public ConnectivityContext(final boolean mobileNetwork) {
        m_mobileNetwork = mobileNetwork;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // 1 stands for true and 0 for false; createFromParcel treats any nonzero int as true.
        dest.writeInt(m_mobileNetwork ? 1 : 0);
    }

    public static final Creator<ConnectivityContext> CREATOR = new Creator<ConnectivityContext>() {
        @Override
        public ConnectivityContext createFromParcel(final Parcel source) {
            return new ConnectivityContext(source.readInt() != 0);
        }

        @Override
        public ConnectivityContext[] newArray(final int size) {
            return new ConnectivityContext[size];
        }
    };
}
