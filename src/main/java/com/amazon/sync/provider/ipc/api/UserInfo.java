/*
 * Describes the signed-in user and this device as a Parcelable value. The seven fields are written
 * and read in declaration order, so writeToParcel and CREATOR must change together.
 */
package com.amazon.sync.provider.ipc.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.android.os.MultipleProfileHelper;

/**
 * The user of the current profile, as the sign-in service knows them.
 */
public final class UserInfo implements Parcelable {

    /** The user of a profile with no registered account. Compared by identity. */
    public static final UserInfo UNREGISTERED_USER =
            new UserInfo(null, MultipleProfileHelper.myProfileId(), null, null, null, null, null);

    /**
     * Null in UNREGISTERED_USER, whose only set field is the profile id.
     */
    public final String directedId;
    public final int profileId;
    /** Country of residence. */
    public final String cor;
    /** Preferred marketplace. */
    public final String pfm;
    public final String userName;
    public final String deviceSerialNumber;
    public final String deviceName;

    public UserInfo(final String directedId, final int profileId, final String cor, final String pfm,
                    final String userName, final String deviceSerialNumber, final String deviceName) {
        this.directedId = directedId;
        this.profileId = profileId;
        this.cor = cor;
        this.pfm = pfm;
        this.userName = userName;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceName = deviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order here, six strings and the one int, must match the reads in createFromParcel.
        // Null strings survive, because writeString and readString carry null.
        dest.writeString(directedId);
        dest.writeInt(profileId);
        dest.writeString(cor);
        dest.writeString(pfm);
        dest.writeString(userName);
        dest.writeString(deviceSerialNumber);
        dest.writeString(deviceName);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(final Parcel source) {
            // This always builds a new instance, so a user that arrives over a parcel is never
            // identical to UNREGISTERED_USER, even when it was sent as that user.
            return new UserInfo(source.readString(), source.readInt(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public UserInfo[] newArray(final int size) {
            return new UserInfo[size];
        }
    };
}
