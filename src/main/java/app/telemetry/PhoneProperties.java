/*
 * Reads raw telephony properties by name and turns them into per-slot values, SIM states and
 * operator codes. Every read goes through property, which logs any reflection failure and returns
 * "". perSlot then picks slot 0 or 1, either from one comma list or from a separate key. The
 * multiOperator flag the public methods take chooses between those two layouts.
 */
package app.telemetry;

import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.SimDetails;

import java.lang.reflect.Method;

/**
 * Radio and SIM values from android.os.SystemProperties, read by reflection. On multi-operator
 * devices one property holds both SIMs' values separated by a comma ("A,B"); otherwise slot 1 has
 * its own key.
 */
public class PhoneProperties {

    /** The property's value, "" when it is absent. Reflection failures are thrown. */
    public static String getSystemProperty(String key) throws Exception {
        // The class is looked up by name through reflection, and since get is static, invoke is
        // given a null target.
        Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
        String value = (String) get.invoke(null, key);
        // Converts null to "", so callers never receive null from a successful read.
        return value != null ? value : "";
    }

    private static String property(String key) {
        try {
            return getSystemProperty(key);
        } catch (Exception e) {
            Logging.logToSink(com.tutelatechnologies.sdk.framework.LogLevel.INFO.level, "TUPhoneProperty",
                    "Exception in get properties", e);
            return "";
        }
    }

    /** Slot 0 reads key; slot 1 the second comma part on multi-operator devices, else key + ".2" or key + "2". */
    private static String perSlot(String key, int slot, boolean multiOperator) {
        String value = property(key);
        if (multiOperator && value.contains(",")) {
            // A limit of -1 keeps trailing empty parts, so "310260," gives two parts and slot 1
            // reads "". A slot beyond the parts also gives "" instead of an index error.
            String[] parts = value.split(",", -1);
            return slot < parts.length ? parts[slot].trim() : "";
        }
        if (slot == 0) {
            return value;
        }
        // Reached when the value has no comma, so slot 1 reads a separate key, for example
        // gsm.sim.state.2 on multi-operator devices or gsm.sim.state2 otherwise.
        return property(multiOperator ? key + ".2" : key + "2");
    }

    /** A device configured for two SIMs (dual standby, dual active or triple). */
    public static boolean isDualSimDevice() {
        String config = property("persist.radio.multisim.config");
        return config.equals("dsds") || config.equals("dsda") || config.equals("tsts");
    }

    /** Whether the SIM properties hold both SIMs' values in one comma-separated property. */
    public static boolean isMultiOperatorSupported() {
        // A single SIM's value has no comma, so this returns false.
        return property("gsm.sim.operator.numeric").contains(",");
    }

    /** The TelephonyManager network type of the slot, from its type name in "gsm.network.type". */
    public static int getNetworkTypeForSub(int slot, boolean multiOperator) {
        String name = perSlot("gsm.network.type", slot, multiOperator);
        // Scans type codes from 1 up to NETWORK_TYPE_NR and compares the platform names
        // case-insensitively, so "lte" matches NETWORK_TYPE_LTE. The first match wins, and an
        // empty or unknown name falls through to NETWORK_TYPE_UNKNOWN.
        for (int type = 1; type <= TelephonyManager.NETWORK_TYPE_NR; type++) {
            if (TelephonyManager.getNetworkTypeName(type).equalsIgnoreCase(name)) {
                return type;
            }
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /** {mcc, mnc} of the network the SIM's slot is on, "-32768" when unknown. */
    public static String[] getOperatorParts(SimDetails sd, boolean multiOperator) {
        // A negative slot index skips the read, and the empty string then yields the unknown pair.
        String numeric = sd.slotIndex < 0 ? "" : perSlot("gsm.operator.numeric", sd.slotIndex, multiOperator);
        // Needs at least four digits and nothing else: "310260" splits into "310" and "260", and
        // "23415" into "234" and "15".
        if (numeric.length() < 4 || !numeric.matches("[0-9]+")) {
            return new String[]{"-32768", "-32768"};
        }
        return new String[]{numeric.substring(0, 3), numeric.substring(3)};
    }

    /** The SIM state (TelephonyManager.SIM_STATE_*) of slots 0 and 1 from "gsm.sim.state". */
    public static int[] getSimSlotInfo(boolean multiOperator) {
        int[] states = new int[2];
        for (int slot = 0; slot < 2; slot++) {
            // toUpperCase makes matching case-insensitive. READY and LOADED both count as ready,
            // and any other text, including "", becomes SIM_STATE_UNKNOWN.
            switch (perSlot("gsm.sim.state", slot, multiOperator).toUpperCase()) {
                case "ABSENT":
                    states[slot] = TelephonyManager.SIM_STATE_ABSENT;
                    break;
                case "PIN_REQUIRED":
                    states[slot] = TelephonyManager.SIM_STATE_PIN_REQUIRED;
                    break;
                case "PUK_REQUIRED":
                    states[slot] = TelephonyManager.SIM_STATE_PUK_REQUIRED;
                    break;
                case "NETWORK_LOCKED":
                    states[slot] = TelephonyManager.SIM_STATE_NETWORK_LOCKED;
                    break;
                case "READY":
                case "LOADED":
                    states[slot] = TelephonyManager.SIM_STATE_READY;
                    break;
                case "NOT_READY":
                    states[slot] = TelephonyManager.SIM_STATE_NOT_READY;
                    break;
                default:
                    states[slot] = TelephonyManager.SIM_STATE_UNKNOWN;
            }
        }
        return states;
    }

    /** {alpha0, numeric0, alpha1, numeric1} of the SIMs; "-32768" for a slot that is not ready. */
    public static String[] getSimOperatorInfo(boolean multiOperator, int[] slotStates) {
        String[] info = new String[4];
        for (int slot = 0; slot < 2; slot++) {
            // slotStates needs at least two entries. A slot that is not READY is not read at all,
            // so both of its values become "-32768".
            boolean ready = slotStates[slot] == TelephonyManager.SIM_STATE_READY;
            String alpha = ready ? perSlot("gsm.sim.operator.alpha", slot, multiOperator) : "";
            String numeric = ready ? perSlot("gsm.sim.operator.numeric", slot, multiOperator) : "";
            // The name goes at slot*2 and the code at slot*2+1, so slot 1 fills indexes 2 and 3.
            info[slot * 2] = alpha.isEmpty() ? "-32768" : alpha;
            info[slot * 2 + 1] = numeric.isEmpty() ? "-32768" : numeric;
        }
        return info;
    }
}
