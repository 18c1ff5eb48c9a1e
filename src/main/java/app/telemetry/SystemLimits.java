/*
 * One public static array of names that callers iterate; being non-final, the field can be
 * reassigned at run time.
 */
package app.telemetry;

import android.Manifest;

/**
 * The permissions the SDK needs before it starts. The location group stands for coarse or fine
 * location.
 */
public class SystemLimits {
    public static String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission_group.LOCATION
    };
}
