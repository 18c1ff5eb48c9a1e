/*
 * Battery states with fixed integer codes 0 to 4 in declaration order, and getValue returns the
 * code stored for each.
 */
package com.tutelatechnologies.sdk.framework;

/** Reported battery states, one per BatteryManager status. */
public enum DeviceBatteryState {
    TUDeviceBatteryStateUnknown(0),
    TUDeviceBatteryStateCharging(1),
    TUDeviceBatteryStateDischarging(2),
    TUDeviceBatteryStateNotCharging(3),
    TUDeviceBatteryStateFull(4);

    private final int value;

    DeviceBatteryState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
