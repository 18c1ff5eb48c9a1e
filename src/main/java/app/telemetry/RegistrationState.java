/*
 * Reduces a telephony snapshot to a few fields when it is constructed. With no snapshot or no
 * service state the defaults stay. Otherwise serviceState and telephonyObject are set, and on API
 * 30+ registrationInfo picks one cellular registration. computeRegistrationStatus works apart from
 * any instance: it tries a hidden getter by reflection and then, when allowed, the service state's
 * text.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import com.tutelatechnologies.sdk.framework.NrConnectionState;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the telephony snapshot (NetworkStateSnapshot) tells about the registration: the service state (0 in
 * service, 1 out of service, -16384 unknown), on API 30+ the registration info that carries the
 * serving cell's identity, and whether an NR (5G NSA) leg is connected.
 */
public class RegistrationState {
    /** Methods of the service state's class, searched for a hidden NR bearer getter. */
    public static Method[] bearerStatusMethods = null;

    /**
     * Stays -16384 when the snapshot or its service state is missing.
     */
    public int serviceState = -16384;
    public NetworkRegistrationInfo registrationInfo = null;
    public Object telephonyObject = null;
    public final NrConnectionState nrState;

    public RegistrationState(NetworkStateSnapshot snapshot, Context context) {
        ServiceState state = snapshot != null ? snapshot.serviceState : null;
        this.nrState = snapshot != null ? snapshot.nrState : NrConnectionState.NOT_PERFORMED;
        if (state == null) {
            return;
        }
        serviceState = state.getState();
        telephonyObject = state;
        if (bearerStatusMethods == null) {
            // Filled once, by the first instance, with the methods of whatever ServiceState class
            // that instance saw.
            bearerStatusMethods = state.getClass().getMethods();
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // The packet-switched registration on the cellular transport is preferred; any
            // registration with a cell identity will do otherwise.
            for (NetworkRegistrationInfo info : state.getNetworkRegistrationInfoList()) {
                // Transport type 1 is the cellular transport, so other transports and entries
                // without a cell identity are skipped.
                if (info.getTransportType() != 1 || info.getCellIdentity() == null) {
                    continue;
                }
                // The first match is kept until a PS-domain entry comes along, and every later PS
                // entry replaces it, so with several PS entries the last one wins.
                if (registrationInfo == null || info.getDomain() == NetworkRegistrationInfo.DOMAIN_PS) {
                    registrationInfo = info;
                }
            }
        }
    }

    /** True while an NR leg is connected to the LTE registration (5G NSA). */
    public boolean isNrConnected() {
        return nrState == NrConnectionState.CONNECTED;
    }

    /**
     * The NR state of the registration on API 29+: the hidden getNrState getter, or with
     * parseText the "nrState=" field of the service state's text. dflt when neither gives it.
     */
    public static NrConnectionState computeRegistrationStatus(ServiceState state, NrConnectionState dflt,
            boolean parseText) {
        if (state == null || Build.VERSION.SDK_INT < 29) {
            return dflt;
        }
        try {
            // getNrState is not public API, so it is looked up by reflection and any failure is
            // caught.
            Method getter = ServiceState.class.getMethod("getNrState");
            return NrConnectionState.fromNrState((Integer) getter.invoke(state));
        } catch (Exception e) {
            if (!parseText) {
                return dflt;
            }
        }
        // Scans the toString text, so "nrState=CONNECTED" yields CONNECTED. A name outside
        // NrConnectionState gives UNKNOWN, while no match at all returns dflt.
        Matcher matcher = Pattern.compile("nrState=([A-Z_]+)").matcher(state.toString());
        if (matcher.find()) {
            try {
                return NrConnectionState.valueOf(matcher.group(1));
            } catch (IllegalArgumentException e) {
                return NrConnectionState.UNKNOWN;
            }
        }
        return dflt;
    }
}
