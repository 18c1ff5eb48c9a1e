/*
 * Hands out a TelephonyManager bound to one subscription id. The manager is built on the first
 * request and cached until the id changes. hasSignalFor stores a new id and clears the cache, and
 * getTelephonyManager then rebuilds the manager from the context's system service.
 */
package app.telemetry;

import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class TelephonyManagerProvider extends TelephonyStateMonitor {
    @Override
    public boolean hasSignalFor(int subscriptionId) {
        // A repeated id leaves the cached manager in place and returns false. A new id clears the
        // cache and returns true.
        if (signalLevel == subscriptionId) {
            return false;
        }
        this.telephonyManager = null;
        this.signalLevel = subscriptionId;
        return true;
    }

    @Override
    public TelephonyManager getTelephonyManager() throws TelephonyManagerError {
        if (this.telephonyManager == null) {
            try {
                TelephonyManager baseMgr = context.getSystemService(TelephonyManager.class);
                // An id of -1 keeps the base manager unchanged. Any other id narrows it with
                // createForSubscriptionId.
                this.telephonyManager = (signalLevel != -1) ? baseMgr.createForSubscriptionId(signalLevel) : baseMgr;
            } catch (Exception e) {
                Logging.logToSink(LogLevel.WARNING.level, "TUTelephonyManager", "Exception while getting telephony service: " + e.getMessage(), e);
                // Every failure is rethrown as TelephonyManagerError. Dead-system errors are recognized by
                // their class name.
                if (e.getClass().toString().contains("DeadSystemException")) {
                    throw new TelephonyManagerError("DeadSystemException was thrown by TUTelephonyManager.");
                }
                throw new TelephonyManagerError("An Exception was thrown by TUTelephonyManager. Exception: " + e.getMessage());
            }
        }
        return telephonyManager;
    }
}
