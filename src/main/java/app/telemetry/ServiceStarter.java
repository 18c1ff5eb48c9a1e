/*
 * Starts the SDK for a service: if ServiceState is already configured it launches with the last
 * known key, otherwise it records NOT_STARTED, initializes state and tells the service that
 * starting finished.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.SdkLauncher;
import com.tutelatechnologies.sdk.framework.ServiceState;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;

public class ServiceStarter implements Runnable {

    /** The {@link TutelaSDKService} to use during this thread. */
    public final TutelaSDKService service;

    public ServiceStarter(TutelaSDKService service) {
        this.service = service;
    }

    /* Runnable */
    @Override
    public void run() {
        try {
            if (ServiceState.configured) {
                SdkLauncher.start(SdkPrefs.getLastKnownDkKey(service.getApplicationContext()),
                        service.getApplication(), true);

            } else {
                PrefsStore.setStringPref(service.getApplicationContext(), "tut_sdk_state", "NOT_STARTED");
                ServiceState.initialize(service.getApplicationContext());
                service.onStartFinished();
            }

            // Set only when neither branch throws; on an exception the catch block reports
            // completion and resets the state instead.
            ServiceState.startHandled = true;

        } catch (Exception e) {
            // Any failure still reports completion to the service.
            service.onStartFinished();
            PrefsStore.setStringPref(service.getApplicationContext(), "tut_sdk_state", "NOT_STARTED");
        }
    }
}
