/*
 * NR state with a decoder from the ServiceState code and an encoder back to that code or to a
 * marker.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * NR (5G NSA) state of the LTE registration: ServiceState's NR_STATE_NONE, RESTRICTED,
 * NOT_RESTRICTED and CONNECTED.
 */
public enum NrConnectionState {
    NOT_PERFORMED,
    UNKNOWN,
    NONE,
    RESTRICTED,
    NOT_RESTRICTED,
    CONNECTED;

    /** ServiceState.NR_STATE_* (0 to 3). */
    public static NrConnectionState fromNrState(int state) {
        switch (state) {
            case 0:
                return NONE;
            case 1:
                return RESTRICTED;
            case 2:
                return NOT_RESTRICTED;
            case 3:
                return CONNECTED;
            default:
                return UNKNOWN;
        }
    }

    /** ServiceState.NR_STATE_* (0 to 3) for NONE to CONNECTED; the markers for no reading. */
    public int getCode() {
        switch (this) {
            case NOT_PERFORMED:
                return -16384;
            case UNKNOWN:
                return -32768;
            default:
                // Relies on NONE to CONNECTED being declared in code order: NONE (ordinal 2) gives
                // 0 and CONNECTED (ordinal 5) gives 3, so fromNrState(getCode()) returns the same
                // constant.
                return ordinal() - NONE.ordinal();
        }
    }
}
