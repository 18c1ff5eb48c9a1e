/*
 * Keeps one process-wide wrapper around the system WifiManager and rethrows runtime failures of
 * its calls as WifiError, so callers handle a single checked type. getInstance builds the wrapper
 * once from the application context and afterwards returns the same object whatever context is
 * passed.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wraps the WifiManager. getInstance returns null when the device has no Wi-Fi service.
 */
public class WifiHelper {
    /**
     * Set only once a WifiManager was found; until then every getInstance call tries again.
     */
    public static WifiHelper instance = null;
    public final WifiManager wifiManager;

    private WifiHelper(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null && context != null) {
            // The application context is used so the cached wrapper holds no activity.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                instance = new WifiHelper(manager);
            }
        }
        return instance;
    }

    /** Whether Wi-Fi values can be read: the service exists and Wi-Fi is on. */
    public boolean isAvailable() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /** A failing call of the service is thrown as WifiError. */
    public WifiInfo getConnectionInfo() throws WifiError {
        // Only RuntimeException is converted; its type and stack are dropped and just its message,
        // which may be null, is kept.
        try {
            return wifiManager.getConnectionInfo();
        } catch (RuntimeException e) {
            throw new WifiError(e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    public List<ScanResult> getScanResults() throws WifiError {
        try {
            return wifiManager.getScanResults();
        } catch (RuntimeException e) {
            throw new WifiError(e.getMessage());
        }
    }
}
