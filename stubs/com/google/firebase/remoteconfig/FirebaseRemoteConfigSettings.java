// Stand-in for Firebase Remote Config settings: the stand-in server file is read on every fetch,
// so the minimum fetch interval the app sets is taken and not kept.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    public static final class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            // Unlike the SDK, which throws IllegalArgumentException for a negative interval, this
            // stub accepts any value.
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
