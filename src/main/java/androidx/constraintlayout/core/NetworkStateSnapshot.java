/*
 * Bundles four telephony readings into one value whose fields are final and set once by the
 * constructor, so a snapshot never changes after it is handed out.
 */
package androidx.constraintlayout.core;

import android.telephony.ServiceState;

import com.tutelatechnologies.sdk.framework.DisplayNetworkType;
import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.RadioTechnology;

/**
 * The telephony snapshot the providers hand out (TelephonyProvider.getNetworkStateSnapshot) and
 * report: the last service state, the NR (5G NSA) state, and the display info's override type
 * and network type.
 * A project class in this package, not the layout library's.
 */
public class NetworkStateSnapshot {
    public final ServiceState serviceState;
    public final NrConnectionState nrState;
    public final DisplayNetworkType displayType;
    public final RadioTechnology networkInfo;

    /**
     * No argument is checked, so any of the four fields may be null and readers have to allow for
     * that.
     */
    public NetworkStateSnapshot(ServiceState serviceState, NrConnectionState nrState, DisplayNetworkType displayType,
            RadioTechnology networkInfo) {
        this.serviceState = serviceState;
        this.nrState = nrState;
        this.displayType = displayType;
        this.networkInfo = networkInfo;
    }
}
