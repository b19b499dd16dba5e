/*
 * Carries a community id and an app package between Android components as a Parcelable, writing
 * and reading them in one fixed order.
 */
package com.welvevik.vkfree.inapp.tap;

import android.os.Parcel;
import android.os.Parcelable;

/** A user's bonus tasks: the community to join and the app to install. */
public class TapUser implements Parcelable {
    public int groupId;
    public String appPackage;

    public TapUser(int groupId, String appPackage) {
        this.groupId = groupId;
        this.appPackage = appPackage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(groupId);
        dest.writeString(appPackage);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<TapUser> CREATOR = new Creator<TapUser>() {
        @Override
        public TapUser createFromParcel(Parcel in) {
            // Reads the int before the string, the order writeToParcel writes them; changing one
            // order without the other swaps data between fields.
            return new TapUser(in.readInt(), in.readString());
        }

        @Override
        public TapUser[] newArray(int size) {
            return new TapUser[size];
        }
    };
}
