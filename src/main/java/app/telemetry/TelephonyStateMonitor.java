/*
 * Tracks telephony state through a PhoneStateListener subclass whose callbacks cache the latest
 * signal strength, service state and display-info values, and pass connectivity changes and
 * display info on to other components. startListening builds an event mask from API level,
 * permissions and multi-SIM state and registers the listener. stopListening unregisters it, and
 * refresh re-registers when the location permission result no longer matches what was registered.
 * The getters read the listener's cached fields and return fixed defaults when no listener exists.
 * The static NetworkUtils.cellLocationRegistered flag is shared by startListening, refresh and
 * onServiceStateChanged.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import java.lang.reflect.Field;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DefaultMarker;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.DisplayNetworkType;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.CollectionScheduler;
import diagnostics.ErrorLog;

public class TelephonyStateMonitor extends TelephonyProvider {

    /**
     * Callbacks store their latest values in public fields that the outer class's getters read and
     * release() resets.
     */
    public static class StateListener extends PhoneStateListener {
        /**
         * Captures Config.context when the listener is constructed; a later change to
         * Config.context is not seen by this listener.
         */
        public final Context context = Config.context;

        /**
         * Whether no cell location or service state change has been handled yet.
         */
        public boolean initial = true;

        /**
         * The last measured {@link SignalStrength}.
         */
        public SignalStrength signalStrength = null;

        /**
         * Timestamp of {@link #signalStrength}.
         */
        public long signalTime = 0L;

        /**
         * Holds the last service state.
         */
        public ServiceState serviceState = null;

        /**
         * Holds the last override network type from the display info.
         */
        public DisplayNetworkType networkType = DisplayNetworkType.UNKNOWN;

        /**
         * Holds the last network type from the display info.
         */
        public RadioTechnology networkGeneration = RadioTechnology.UNKNOWN;

        /**
         * Holds the last registration state.
         */
        public NrConnectionState registrationState = NrConnectionState.NOT_PERFORMED;

        /**
         * The first callback only clears initial, because listening delivers the current location
         * immediately. Later callbacks build a snapshot stamped with the current time and hand it
         * to handleNetworkState, unless the current connection type is one NetworkUtils says to
         * ignore.
         */
        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (!initial) {
                NetworkType currentNetworkType = CellSignalReader.getConnectionType(context);
                if (NetworkUtils.shouldIgnore(currentNetworkType)) {
                    return;
                }
                long timestamp = System.currentTimeMillis();
                ConnectionReport connectionReport = ConnectivityMonitor.createNetworkSnapshot(
                        context,
                        timestamp,
                        currentNetworkType);
                ConnectivityMonitor.handleNetworkState(context, connectionReport);
            }
            initial = false;
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            // The override type and the base network type are kept separately, so getDeviceState
            // and getNetworkGeneration can return them independently.
            networkType = DisplayNetworkType.fromOverrideNetworkType(telephonyDisplayInfo.getOverrideNetworkType());
            networkGeneration = RadioTechnology.fromNetworkType(telephonyDisplayInfo.getNetworkType());
            registrationState = NrConnectionState.UNKNOWN;
            // CONNECTED is set only for an LTE base type with an NR_NSA override; every other pair
            // stays UNKNOWN. For example, LTE plus NR_NSA gives CONNECTED, while LTE with no
            // override gives UNKNOWN.
            if (networkGeneration == RadioTechnology.LTE && networkType == DisplayNetworkType.NR_NSA) {
                registrationState = NrConnectionState.CONNECTED;
            }
            // Reported only while Config.networkType is a mobile type. The snapshot uses
            // serviceState from the last onServiceStateChanged, which is null if none has arrived
            // yet; this call passes true where onServiceStateChanged passes false.
            if (NetworkUtils.isMobileType(Config.networkType)) {
                CollectionScheduler.reportDisplayInfo(
                        new NetworkStateSnapshot(
                                serviceState,
                                registrationState,
                                networkType,
                                networkGeneration),
                        true,
                        Config.appContext);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            // Stored first, so a later display-info report carries this state even when the branch
            // below is skipped.
            serviceState = state;
            // On Q and later, the registration status is computed from the new state with
            // NOT_PERFORMED as its default, and reported with placeholder display fields.
            if (NetworkUtils.isMobileType(Config.networkType)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NrConnectionState registration = RegistrationState.computeRegistrationStatus(
                        state,
                        NrConnectionState.NOT_PERFORMED,
                        true);
                CollectionScheduler.reportDisplayInfo(
                        new NetworkStateSnapshot(
                                state,
                                registration,
                                DisplayNetworkType.NOT_PERFORMED,
                                RadioTechnology.UNKNOWN),
                        false,
                        Config.appContext);
            }
            NetworkType currentNetworkType = CellSignalReader.getConnectionType(context);
            // No connectivity report while initial is set, or when the connection type equals the
            // one already recorded in Config.networkType.
            if (initial || currentNetworkType == Config.networkType) {
                if (initial && !NetworkUtils.cellLocationRegistered) {
                    initial = false;
                }
                return;
            }
            if (NetworkUtils.shouldIgnore(currentNetworkType)) {
                return;
            }
            long timestamp = System.currentTimeMillis();
            ConnectionReport connectionReport = ConnectivityMonitor.createNetworkSnapshot(
                    context,
                    timestamp,
                    currentNetworkType);
            ConnectivityMonitor.handleNetworkState(
                    context,
                    connectionReport
            );
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // The time is recorded on every update so getSignalStrength can reject a reading older
            // than the time asked for.
            signalTime = System.currentTimeMillis();
            this.signalStrength = signalStrength;
        }
    }

    public StateListener listener = null;

    /**
     * Returns the cached strength only if it was recorded at or after time. With signalTime 5000,
     * time 4000 returns the strength and time 6000 returns null.
     */
    @Override
    public SignalStrength getSignalStrength(long time) {
        if (listener == null) {
            return null;
        }
        return time <= listener.signalTime ? listener.signalStrength : null;
    }

    /**
     * signalLevel holds the subscription id last bound to the listener. For a new id, it sets
     * PhoneStateListener's mSubId by reflection, records the id and returns true. A reflection
     * failure is logged but still records the id and returns true. It returns false when there is
     * no listener or the id is unchanged.
     */
    @Override
    public boolean hasSignalFor(int subscriptionId) {
        if (listener != null && this.signalLevel != subscriptionId) {
            try {
                // Bind the listener to the subscription through the hidden mSubId field
                Field subIdField = PhoneStateListener.class.getDeclaredField("mSubId");
                subIdField.setAccessible(true);
                subIdField.set(listener, subscriptionId);
            } catch (Exception e) {
                Logging.logToSink(
                        LogLevel.ERROR.level,
                        "TUTelephonyManager",
                        "Setting mSubId in PhoneStateListener failed",
                        e);
            }
            this.signalLevel = subscriptionId;
            return true;
        }
        return false;
    }

    /**
     * Returns the telephony manager's call state.
     */
    @Override
    public int getSignalLevel() {
        try {
            // Any TelephonyManagerError raised while obtaining the manager yields -32768.
            return getTelephonyManager().getCallState();
        } catch (TelephonyManagerError e) {
            DefaultMarker marker = Defaults.marker;
            return -32768;
        }
    }

    @Override
    public void startListening() {
        try {
            if (listener == null) {
                listener = new StateListener();
            }

            // Service state changes are always requested; the other events are added to this mask
            // below.
            int events = PhoneStateListener.LISTEN_SERVICE_STATE;
            int sdkInt = Build.VERSION.SDK_INT;
            boolean multiSim = SdkPrefs.isMultiSim(context);
            boolean statePermission = NetworkUtils.hasPhoneStatePermission(context);

            // Cell location changes are only requested when the connectivity check passes
            NetworkUtils.cellLocationRegistered = false;
            // The flag is reset before the check, so it always records whether this registration
            // includes cell location; refresh compares it against the current permission.
            if (NetworkUtils.hasLocationPermission(Config.context, true)) {
                NetworkUtils.cellLocationRegistered = true;
                events |= PhoneStateListener.LISTEN_CELL_LOCATION;
            }

            // Display info events are requested only on API 30 exactly, and only with phone state
            // permission.
            if (sdkInt == Build.VERSION_CODES.R && statePermission) {
                events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
            }

            // A multi-SIM setup without a subscription id skips signal strength updates
            if (sdkInt < Build.VERSION_CODES.P && !(multiSim && signalLevel == -1)) {
                // On API 27 single-SIM the mask gains signal strengths. On API 27 multi-SIM with
                // signalLevel still -1 it does not, and from API 28 on it never does.
                events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
            }

            // Calling listen again with the same listener replaces its previous event mask, so a
            // restart does not add a second registration.
            getTelephonyManager().listen(listener, events);
        } catch (SecurityException e) {
            Logging.logToSink(
                    LogLevel.WARNING.level,
                    "TUTelephonyManager",
                    "Start PhoneStateListener failed due to permission: " + e.getMessage(),
                    e);
        } catch (Exception e) {
            Logging.logToSink(
                    LogLevel.WARNING.level,
                    "TUTelephonyManager",
                    "Start PhoneStateListener failed: " + e.getMessage(),
                    e);
            stopListening();
        }
    }

    /**
     * LISTEN_NONE unregisters the listener, but the object is kept, so its cached values stay
     * readable and startListening reuses it.
     */
    @Override
    public void stopListening() {
        if (listener == null) {
            return;
        }
        try {
            getTelephonyManager().listen(listener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            ErrorLog.log(
                    e,
                    new StringBuilder("Stop PhoneStateListener failed: "),
                    LogLevel.WARNING.level,
                    "TUTelephonyManager",
                    e);
        }
    }

    /**
     * Re-registers only when the location permission has changed since the last registration. For
     * example, a listener registered without permission (false) whose permission is now granted
     * (true) is restarted and gains cell location events.
     */
    @Override
    public void refresh() {
        if (NetworkUtils.cellLocationRegistered != NetworkUtils.hasLocationPermission(context, true)) {
            stopListening();
            startListening();
        }
    }

    @Override
    public TelephonyManager getTelephonyManager() throws TelephonyManagerError {
        // The manager is fetched once and cached. Failures are rethrown as TelephonyManagerError, with a
        // separate message when the exception class name contains DeadSystemException.
        if (telephonyManager == null) {
            try {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                Logging.logToSink(
                        LogLevel.ERROR.level,
                        "TUTelephonyManager",
                        "Exception while getting telephony service: " + e.getMessage(),
                        e);
                if (e.getClass().toString().contains("DeadSystemException")) {
                    throw new TelephonyManagerError("DeadSystemException was thrown by TUTelephonyManager.");
                } else {
                    throw new TelephonyManagerError("An Exception was thrown by TUTelephonyManager. Exception: " + e.getMessage());
                }
            }
        }
        return telephonyManager;
    }

    /**
     * Returns the override network type from the last display info callback.
     */
    @Override
    public DisplayNetworkType getDeviceState() {
        if (listener == null) {
            return DisplayNetworkType.UNKNOWN;
        }
        return listener.networkType;
    }

    @Override
    public NetworkStateSnapshot getNetworkStateSnapshot() {
        // Builds a new NetworkStateSnapshot on every call from the current values, or from the getter defaults
        // when no listener exists.
        return new NetworkStateSnapshot(
                getServiceState(),
                getRegistrationState(),
                getDeviceState(),
                getNetworkGeneration());
    }

    /**
     * Dropping the cached manager makes the next getTelephonyManager call fetch it again. The
     * listener fields go back to their declared defaults, and because listener is dereferenced
     * directly, startListening must have created it first.
     */
    @Override
    public void release() {
        telephonyManager = null;
        listener.signalStrength = null;
        listener.signalTime = 0L;
        listener.serviceState = null;
        listener.networkType = DisplayNetworkType.UNKNOWN;
        listener.networkGeneration = RadioTechnology.UNKNOWN;
        listener.registrationState = NrConnectionState.NOT_PERFORMED;
    }

    /**
     * These getters return the same defaults the listener fields start with when no listener has
     * been created.
     */
    public NrConnectionState getRegistrationState() {
        if (listener == null){
            return NrConnectionState.NOT_PERFORMED;
        }
        return listener.registrationState;
    }

    public ServiceState getServiceState() {
        if (listener == null){
            return null;
        }
        return listener.serviceState;
    }

    public RadioTechnology getNetworkGeneration() {
        if (listener == null){
            return RadioTechnology.UNKNOWN;
        }
        return listener.networkGeneration;
    }
}
