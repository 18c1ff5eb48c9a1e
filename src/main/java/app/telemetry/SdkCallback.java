/*
 * Operations the app layer invokes on the SDK: initializing with an API key, opting out, toggling
 * background location, and registering or unregistering broadcast receivers.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * What the app layer (app.sdk.TutelaSdk) calls on the SDK.
 */
public interface SdkCallback {

    void initialize(String apiKey, Context context);

    void optOut(Context context);

    void setBackgroundLocation(Context context, boolean value);

    void registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter);

    void unregisterBroadcastReceiver(Context context, BroadcastReceiver receiver);
}
