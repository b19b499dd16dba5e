// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (Firebase Remote
// Config, a cloud service that can't be reached here). The app builds its settings through its own
// subclass remote.RemoteSettings.
package com.google.firebase.remoteconfig;

/**
 * Settings for {@link FirebaseRemoteConfig}: the shortest time between two fetches.
 */
public class FirebaseRemoteConfigSettings {

    private final long minimumFetchIntervalInSeconds;

    protected FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        if (minimumFetchIntervalInSeconds < 0) {
            throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. "
                    + minimumFetchIntervalInSeconds + " is an invalid argument");
        }
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }
}
