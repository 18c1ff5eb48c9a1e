package app.telemetry;

import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.DataDisabledReason;
import com.tutelatechnologies.sdk.framework.NetworkInfo2;

/**
 * Ordinal-to-case tables for switches over these enums.
 */
public class EnumOrdinalMaps {
    /**
     * Each table is indexed by a constant's ordinal() and holds a 1-based case number in listing
     * order. Unlisted constants, such as NetworkInfo2.UNKNOWN, read 0 and so reach a switch's
     * default. Sizing by values().length at class load keeps every runtime ordinal in range.
     */
    public static final int[] foregroundStateCases = new int[ForegroundState.values().length];
    /**
     * This is final but unassigned here. The static block allocates it before writing any entry,
     * and that allocation must stay ahead of the writes.
     */
    public static final int[] dataDisabledReasonCases;
    public static final int[] networkInfoCases;

    // Constants missing from the enum at runtime are skipped
    static {
        // There is one try per constant, so a NoSuchFieldError leaves only that one slot at 0
        // while the later entries still fill.
        try {
            // The case numbers are BACKGROUND 1, FOREGROUND 2 and UNKNOWN 3. Switches keyed to
            // these numbers must change together with them.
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
        // Allocated just before its own entries. The numbering runs from GPRS 1 through
        // FIVEG_UNKNOWN 22.
        networkInfoCases = new int[NetworkInfo2.values().length];
        try {
            networkInfoCases[NetworkInfo2.GPRS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.GSM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.EDGE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.IDEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.CDMA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.XRTT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.EVDO0.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.EVDOA.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.EVDOB.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.EHRPD.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.UMTS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.HSDPA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.HSUPA.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.HSPA.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.HSPAP.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.TD_SCDMA.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.LTE.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.LTE_CA.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.IWLAN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.NR_5G.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.FIVEG_LTE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            networkInfoCases[NetworkInfo2.FIVEG_UNKNOWN.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
    }
}
