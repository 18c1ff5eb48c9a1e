/*
 * Gathers one SIM slot's details into public fields for SimManager. The constructors cover a
 * placeholder, per-slot subscription data on older and newer APIs, the default subscription of a
 * single-slot device, and raw system-property strings. The subscription-based ones go through
 * fill, which prefers SubscriptionInfo values over TelephonyManager ones. All text passes through
 * orInvalid and setOperatorCode, and two reflection helpers reach platform methods by name,
 * turning failures into null or -1.
 */
package com.tutelatechnologies.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * One SIM slot as SimManager sees it: its subscription, state, operator and role mask (rank: 4
 * data, 1 voice, 2 SMS). Unknown text is "-32768"; operatorCode, mcc and mnc always hold numeric
 * text, since callers parse them.
 */
public class SimDetails {
    /**
     * These defaults stay in place until a constructor overwrites them; the placeholder
     * constructor leaves all of them except state and subscription id.
     */
    public int slotIndex = -16384;
    /**
     * -1 means no subscription id; fill sets hasSubscriptionId only for ids of 0 or more.
     */
    public int subscriptionId = -1;
    public boolean hasSubscriptionId = false;
    public int simState = TelephonyManager.SIM_STATE_UNKNOWN;
    public int rank = 0;
    /**
     * Stays -1 unless a SubscriptionInfo supplies its roaming setting; TelephonyManager is never
     * asked for it.
     */
    public int dataRoaming = -1;
    public int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    public int carrierId = -16384;
    public String operatorName = "-32768";
    public String operatorCode = "-32768";
    public String mcc = "-32768";
    public String mnc = "-32768";
    public String label = "-32768";
    public String displayName = "-32768";
    public String serialNumber = "-32768";

    public SimDetails() {
    }

    /** Placeholder for a slot without a usable SIM. */
    public SimDetails(int simState, int subscriptionId) {
        // Every other field keeps its default, so the operator fields read "-32768" and slotIndex
        // reads -16384.
        this.simState = simState;
        this.subscriptionId = subscriptionId;
    }

    /** Up to API 27. */
    public SimDetails(Context context, TelephonyManager tm, SubscriptionInfo info, int slot, int subId, int simState,
            int rank, boolean subscriptionsEnabled) {
        // context is not read. With subscriptions disabled, info is dropped and every value comes
        // from TelephonyManager.
        fill(tm, subscriptionsEnabled ? info : null, slot, subId, simState, rank);
    }

    /** API 28 and later. */
    public SimDetails(Context context, boolean subscriptionsEnabled, TelephonyManager tm, SubscriptionInfo info, int slot,
            int subId, int simState, int rank) {
        // Does the same as the older constructor; only the argument order differs.
        fill(tm, subscriptionsEnabled ? info : null, slot, subId, simState, rank);
    }

    /** The only SIM of a single-slot device: the default subscription in slot 0, with every role. */
    @SuppressLint("MissingPermission")
    public SimDetails(Context context, boolean subscriptionsEnabled) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionInfo info = null;
        int subId = -1;
        // The default subscription id needs API 24. Below that, subId stays -1 and fill makes no
        // per-subscription manager.
        if (subscriptionsEnabled && Build.VERSION.SDK_INT >= 24) {
            subId = SubscriptionManager.getDefaultSubscriptionId();
            try {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // A missing SubscriptionManager, or any exception such as a SecurityException,
                // leaves info null, so fill falls back to TelephonyManager.
                info = sm != null ? sm.getActiveSubscriptionInfo(subId) : null;
            } catch (Exception e) {
                info = null;
            }
        }
        // Without a TelephonyManager, fill is skipped and every field keeps its default.
        if (tm != null) {
            // Slot 0, state -16384 so that fill reads the live SIM state, and rank 7 (4 + 1 + 2),
            // which is every role.
            fill(tm, info, 0, subId, -16384, 7);
        }
    }

    /** From system properties (API 21 and lower). */
    public SimDetails(String alpha, String operatorName, String operatorCode, int slot, int simState, int rank) {
        // No TelephonyManager is involved here, so label, serial number, roaming and carrier id
        // keep their defaults.
        this.displayName = orInvalid(alpha);
        this.operatorName = orInvalid(operatorName);
        // An operator code shorter than five digits, or one that is not all digits, leaves mcc and
        // mnc at "-32768".
        setOperatorCode(operatorCode);
        this.slotIndex = slot;
        this.simState = simState;
        this.rank = rank;
    }

    @SuppressLint("MissingPermission")
    private void fill(TelephonyManager tm, SubscriptionInfo info, int slot, int subId, int simState, int rank) {
        this.slotIndex = slot;
        this.subscriptionId = subId;
        // 0 counts as a valid id; negative ids such as -1 keep the device-wide TelephonyManager.
        this.hasSubscriptionId = subId >= 0;
        this.rank = rank;
        TelephonyManager subTm = tm;
        // createForSubscriptionId needs API 24. Below it, or without an id, queries go to the
        // device-wide manager.
        if (hasSubscriptionId && Build.VERSION.SDK_INT >= 24) {
            subTm = tm.createForSubscriptionId(subId);
        }
        // -16384 asks for the state of the subscription's own manager.
        this.simState = simState != -16384 ? simState : subTm.getSimState();
        String code = subTm.getSimOperator();
        String name = subTm.getSimOperatorName();
        if (info != null) {
            // The mcc and mnc strings need API 29; below it, or when either is null, the operator
            // string from TelephonyManager is kept.
            if (Build.VERSION.SDK_INT >= 29 && info.getMccString() != null && info.getMncString() != null) {
                code = info.getMccString() + info.getMncString();
            }
            // Subscription values replace TelephonyManager ones only when present; the display
            // name stays "-32768" when info has none.
            if (info.getCarrierName() != null) {
                name = info.getCarrierName().toString();
            }
            if (info.getDisplayName() != null) {
                displayName = orInvalid(info.getDisplayName().toString());
            }
            serialNumber = orInvalid(info.getIccId());
            dataRoaming = info.getDataRoaming();
            label = orInvalid(info.getCountryIso());
        } else {
            // Without info, the label comes from TelephonyManager's SIM country ISO instead of the
            // subscription's.
            label = orInvalid(subTm.getSimCountryIso());
        }
        // Parsed after the info override, so mcc and mnc follow whichever code was chosen.
        setOperatorCode(code);
        this.operatorName = orInvalid(name);
        // getDataNetworkType can throw, for example a SecurityException without phone-state
        // permission; the catch then asks getNetworkType instead.
        try {
            this.networkType = subTm.getDataNetworkType();
        } catch (Exception e) {
            this.networkType = subTm.getNetworkType();
        }
        // getSimCarrierId needs API 28; on earlier versions carrierId stays -16384.
        if (Build.VERSION.SDK_INT >= 28) {
            this.carrierId = subTm.getSimCarrierId();
        }
    }

    private void setOperatorCode(String code) {
        code = orInvalid(code);
        // Needs at least five characters, all digits. For example, "310260" gives mcc "310" and
        // mnc "260", and "31026" gives "310" and "26". Anything else, such as "31A26", sets
        // operatorCode to "-32768" and leaves mcc and mnc as they were.
        if (code.length() >= 5 && code.matches("[0-9]+")) {
            operatorCode = code;
            mcc = code.substring(0, 3);
            mnc = code.substring(3);
        } else {
            operatorCode = "-32768";
        }
    }

    private static String orInvalid(String text) {
        // Null and empty text both become the invalid marker; text made only of spaces passes
        // through unchanged.
        return text == null || text.isEmpty() ? "-32768" : text;
    }

    /** A SIM that is ready (TelephonyManager.SIM_STATE_READY). */
    public boolean isActive() {
        return simState == TelephonyManager.SIM_STATE_READY;
    }

    /** The same slot with the same operator. */
    public boolean isDuplicateOf(SimDetails other) {
        // Compares only slot and operator code, so two entries in the same slot whose codes are
        // both "-32768" also count as duplicates.
        return other != null && slotIndex == other.slotIndex && operatorCode.equals(other.operatorCode);
    }

    /** The first column of the SIM summary row: the slot. */
    public String getLabel() {
        // Returns the slot number as text, not the label field; the default slot gives "-16384".
        return String.valueOf(slotIndex);
    }

    /** Calls target.method(int) by reflection; String.valueOf(result), or null on any failure. */
    public static String invokeStringMethod(Object target, String method, int arg) {
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // int.
            Method m = target.getClass().getMethod(method, int.class);
            Object result = m.invoke(target, arg);
            // A null return and any failure both give null, so callers cannot tell them apart.
            return result != null ? String.valueOf(result) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls the no-argument int getter on target (static when target is null); -1 on any failure. */
    public static int invokeIntMethod(Class<?> type, String method, Object target) {
        try {
            // A null target invokes a static method; for an instance method with a null target,
            // invoke throws and the result is -1.
            Method m = type.getMethod(method);
            // Any numeric result is narrowed to int. A non-Number result fails the cast and also
            // gives -1, indistinguishable from a real -1.
            return ((Number) m.invoke(target)).intValue();
        } catch (Exception e) {
            return -1;
        }
    }
}
