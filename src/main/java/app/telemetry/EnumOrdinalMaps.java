/*
 * Builds three lookup tables once, at class initialisation. They turn the runtime ordinal of a
 * ForegroundState, DataDisabledReason or RadioTechnology constant into a fixed case number. A
 * switch on table[x.ordinal()] therefore reaches the same case even if the enum's constants are
 * reordered. Each table is sized from values() and filled in the static block, with every
 * assignment guarded on its own.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.DataDisabledReason;
import com.tutelatechnologies.sdk.framework.RadioTechnology;

/**
 * Ordinal-to-case tables for switches over these enums.
 */
public class EnumOrdinalMaps {
    /**
     * Each table is indexed by a constant's ordinal() and holds a 1-based case number in listing
     * order. Unlisted constants, such as RadioTechnology.UNKNOWN, read 0 and so reach a switch's
     * default. Sizing by values().length at class load keeps every runtime ordinal in range.
     */
    public static final int[] foregroundStateCases = new int[ForegroundState.values().length];
    /**
     * These are blank finals, so the static block must assign each exactly once, and the compiler
     * checks this.
     */
    public static final int[] dataDisabledReasonCases;
    public static final int[] radioTechnologyCases;

    // Constants missing from the enum at runtime are skipped
    static {
        // Each constant has its own try. A NoSuchFieldError stops only that one assignment,
        // leaving its slot at 0, while the following assignments still run.
        try {
            // BACKGROUND maps to 1, FOREGROUND to 2 and UNKNOWN to 3. For example,
            // table[FOREGROUND.ordinal()] yields 2 whatever FOREGROUND's ordinal happens to be.
            foregroundStateCases[ForegroundState.BACKGROUND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            foregroundStateCases[ForegroundState.FOREGROUND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            foregroundStateCases[ForegroundState.UNKNOWN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Allocated only after the ForegroundState entries are written. The numbering runs USER 1, POLICY
        // 2, CARRIER 3, THERMAL 4.
        dataDisabledReasonCases = new int[DataDisabledReason.values().length];
        try {
            dataDisabledReasonCases[DataDisabledReason.DATA_DISABLED_REASON_USER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            dataDisabledReasonCases[DataDisabledReason.DATA_DISABLED_REASON_POLICY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            dataDisabledReasonCases[DataDisabledReason.DATA_DISABLED_REASON_CARRIER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            dataDisabledReasonCases[DataDisabledReason.DATA_DISABLED_REASON_THERMAL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Numbering runs in listing order from GPRS 1 to FIVEG_UNKNOWN 22. For example,
        // table[LTE.ordinal()] is 17 and table[NR_5G.ordinal()] is 20.
        radioTechnologyCases = new int[RadioTechnology.values().length];
        try {
            radioTechnologyCases[RadioTechnology.GPRS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.GSM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.EDGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.IDEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.CDMA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.XRTT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.EVDO0.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.EVDOA.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.EVDOB.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.EHRPD.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.UMTS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.HSDPA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.HSUPA.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.HSPA.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.HSPAP.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.TD_SCDMA.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.LTE.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.LTE_CA.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.IWLAN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.NR_5G.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            radioTechnologyCases[RadioTechnology.FIVEG_LTE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            // FIVEG_UNKNOWN is listed last, so 22 is the largest case number in any table.
            radioTechnologyCases[RadioTechnology.FIVEG_UNKNOWN.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
    }
}
