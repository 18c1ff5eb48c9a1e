/*
 * Restarts the service from a background runnable. If SdkInitializer.isServiceRunning returns
 * true, it clears the stopped flag in NetworkUtils and, when Config holds a context, starts the
 * service. Any exception is printed, not rethrown.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SdkController;

public class TestStartTask implements Runnable {
    public final Context context;

    public TestStartTask(SdkInitializer initializer, Context context) {
        
        this.context = context;
    }

    @Override
    public void run() {
        
        try {
            if (!SdkInitializer.isServiceRunning(context, true, true)) {
                return;
            }

            NetworkUtils.setStopped(context, false);

            if (Config.context != null) {
                SdkController.startService(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
