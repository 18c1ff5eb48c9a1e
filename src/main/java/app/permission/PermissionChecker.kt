/*
 * Says whether background location may be used, and chooses which permission to check by API
 * level.
 */
package app.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Runtime permission checks for the app layer. */
class PermissionChecker(val context: Context) {

    /** Before Android 10 fine location also covers the background. */
    fun hasBackgroundLocationPermission(): Boolean {
        // API 29 is Android 10, the first level where the background permission exists.
        val permission = if (Build.VERSION.SDK_INT >= 29) Manifest.permission.ACCESS_BACKGROUND_LOCATION
        else Manifest.permission.ACCESS_FINE_LOCATION
        // checkCallingOrSelfPermission also counts the calling process's grant during an IPC, not
        // only this app's own.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
