/*
 * Stops the SDK through SdkController.stopSdk with a fixed set of four flags.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.SdkController;

public class SessionUpdateTask implements Runnable{
    @Override
    public void run(){
        SdkController.stopSdk(false,true,true,true);

    }
}
