package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.DeploymentConfig;

/**
 * DeploymentRefreshTask task to invoke deployment update and refresh
 */
public class DeploymentRefreshTask implements Runnable {
    public boolean dkKey = false;
    public boolean setting = false;
    public Context context = null;

    public DeploymentRefreshTask(Context context, boolean dkKey, boolean setting) {
        this.context = context;
        this.dkKey = dkKey;
        this.setting = setting;
    }

    @Override
    public void run() {
        boolean notify = true;
        if (dkKey) {
            String tempdbStr1 = DeploymentConfig.getStoredHash();
            DeploymentConfig.refresh(context, dkKey, setting);
            String tempdbStr2 = DeploymentConfig.getStoredHash();
            if (tempdbStr1 == null && tempdbStr2 == null) {
                notify = false;
            } else if (tempdbStr2 == null) {
                notify = false;
            } else if (tempdbStr1 == null) {
                notify = true;
            } else {
                notify = !(tempdbStr1.equals(tempdbStr2));
            }
        } else {
            DeploymentConfig.refresh(context, false, setting);
        }
        DeploymentConfig.applyChanges(notify);
    }
}
