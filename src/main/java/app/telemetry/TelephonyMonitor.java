/*
 * Tracks Android telephony state through four TelephonyCallback objects and keeps the latest
 * service state, call state, radio network type, display override and NR status in fields that the
 * getters return. Each callback reaches this monitor through a MonitorListener that holds the
 * outer instance. startListening registers the callbacks, refresh adds or removes the
 * cell-location callback as location permission changes, stopListening unregisters them, and
 * release resets the stored values. Service-state and cell-location events after the first can
 * hand a network snapshot to ConnectivityMonitor. Display-info events forward a
 * NetworkStateSnapshot to CollectionScheduler while the current network type is mobile.
 */
package app.telemetry;

import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import java.util.concurrent.Executor;

import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.DefaultMarker;
import com.tutelatechnologies.sdk.framework.DefaultValues;
import com.tutelatechnologies.sdk.framework.DisplayNetworkType;
import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.CollectionScheduler;
import app.error.SdkException;
import diagnostics.ErrorLog;

public class TelephonyMonitor extends TelephonyStrengthProvider {
    public final ServiceStateCallback serviceStateCallback;
    /**
     * The service-state and cell-location callbacks share this flag, and whichever event arrives
     * first only clears it, so the first event never triggers a network report.
     */
    public boolean firstUpdate = true;
    public RadioTechnology networkType = RadioTechnology.UNKNOWN;
    public NrConnectionState cellularStatus = NrConnectionState.NOT_PERFORMED;
    public final DisplayInfoCallback displayInfoCallback;
    public final CellLocationCallback cellLocationCallback;
    public final CallStateCallback callStateCallback;
    public DisplayNetworkType overrideNetworkType = DisplayNetworkType.UNKNOWN;
    public int callState;
    public ServiceState serviceState;
    public Listener listener;

    public TelephonyMonitor() {
        this.serviceState = null;
        DefaultValues resolvePlatformContext = DefaultMarker.defaults;
        this.callState = -16384;
        // The same listener instance goes to all four callbacks, so each of them writes into this
        // monitor.
        this.listener = new MonitorListener();
        this.displayInfoCallback = new DisplayInfoCallback(this.listener);
        this.serviceStateCallback = new ServiceStateCallback(this.listener);
        this.cellLocationCallback = new CellLocationCallback(this.listener);
        this.callStateCallback = new CallStateCallback(this.listener);
    }

    @Override
    public int getSignalLevel() {
        return this.callState;
    }

    @Override
    public void startListening() {
        try {
            TelephonyManager telephonyManager = getTelephonyManager();
            // Each registration gets its own CallbackExecutor, which runs the event synchronously
            // on the thread that calls execute.
            telephonyManager.registerTelephonyCallback(new CallbackExecutor(), this.serviceStateCallback);
            // The cell-location callback needs location permission; cellLocationRegistered records
            // whether it was added, so refresh can later add or remove it.
            if (NetworkUtils.hasLocationPermission(context, true)) {
                telephonyManager.registerTelephonyCallback(new CallbackExecutor(), this.cellLocationCallback);
                NetworkUtils.cellLocationRegistered = true;
            } else {
                NetworkUtils.cellLocationRegistered = false;
            }
            // Without phone-state permission the call-state callback is not registered, and
            // callState keeps its initial value.
            if (NetworkUtils.hasPhoneStatePermission(context)) {
                telephonyManager.registerTelephonyCallback(new CallbackExecutor(), this.callStateCallback);
            }
            telephonyManager.registerTelephonyCallback(new CallbackExecutor(), this.displayInfoCallback);
        } catch (SecurityException e1) {
            // Permission and service failures are only logged and keep the registrations made
            // before the failure; only the generic handler below also calls stopListening.
            Logging.logToSink(LogLevel.WARNING.level, "TUTelephonyManager", new StringBuilder("Start Telephony Callback Listener failed due to permission: ").append(e1.getMessage()).toString(), e1);
        } catch (SdkException e2) {
            Logging.logToSink(LogLevel.WARNING.level, "TUTelephonyManager", new StringBuilder("Start Telephony Callback Listener failed due to service: ").append(e2.getMessage()).toString(), e2);
        } catch (Exception e3) {
            Logging.logToSink(LogLevel.WARNING.level, "TUTelephonyManager", new StringBuilder("Start Telephony Callback Listener failed: ").append(e3.getMessage()).toString(), e3);
            stopListening();
        }
    }

    @Override
    public void stopListening() {
        try {
            TelephonyManager telephonyManager = getTelephonyManager();
            // All four callbacks are unregistered whether or not they were registered; the first
            // exception skips the remaining calls and is only logged.
            telephonyManager.unregisterTelephonyCallback(this.serviceStateCallback);
            telephonyManager.unregisterTelephonyCallback(this.cellLocationCallback);
            telephonyManager.unregisterTelephonyCallback(this.callStateCallback);
            telephonyManager.unregisterTelephonyCallback(this.displayInfoCallback);
        } catch (Exception e) {
            int level = LogLevel.WARNING.level;
            ErrorLog.log(e, new StringBuilder("Stop Telephony Callback Listener failed: "), level, "TUTelephonyManager", e);
        }
    }

    @Override
    public void refresh() {
        boolean z = NetworkUtils.hasLocationPermission(this.context, true);
        // Registers or unregisters the cell-location callback only when current permission differs
        // from the recorded flag, and records the new state in the flag.
        if (NetworkUtils.cellLocationRegistered != z) {
            try {
                TelephonyManager telephonyManager = getTelephonyManager();
                if (z) {
                    telephonyManager.registerTelephonyCallback(new CallbackExecutor(), this.cellLocationCallback);
                } else {
                    telephonyManager.unregisterTelephonyCallback(this.cellLocationCallback);
                }
                // The flag changes only after the call succeeds, so a failed attempt leaves it
                // unchanged and the next refresh tries again.
                NetworkUtils.cellLocationRegistered = z;
            } catch (Exception e) {
                int level = LogLevel.WARNING.level;
                ErrorLog.log(e, new StringBuilder("Register cellLocation TelephonyCallback failed: "), level, "TUTelephonyManager", e);
            }
        }
    }

    @Override
    public DisplayNetworkType getDeviceState() {
        // Returns the override type from the last display-info event, or UNKNOWN before one
        // arrives and after release.
        return this.overrideNetworkType;
    }

    @Override
    public NetworkStateSnapshot getNetworkStateSnapshot() {
        // Each call builds a new NetworkStateSnapshot from the current values.
        return new NetworkStateSnapshot(this.serviceState, this.cellularStatus, this.overrideNetworkType, this.networkType);
    }

    @Override
    public void release() {
        // Resets the stored values to their constructor defaults and drops the telephony manager,
        // but does not unregister the callbacks or reset firstUpdate.
        this.serviceState = null;
        this.overrideNetworkType = DisplayNetworkType.UNKNOWN;
        this.networkType = RadioTechnology.UNKNOWN;
        this.cellularStatus = NrConnectionState.NOT_PERFORMED;
        DefaultValues resolvePlatformContext = DefaultMarker.defaults;
        this.callState = -16384;
        telephonyManager = null;
    }

    @Override
    public NrConnectionState getRegistrationState() {
        return this.cellularStatus;
    }

    @Override
    public ServiceState getServiceState() {
        return this.serviceState;
    }

    @Override
    public RadioTechnology getNetworkGeneration() {
        return this.networkType;
    }

    /** Listener handed to the callbacks so they can update this monitor. */
    class MonitorListener implements Listener {
        /**
         * Callbacks cast their Listener to MonitorListener to reach this owner, so any other
         * Listener implementation makes them throw ClassCastException.
         */
        final TelephonyMonitor owner = TelephonyMonitor.this;
    }

    public static class CallbackExecutor implements Executor {
        public CallbackExecutor() {
        }

        @Override
        public void execute(Runnable runnable) {
            try {
                // Any Throwable from the callback, including AbstractMethodError, is logged at
                // error level and passed to the CrashHandler's uncaughtException for the current
                // thread instead of propagating.
                runnable.run();
            } catch (AbstractMethodError e) {
                Logging.logToSink(LogLevel.ERROR.level, "TUTelephonyManager", new StringBuilder("AbstractMethodError in TelephonyCallback Runnable: ").append(e.getMessage()).toString(), null);
                CrashHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            } catch (Throwable th) {
                Logging.logToSink(LogLevel.ERROR.level, "TUTelephonyManager", new StringBuilder("Throwable in TelephonyCallback Runnable: ").append(th.getMessage()).toString(), null);
                CrashHandler.getInstance().uncaughtException(Thread.currentThread(), th);
            }
        }
    }

    public static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        public final Listener listener;

        public CallStateCallback(Listener listener2) {
            this.listener = listener2;
        }

        @Override
        public void onCallStateChanged(int i) {
            // The raw call-state int is stored unchanged, and getSignalLevel reads it back.
            DebugLog.logInfo("TUTelephonyManager", "Received Call State Info " + i);
            ((MonitorListener) this.listener).owner.callState = i;
        }
    }

    public static class CellLocationCallback extends TelephonyCallback implements TelephonyCallback.CellLocationListener {
        public final Listener listener;

        public CellLocationCallback(Listener listener2) {
            this.listener = listener2;
        }

        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            DebugLog.logInfo("TUTelephonyManager", "Received Service State Info");
            TelephonyMonitor monitor = ((MonitorListener) this.listener).owner;
            // Unlike service-state events, every cell-location change after the first is reported,
            // without a comparison against Config.networkType.
            if (!monitor.firstUpdate) {
                NetworkType connectionType = CellSignalReader.getConnectionType(monitor.context);
                // Ignored connection types return without building a snapshot; firstUpdate is
                // already false on this path, so nothing else is lost.
                if (NetworkUtils.shouldIgnore(connectionType)) {
                    return;
                }
                ConnectionReport createNetworkSnapshot = ConnectivityMonitor.createNetworkSnapshot(monitor.context, System.currentTimeMillis(), connectionType);
                ConnectivityMonitor.handleNetworkState(monitor.context, createNetworkSnapshot);
            }
            monitor.firstUpdate = false;
        }
    }

    public static class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
        public final Listener listener;

        public ServiceStateCallback(Listener listener2) {
            this.listener = listener2;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            DebugLog.logInfo("TUTelephonyManager", "Received Service State Info");
            TelephonyMonitor monitor = ((MonitorListener) this.listener).owner;
            // The service state is stored on every event, including the first, before any
            // filtering.
            monitor.serviceState = serviceState;
            NetworkType connectionType = CellSignalReader.getConnectionType(monitor.context);
            // A snapshot is built only when the newly read connection type differs from
            // Config.networkType; an event that leaves the type equal to it only updates
            // serviceState.
            if (!monitor.firstUpdate && connectionType != Config.networkType) {
                if (NetworkUtils.shouldIgnore(connectionType)) {
                    return;
                }
                ConnectionReport createNetworkSnapshot = ConnectivityMonitor.createNetworkSnapshot(monitor.context, System.currentTimeMillis(), connectionType);
                ConnectivityMonitor.handleNetworkState(monitor.context, createNetworkSnapshot);
            }
            monitor.firstUpdate = false;
        }
    }

    public static class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        public final Listener listener;

        public DisplayInfoCallback(Listener listener2) {
            this.listener = listener2;
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            DebugLog.logInfo("TUTelephonyManager", "Received Display Info");
            TelephonyMonitor monitor = ((MonitorListener) this.listener).owner;
            monitor.networkType = RadioTechnology.fromNetworkType(telephonyDisplayInfo.getNetworkType());
            monitor.overrideNetworkType = DisplayNetworkType.fromOverrideNetworkType(telephonyDisplayInfo.getOverrideNetworkType());
            // The status resets on every event, so it is CONNECTED only while the latest display
            // info reports LTE with an NR_NSA override; LTE with any other override leaves it
            // UNKNOWN.
            monitor.cellularStatus = NrConnectionState.UNKNOWN;

            // LTE with an NR non-standalone override means 5G NSA is active.
            if (monitor.networkType == RadioTechnology.LTE) {
                if (monitor.overrideNetworkType == DisplayNetworkType.NR_NSA) {
                    monitor.cellularStatus = NrConnectionState.CONNECTED;
                }
            }

            // The snapshot is sent only while Config.networkType is a mobile type, and
            // serviceState can still be null if no service-state event has arrived.
            if (NetworkUtils.isMobileType(Config.networkType)) {
                CollectionScheduler.reportDisplayInfo(new NetworkStateSnapshot(monitor.serviceState, monitor.cellularStatus, monitor.overrideNetworkType, monitor.networkType), true, Config.appContext);
            }
        }
    }

    /**
     * Empty marker type; callbacks hold it only to reach the owning monitor through
     * MonitorListener.
     */
    public interface Listener {
    }
}
