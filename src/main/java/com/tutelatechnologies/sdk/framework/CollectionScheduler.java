package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import androidx.constraintlayout.core.Cache;

public class CollectionScheduler {

    // Telephony display info (5G NSA): the last snapshot the telephony listeners reported.
    public static Cache lastDisplayInfo = null;
    public static long lastDisplayInfoTime = 0L;

    /**
     * Records a telephony snapshot: fromDisplayInfo is true for a display-info change (the NR NSA
     * state and the override type), false for a service-state change.
     */
    public static synchronized void reportDisplayInfo(Cache snapshot, boolean fromDisplayInfo, Context context) {
        lastDisplayInfo = snapshot;
        lastDisplayInfoTime = System.currentTimeMillis();
        app.telemetry.DebugLog.logInfo("TUTelephonyManager", "Display info " + (fromDisplayInfo ? "changed: " : "from service state: ")
                + snapshot.networkInfo + " " + snapshot.displayType + " NR " + snapshot.nrState);
    }
}
