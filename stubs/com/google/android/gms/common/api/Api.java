package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (play-services-base): the descriptor of one Play services API
 * that a client asks for. Called members only.
 */
public final class Api<O extends Api.ApiOptions> {

    public final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Options an API takes. */
    public interface ApiOptions {

        /** The options of an API that takes none. */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }
}
