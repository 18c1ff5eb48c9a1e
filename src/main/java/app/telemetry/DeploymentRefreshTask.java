/*
 * Refreshes the stored deployment configuration and then applies it. When a download is requested,
 * it compares the stored hash before and after the refresh to decide whether applyChanges should
 * notify. When no download is requested, it refreshes without downloading and always notifies.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.DeploymentConfig;

/**
 * DeploymentRefreshTask task to invoke deployment update and refresh
 */
public class DeploymentRefreshTask implements Runnable {
    public boolean download = false;
    public boolean broadcast = false;
    public Context context = null;

    public DeploymentRefreshTask(Context context, boolean download, boolean broadcast) {
        this.context = context;
        this.download = download;
        this.broadcast = broadcast;
    }

    @Override
    public void run() {
        boolean notify = true;
        if (download) {
            String hashBefore = DeploymentConfig.getStoredHash();
            DeploymentConfig.refresh(context, download, broadcast);
            String hashAfter = DeploymentConfig.getStoredHash();
            // Notify only when the refresh left a hash that is new or changed. For example,
            // null→"a1" notifies, "a1"→"a1" does not, "a1"→"b2" does, and "a1"→null or null→null
            // does not.
            if (hashBefore == null && hashAfter == null) {
                notify = false;
            } else if (hashAfter == null) {
                notify = false;
            } else if (hashBefore == null) {
                notify = true;
            } else {
                notify = !(hashBefore.equals(hashAfter));
            }
        } else {
            // Without a download there are no hashes to compare, so notify stays true.
            DeploymentConfig.refresh(context, false, broadcast);
        }
        DeploymentConfig.applyChanges(notify);
    }
}
