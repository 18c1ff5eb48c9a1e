/*
 * Carries an event's values in a Bundle that is stored as given and exposed directly.
 */
package com.tutelatechnologies.sdk.framework;

import android.os.Bundle;

/**
 * An event whose values travel in a Bundle under the SDK's keys (tusdk_N).
 */
public class BundleEvent {
    public final Bundle bundle;

    public BundleEvent(Bundle bundle) {
        this.bundle = bundle;
    }
}
