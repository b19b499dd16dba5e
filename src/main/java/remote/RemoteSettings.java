package remote;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * The app's remote config settings, passed to FirebaseRemoteConfig.setConfigSettingsAsync: the
 * shortest time in seconds between two fetches.
 */
public class RemoteSettings extends FirebaseRemoteConfigSettings {

    private RemoteSettings(Builder builder) {
        super(builder.fetchInterval);
    }

    /**
     * Builds a {@link RemoteSettings}; the fetch interval defaults to 12 hours, as the library's.
     */
    public static class Builder {
        private long fetchInterval = 12 * 3600L;

        /**
         * The shortest time between two fetches, in seconds; not negative.
         */
        public Builder setFetchInterval(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("fetch interval must not be negative: " + seconds);
            }
            fetchInterval = seconds;
            return this;
        }

        public RemoteSettings build() {
            return new RemoteSettings(this);
        }
    }
}
