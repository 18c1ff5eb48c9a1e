/*
 * Builds one connection-details event for either Wi-Fi or mobile and posts it on the SDK event
 * bus. The caller creates it, fills the public fields for its network type and runs it. run adds
 * the last location summary, posts the bundle and then records the report time in private
 * preferences under a key chosen by isWifi. getLastReportTime reads that key back, which is how
 * the wait between reports is measured.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tutelatechnologies.sdk.framework.BundleEvent;
import com.tutelatechnologies.sdk.framework.EventDispatcher;

/**
 * A connection-details report for the Wi-Fi network or the mobile cell, queued by
 * CellSignalReader.createDetailsReporter. The last report time is kept per type, so the next
 * report waits for its interval.
 */
public class ConnDetailsReporter implements Runnable {
    static final String PREFS = "TUConnectionDetailsReporter";

    public final Context context;
    public final boolean isWifi;
    public final boolean reportOption;
    public final long now;
    /**
     * Defaults are the not-collected marker, so fields left unset are still reported.
     */
    public String wifiName = "-16384";
    public String wifiAddress = "-16384";
    public String networkMcc = "-16384";
    public String networkMnc = "-16384";
    public String operatorName = "-16384";
    public long cellIdentifier = -16384;
    public int areaCode = -16384;
    public int technology = -16384;
    public boolean valid;

    public ConnDetailsReporter(Context context, boolean isWifi, boolean reportOption, long now) {
        this.context = context;
        this.isWifi = isWifi;
        this.reportOption = reportOption;
        this.now = now;
        // valid is false only when no context was given.
        this.valid = context != null;
    }

    public static long getLastReportTime(Context context, boolean isWifi) {
        // Returns 0 when this type has never reported, so a first report reads as one made at time
        // 0.
        return prefs(context).getLong(isWifi ? "lastWifiReport" : "lastMobileReport", 0L);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reports the network's details with the last location on the SDK's event bus, then keeps the
     * report time.
     */
    @Override
    public void run() {
        Bundle details = new Bundle();
        // Wi-Fi and mobile share the first four keys; the rest depend on isWifi, so a Wi-Fi bundle
        // carries no cell fields.
        details.putBoolean("isWifi", isWifi);
        details.putBoolean("reportOption", reportOption);
        details.putLong("time", now);
        details.putString("location", LocationManager.summary());
        if (isWifi) {
            details.putString("wifiName", wifiName);
            details.putString("wifiAddress", wifiAddress);
        } else {
            details.putLong("cellIdentifier", cellIdentifier);
            details.putInt("areaCode", areaCode);
            details.putString("networkMcc", networkMcc);
            details.putString("networkMnc", networkMnc);
            details.putInt("technology", technology);
            details.putString("operatorName", operatorName);
        }
        EventDispatcher.post(new BundleEvent(details));
        // The time is stored only after posting and is now from construction, not the clock when
        // run executes; apply writes it asynchronously.
        prefs(context).edit().putLong(isWifi ? "lastWifiReport" : "lastMobileReport", now).apply();
    }
}
