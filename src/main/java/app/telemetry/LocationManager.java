/*
 * Starts and stops location collection. connectLocationServices registers one shared receiver for
 * the location action on the main BroadcastDispatcher and configures GoogleLocationService, held
 * in Config.locationService, from Config settings; stopLocationServices undoes both. The receiver
 * turns each broadcast arriving after a ten-second grace into a LocationChange event.
 * receiverRegistered keeps the receiver from being registered twice.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tutelatechnologies.sdk.framework.LocationPriority;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.PriorityMapper;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.SdkUtils;
import com.tutelatechnologies.sdk.framework.SdkController;
import com.tutelatechnologies.sdk.framework.TriggerType;

public class LocationManager {
    public static BroadcastReceiver locationReceiver;
    public static boolean receiverRegistered;
    /**
     * Epoch milliseconds before which onReceive drops broadcasts; registering at 1,000,000 sets it
     * to 1,010,000, so broadcasts up to then are ignored.
     */
    public static long receiverDeadline;

    public LocationManager(){}

    static {
        // One static receiver object, so unregisterReceiver is given the same instance the
        // dispatcher stored as its key.
        LocationManager.locationReceiver = (BroadcastReceiver)new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                DebugLog.logInfo("TNAT_LISTENER_Location", "new Location Received");
                // Updates arriving within the deadline after registration are ignored
                if (System.currentTimeMillis() > LocationManager.receiverDeadline) {
                    try {
                        // Errors from firing the event are logged, not rethrown, so they never
                        // reach the dispatcher's delivery loop.
                        SdkController.fireEvent(TriggerType.LocationChange, 0L);
                    }
                    catch (Exception ex) {
                        DebugLog.logThrowable("TNAT_LISTENER_Location", "NEW Location Received Error.", (Throwable)ex);
                    }
                }
            }
        };
    }

    /**
     * Formats the stored fields as "[lat,lng,altitude,accuracy,verticalAccuracy]", e.g.
     * "[1.5,2.5,10.0,5.0,3.0]".
     */
    public static String summary() {
        return new StringBuilder().append("[").append(GoogleLocationService.lastRoundedLat).append(",").append(GoogleLocationService.lastRoundedLng).append(",").append(GoogleLocationService.lastAltitude).append(",").append(GoogleLocationService.lastAccuracy).append(",").append(GoogleLocationService.lastVerticalAccuracy).append("]").toString();
    }

    /**
     * The receiver is unregistered only when the flag says it was registered; clearing the flag
     * lets the next connect register again. Updates are stopped either way.
     */
    public static void stopLocationServices() {
        DebugLog.logInfo("TNAT_LISTENER_Location", "Removing location services");
        if (LocationManager.receiverRegistered && LocationManager.locationReceiver != null) {
            BroadcastDispatcher.getInstance(Config.context).unregisterReceiver(LocationManager.locationReceiver);
            LocationManager.receiverRegistered = false;
        }
        if (Config.locationService != null) {
            Config.locationService.stopLocationUpdates();
        }
    }

    public static void connectLocationServices(final boolean background) {
        DebugLog.logInfo("TNAT_LISTENER_Location", "connect To Location Services ");
        // The two branches differ only in their log line; either way the last known location is
        // loaded, collection is stopped and nothing is started.
        if (ForegroundTracker.shouldReport(ForegroundTracker.state)) {
            if (SdkUtils.hasBackgroundLocationRestriction(Config.context)) {
                DebugLog.logWarning("TNAT_LISTENER_Location", new StringBuilder().append("STOPPING LOCATION RECEIVER: BG LOCATION RESTRICTION allowBGLocation: ").append(SdkFlags.backgroundLocationMode).append(" turnOffBackgroundCollection : ").append(!Config.getInstance().backgroundCollectionEnabled).toString());
            }
            else {
                DebugLog.logInfo("TNAT_LISTENER_Location", "STOPPING LOCATION RECEIVER: BG LOCATION RESTRICTION");
            }
            GoogleLocationService.loadLastKnownLocation();
            stopLocationServices();
            return;
        }
        // Only a foreground call resets locationAvailability, and only when the status is 3.
        if (!background && GoogleLocationService.getAvailabilityStatus() == 3) {
            GoogleLocationService.locationAvailability = 0;
        }
        if (!LocationManager.receiverRegistered) {
            LocationManager.receiverDeadline = System.currentTimeMillis() + 10000L;
            final IntentFilter intentFilter = new IntentFilter("tusdk_10");
            BroadcastDispatcher.getInstance(Config.context).registerReceiver(LocationManager.locationReceiver, intentFilter);
            LocationManager.receiverRegistered = true;
        }
        // The 1000L factor turns seconds into milliseconds as a long, e.g. 60 becomes 60000.
        final long defaultActiveInterval = Config.getInstance().activeIntervalSeconds * 1000L;
        final long passiveInterval = Config.getInstance().passiveIntervalSeconds * 1000L;
        long activeInterval;
        // A background call on API level 23 or later uses the background interval; every other
        // call uses the active one.
        if (background && Build.VERSION.SDK_INT > 22) {
            activeInterval = Config.getInstance().backgroundIntervalSeconds * 1000L;
        }
        else {
            activeInterval = defaultActiveInterval;
        }
        DebugLog.logDebug("TNAT_LISTENER_Location", "Init GooglePlayServ - BG:" + background + ",A:" + activeInterval + ", P:" + passiveInterval);
        if (Config.locationService == null) {
            Config.locationService = new GoogleLocationService();
        }
        GoogleLocationService service = Config.locationService;
        if (service != null) {
            Context context = Config.context;
            long maxWaitTime = Config.getInstance().maxWaitTime;
            LocationPriority priority = PriorityMapper.fromCode(Config.getInstance().priorityLevel);
            boolean highAccuracyEnabled = Config.getInstance().highAccuracyEnabled;
            int modeSetting = background ? Config.getInstance().backgroundModeSetting : Config.getInstance().foregroundModeSetting;
            // Set before the try, so they stay set even if setup below throws.
            GoogleLocationService.active = true;
            GoogleLocationService.stopped = false;
            try {
                service.context = context;
                // A client left from an earlier connect is stopped before the new settings are
                // applied.
                if (service.locationClient != null || service.apiClient != null) {
                    service.stopLocationUpdates();
                }
                service.passiveInterval = passiveInterval;
                service.activeInterval = activeInterval;
                service.maxWaitTime = maxWaitTime;
                service.priority = priority;
                service.highAccuracyEnabled = highAccuracyEnabled;
                service.modeSetting = modeSetting;
                // Without permission no client is built and no updates are requested; only the
                // last known location is loaded.
                if (!NetworkUtils.hasLocationPermission(context, false)) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUGoogleLocationService", "No Location permissions enabled.", null);
                    GoogleLocationService.loadLastKnownLocation();
                }
                else {
                    service.buildClient();
                    // At or above this Play Services version constant, updates are requested as
                    // soon as the client is built.
                    if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= 11717000) {
                        service.requestLocationUpdates();
                    }
                    else {
                        if (!GoogleLocationService.apiConnected) {
                            GoogleApiClient apiClient = service.apiClient;
                            if (apiClient != null) {
                                // Returns right after starting the connection, without requesting
                                // updates in this call.
                                apiClient.connect();
                                return;
                            }
                        }
                        // Updates are requested here only when the client already reports itself
                        // connected.
                        if (service.clientConnected && service.apiClient != null) {
                            service.requestLocationUpdates();
                        }
                    }
                }
            }
            catch (Exception ex) {
                Logging.logToSink(LogLevel.ERROR.level, "TUGoogleLocationService", "Failed connect to Google Play Services", ex);
            }
        }
    }
}
