/*
 * Performs the SDK's start once a deployment key is available. It fills the shared Config fields,
 * stores the key, runs SdkController.start and writes the multi-SDK preferences. startWithKeyCheck
 * only hands the key to DeploymentKeyManager for the backend check.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.Application;
import android.content.Context;

import app.telemetry.DeploymentKeyManager;
import app.telemetry.MainThreadExecutor;
import app.telemetry.PrefsStore;
import app.telemetry.SdkInitializer;
import app.telemetry.SdkPrefs;
import app.telemetry.ServiceRunner;

/**
 * The SDK's start with a checked deployment key.
 */
public class SdkLauncher {

    /**
     * Keeps the key where the SDK reads it, starts the SDK's parts and marks this SDK (id 16) as
     * the one running. Started by the service, it then has the service send its pending work.
     */
    public static void start(String deploymentKey, Application application, boolean fromService) {
        // Config fields are set before SdkController.start, so stopParts, handleDbError and
        // installLogSink later find the context and the key.
        Config.context = application;
        Config.appContext = application;
        Config.deploymentKey = deploymentKey;
        Config.startedFromApp = !fromService;
        SdkPrefs.putDefaultString(application, "DeploymentKey", deploymentKey);
        // While the SDK is already running, this call returns early inside SdkController.start,
        // but the preference writes below still run.
        SdkController.start(application);
        PrefsStore.setStringPref(application, "tut_sdk_state", "STARTED");
        String multiSdkPrefs = SdkPrefs.getMultiSdkPrefsName(application);
        SdkPrefs.putString(application, multiSdkPrefs, "LastRunningSDKIdPref", "16");
        SdkPrefs.putString(application, multiSdkPrefs, "LastRunningSDKNamePref", SdkInitializer.serviceClass.getName());
        SdkPrefs.saveInitializingSdk(application, -1);
        TutelaSDKService service = TutelaSDKService.instance;
        // Only a service-driven start with a live service instance sets running and sends work; a
        // start from the app leaves the service unchanged.
        if (fromService && service != null) {
            service.running = true;
            MainThreadExecutor.execute(new ServiceRunner(service, true));
        }
    }

    /**
     * Starts the SDK with a deployment key: the backend checks the key, and the answer comes back as
     * the "NAT_6" broadcast that SdkInitializer's dkReceiver waits for.
     */
    public static void startWithKeyCheck(String deploymentKey, Context context, boolean secure) {
        DeploymentKeyManager.startCheck(context, deploymentKey, false, secure);
    }
}
