/*
 * Downloads a remote configuration, verifies it, and replaces the locally stored configuration
 * with its top-level sections. refresh runs under a class-wide lock, and DscDownloader does the
 * fetch. The downloader checks server time, the expiry carried in the salt header, the HTTP status
 * and the signature, and on success records expiry and signature in SdkPrefs. refresh then splits
 * the JSON into per-key object strings, clears and rewrites the preference store, stamps the
 * update time and a SHA-256 hash, and broadcasts the result. schedulePeriodicUpdate runs a
 * single-thread timer that calls refresh only after the stored expiry has passed.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import app.io.Hashes;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DownloadResponse;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SdkController;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class DscUpdateManager {
    public final ConfigStore store;
    public final MetaStore metaStore; //stores the time of the last configuration update
    public DscDownloader downloader;
    public final BroadcastDispatcher broadcaster;
    public Context context;
    
    
    public static final Object CREATE_LOCK = new Object();
    /**
     * This lock is static, so refresh calls are serialized across every instance in the process,
     * not just within one manager.
     */
    public static final Object UPDATE_LOCK = new Object();
    /**
     * Guards creating and shutting down executor, so two callers cannot both find no schedule and
     * start two timers.
     */
    public static final Object SCHEDULE_LOCK = new Object();
    /**
     * Null until the first schedule. A shut-down executor counts as not scheduled, and the next
     * schedulePeriodicUpdate replaces it with a new one.
     */
    public ScheduledExecutorService executor = null;
    
    /**
     * Both values are in seconds. When period is 0 the schedule ignores initialDelay, starting at
     * once and repeating every 3600 seconds.
     */
    public long period = 0;
    public long initialDelay = 0;
    
    
    /**
     * Initializes the update manager and cancels any running schedule.
     */
    public DscUpdateManager(Context context) {
        this.context = context;
        this.store = new PreferenceStore(this.context);
        
        final String deploymentKey = SdkPrefs.getDeploymentKey(this.context);
        this.downloader = new DscDownloader(deploymentKey, this.context);
        this.broadcaster = BroadcastDispatcher.getInstance(this.context);
        // metaStore wraps the same store, so refresh writes the update stamp into the preferences
        // it has just cleared. The stamp is written after the clear and so survives it.
        this.metaStore = new MetaStore(this.store);
        cancelSchedule();
    }
    
    /**
     * Triggers immediate fetch and update of DSC data.
     *
     * @param broadcast whether to broadcast the refresh result
     *                  after the config update is complete.
     */
    public void refresh(boolean broadcast) {
        synchronized (UPDATE_LOCK) {
            // Read before downloading because a successful download overwrites the stored
            // signature. Comparing the two values afterwards tells whether the configuration
            // changed.
            final String lastVerified = getLastSignature();
            
            // Rebuilds the downloader from the deployment key if needed. Without a context there
            // is nothing to build it from, so the refresh ends with no broadcast.
            if (this.downloader == null) {
                if (this.context == null) {
                    return;
                }
                final String deploymentKey = SdkPrefs.getDeploymentKey(this.context);
                this.downloader = new DscDownloader(deploymentKey, this.context);
            }
            
            DownloadResult result = this.downloader.download();
            
            // Signature failures and empty fetches are broadcast whatever the broadcast argument
            // says. Only the success broadcast depends on that argument.
            if (result.signatureFailed) {
                broadcastResult(false, false, true);
                return;
            }
            if (!result.fetched || result.configJson == null) {
                broadcastResult(false, false, false);
                Logging.logToSink(
                    LogLevel.INFO.level,
                    "TUDSCUpdateManager",
                    "Refresh configuration did not replace local, due to no configuration downloaded.",
                    null
                );
                return;
            }
            
            final Map<String, String> parsed = parseTopLevelKeys(result.configJson);
            // An empty parse, from a non-JSON body or a non-object value, leaves the old
            // configuration in place and sends no broadcast.
            if (!parsed.isEmpty()) {
                // clear the old configuration before adding the new one
                SharedPreferences.Editor editor = ((PreferenceStore) store).prefs.edit();
                // Clearing first means keys absent from the new download do not survive from the
                // old one. commit is synchronous, so the clear is on disk before new values are
                // added.
                editor.clear();
                editor.commit();
                // The update time in milliseconds goes under updateManagerMeta. resetMeta writes 0
                // to the same key.
                String updateTime = Long.toString(System.currentTimeMillis());
                SharedPreferences.Editor metaEditor = ((PreferenceStore) metaStore.store).prefs.edit();
                metaEditor.putString("updateManagerMeta", updateTime);
                metaEditor.commit();
                for (Map.Entry<String, String> entry : parsed.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    ((PreferenceStore) store).putString(key, value);
                }
                // If hashing returns null, the fixed string "-32768" is stored in its place.
                String configHash = Hashes.sha256Hex(result.configJson.getBytes());
                if (configHash == null) {
                    configHash = "-32768";
                }
                SdkPrefs.putString(this.context, null, "dev_config_1", configHash);
                
                String newSig = getLastSignature();
                // Counts as unchanged only when a signature exists and equals the one stored
                // before the download. A missing earlier signature counts as changed.
                boolean unchanged = (newSig != null && newSig.equals(lastVerified));
                
                if (broadcast == true) {
                    broadcastResult(true, unchanged, false);
                }
            }
        }
    }
    
    /**
     * Sends one broadcast carrying three boolean extras. refresh calls it with (false, false,
     * true) on a signature failure, (false, false, false) when nothing was fetched, and (true,
     * unchanged, false) on success.
     */
    public final void broadcastResult(boolean downloadSuccess, boolean unchanged, boolean signatureFailed) {
        Intent message = new Intent("TU: Configuration_Refreshed");
        message.putExtra("TU: UNCHANGED_CONFIGURATION", unchanged);
        message.putExtra("TU: DOWNLOAD_DSC_SUCCESS", downloadSuccess);
        message.putExtra("SIGNATURE_FAILURE", signatureFailed);
        this.broadcaster.sendBroadcast(message);
    }
    
    /**
     * Returns the signature of the last verified DSC download.
     */
    public String getLastSignature() {
        return SdkPrefs.getDefaultString(this.context, "LastSuccessfulDSCSignature");
    }
    
    /**
     * The stored expiry is in seconds and is scaled to milliseconds, so "1000" gives 1,000,000 ms
     * after the epoch. With nothing stored it returns the epoch, which the periodic check treats
     * as already expired. A non-numeric stored value throws NumberFormatException.
     */
    public Date getExpiryTime() {
        final String storedExpiry = SdkPrefs.getDefaultString(this.context, "LastDSCExpiryTime");
        if (storedExpiry == null) return new Date(0);
        final Long expirySeconds = Long.parseLong(storedExpiry);
        //convert seconds to milliseconds
        return new Date(expirySeconds * 1000);
    }
    
    
    //a small internal wrapper to provide return types for multiple values returned from download()
    //this provides a bit more info than simply "success".
    public static class DownloadResult {
        /**
         * Set only when the signature check rejects the body. configJson is non-null and fetched
         * is true only after a fully verified download.
         */
        public final boolean signatureFailed;
        public final String configJson;
        public final boolean fetched;
        
        public DownloadResult(boolean signatureFailed, String configJson, boolean fetched) {
            this.signatureFailed = signatureFailed;
            this.configJson = configJson;
            this.fetched = fetched;
        }
    }
    
    /**
     * Schedules a periodic check that refreshes the DSC data once it has expired.
     * Does nothing if a schedule is already running.
     * Call cancelSchedule() to cancel it.
     */
    public void schedulePeriodicUpdate() {
        synchronized (SCHEDULE_LOCK) {
            try {
                if (!isScheduled()) {
                    // Each tick logs the expiry and refreshes, with a broadcast, only once the
                    // current time is past it, so ticks before expiry make no download.
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            Logging.logToSink(
                                LogLevel.INFO.level,
                                "TUDSCUpdateManager",
                                "Expiry Time: " + getExpiryTime(),
                                null
                            );
                            if (new Date().after(getExpiryTime())) {
                                refresh(true);
                            }
                        }
                    };
                    this.executor = Executors.newScheduledThreadPool(1);
                    // Example: period 0 gives a first run at once, then one every 3600 seconds.
                    // Period 600 with initialDelay 60 gives a first run after 60 seconds, then one
                    // every 600.
                    long delay = (this.period != 0) ? this.initialDelay : 0;
                    long interval = (this.period != 0) ? this.period : 3600;
                    if (this.executor != null && !this.executor.isShutdown()) {
                        this.executor.scheduleAtFixedRate(task, delay, interval, TimeUnit.SECONDS);
                    }
                }
            }
            catch (RejectedExecutionException e) {
                Logging.logToSink(
                    LogLevel.WARNING.level,
                    "TUDSCUpdateManager",
                    "Error while scheduling Runnable in esTimer.",
                    e
                );
            }
            catch (Exception e) {
                Logging.logToSink(
                    LogLevel.ERROR.level,
                    "TUDSCUpdateManager",
                    "Error while starting DSC periodic updater.",
                    e
                );
            }
        }
    }
    
    /**
     * shutdownNow also interrupts a tick in progress. The field keeps the shut-down executor,
     * which isScheduled reports as not scheduled.
     */
    public void cancelSchedule() {
        synchronized (SCHEDULE_LOCK) {
            if (isScheduled()) {
                this.executor.shutdownNow();
            }
        }
    }
    
    public boolean isScheduled() {
        return (this.executor != null && !this.executor.isShutdown());
    }
    
    
    /**
     * Writes 0 under updateManagerMeta, the key where refresh stores the update time in
     * milliseconds.
     */
    public void resetMeta() {
        String value = Long.toString(0L);
        SharedPreferences.Editor editor = ((PreferenceStore) this.metaStore.store).prefs.edit();
        editor.putString("updateManagerMeta", value);
        editor.commit();
    }
    
    //fetches DSC configuration and parses out the fetch details
    @SuppressWarnings("WeakerAccess")
    public static class DscDownloader {
        public HttpDownloader client;
        public final String token;
        public final Context context;
        
        public DscDownloader(String token, Context context) {
            // All downloaders share one HttpDownloader held in a static field and created on first
            // use.
            if (HttpDownloader.instance == null) HttpDownloader.instance = new HttpDownloader();
            this.client = HttpDownloader.instance;
            this.token = token;
            this.context = context;
        }
        
        /**
         * Call to download the latest DSC data from the token's config on the DSC.
         * Use DscUpdateManager.getExpiryTime() and getLastSignature() to retrieve the
         * details stored from the download.
         *
         * @return DownloadResult type, for extra information related to fetch from DSC
         */
        public DownloadResult download() {
            try {
                final URL url = buildUrl();
                // If client was cleared, it is pointed back at the shared instance. Without a
                // context the download reports a plain failure.
                if (this.client == null) {
                    if (this.context != null) {
                        if (HttpDownloader.instance == null) {
                            HttpDownloader.instance = new HttpDownloader();
                        }
                        this.client = HttpDownloader.instance;
                    } else {
                        return new DownloadResult(false, null, false);
                    }
                }
                DownloadResponse response = this.client.download(url);
                if (response == null) {
                    Logging.logToSink(LogLevel.INFO.level, "TUDSCUpdateManager", "Downloading DSC config failed #1.", null);
                    return new DownloadResult(false, null, false);
                }
                final byte[] body = response.body;
                String configResult;
                // An empty or missing body becomes an empty string. A decoding error puts "-32768"
                // in its place, which then goes to the signature check like any body.
                if (body != null && body.length != 0) {
                    try {
                        configResult = new String(body, "UTF-8");
                    } catch (Exception e) {
                        Logging.logToSink(LogLevel.WARNING.level, "TUStandardByteProcessing", e.getMessage(), e);
                        configResult = "-32768";
                    }
                } else {
                    configResult = "";
                }
                
                DscHeaders headers = parseHeaders(response.headers);
                //check for potential expired headers
                final long TIMESTAMP = System.currentTimeMillis() / 1000L;
                final boolean timeStampExpired = (headers.expiry < TIMESTAMP);
                final long timestampDiff = Math.abs(TIMESTAMP - response.serverTime);
                final boolean accurateTimeStamp = (timestampDiff < Config.getSettings().timeValidationWindow);
                if (!accurateTimeStamp) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUDSCUpdateManager", "Time Server Validation failed", null);
                    SdkController.reportStatus(false, true, false, false);
                    return new DownloadResult(false, null, false);
                }
                
                // do we have valid headers?
                if (!timeStampExpired) {
                    
                    
                    // Reached only when the expiry from the salt header is not earlier than now.
                    // An expired configuration falls through to the warning below and returns a
                    // plain failure.
                    final String salt = headers.salt;
                    final String signature = headers.signature;
                    final int statusCode = response.statusCode;
                    // Any status of 400 or above fails before the signature is checked. Lower
                    // statuses go on to verification of the body against the token, salt and
                    // signature.
                    if (statusCode > 399) {
                        Logging.logToSink(LogLevel.INFO.level, "TUDSCUpdateManager", "Deployment Configuration Not Available.", null);
                        return new DownloadResult(false, null, false);
                    } else if (!CertificateVerifier.verifyRequest(configResult, this.token, salt, signature)) {
                        Logging.logToSink(LogLevel.INFO.level, "TUDSCUpdateManager", "Downloaded DSC failed security check.", null);
                        return new DownloadResult(true, null, false);
                    }
                    
                    // Expiry and signature are written here only after verification passes.
                    // getExpiryTime and getLastSignature read these keys.
                    SdkPrefs.putString(this.context, null, "LastDSCExpiryTime", String.valueOf(headers.expiry));
                    SdkPrefs.putString(this.context, null, "LastSuccessfulDSCSignature", signature);
                    
                    return new DownloadResult(false, configResult, true);
                }
                
                if (timeStampExpired) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUDSCUpdateManager", "DSC Download Timestamp Expired", null);
                } else {
                    Logging.logToSink(LogLevel.WARNING.level, "TUDSCUpdateManager", "DSC Download Check Delta Timestamp Error", null);
                }
                
            } catch (Exception e) {
                // Any exception, including one from header parsing, is logged and ends in a plain
                // failure.
                Logging.logToSink(
                        LogLevel.WARNING.level,
                        "TUDSCUpdateManager",
                        "DSC Download Check  Error: " + e.getMessage(),
                        e
                );
            }
            
            return new DownloadResult(false, null, false);
        }
        
        /**
         * Fills the query with the token, fixed credential and algorithm versions, the OS release
         * and the API level. A malformed URL is logged and null is returned.
         */
        public final URL buildUrl() {
            String urlTemplate = "%s?token=%s&credentialVersion=%d&algorithmVersion=%d&os=android&osVersion=%s&sdkVersion=%s&apiVersion=%d";
            String urlString = String.format(
                    Locale.ENGLISH,
                    urlTemplate,
                    "https://dsc-config.example/config/configlookup",
                    this.token,
                    3,
                    1,
                    Build.VERSION.RELEASE,
                    "11.1.3",
                    Build.VERSION.SDK_INT
            );
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (Exception e) {
                Logging.logToSink(LogLevel.WARNING.level, "TUDSCUpdateManager", e.getMessage(), e);
            }
            return url;
        }
        
    }
    
    
    
    public static class MetaStore {
        public final ConfigStore store;
        
        public MetaStore(ConfigStore store) {
            this.store = store;
        }
    }
    
    public static final class DscHeaders {
        /**
         * Seconds since the epoch, decoded from the salt header.
         */
        public Long expiry;
        public String salt;
        public String signature;
    }
    
    /**
     * Reads the salt, the expiry time encoded in it, and the signature from the response headers.
     */
    public static DscHeaders parseHeaders(Map<String, List<String>> headers) throws UnsupportedEncodingException {
        DscHeaders hdrs = new DscHeaders();
        // The salt header holds Base64 text whose UTF-8 form is the expiry in decimal seconds. A
        // missing salt header makes get return null and throws. A decoded value that is not a
        // number throws NumberFormatException. A missing Signature header gives an empty string.
        hdrs.salt = headers.get("uTimeSecondsSalt").get(0);
        if (hdrs.salt != null) {
            hdrs.expiry = Long.valueOf(new String(Base64.decode(hdrs.salt, Base64.DEFAULT), "UTF-8"));
        } else {
            hdrs.expiry = Long.valueOf(0);
        }
        hdrs.signature = (headers.containsKey("Signature")) ? headers.get("Signature").get(0) : "";
        return hdrs;
    }
    
    //takes just the top-level keys out; each value is a JSON object.
    public final Map<String, String> parseTopLevelKeys(String jsonData) {
        Map<String, String> configs = new HashMap<>();
        
        // Text that does not start with "{", including text with leading whitespace, is rejected
        // without parsing and yields an empty map.
        boolean isNotJson = (jsonData == null || jsonData.isEmpty() || !jsonData.startsWith("{"));
        if (isNotJson) {
            Logging.logToSink(LogLevel.INFO.level, "TUDSCUpdateManager", "Invalid DSC configuration. Result is:[" + jsonData + "]", null);
        } else {
            try {
                JSONObject topLevelDsc = new JSONObject(jsonData);
                //every top-level value is read as a JSON object
                Iterator<String> keysIter = topLevelDsc.keys();
                String key;
                while (keysIter.hasNext()) {
                    key = keysIter.next();
                    // getJSONObject throws on a non-object value. Example: {"a":{"x":1},"b":2}
                    // fails on "b".
                    configs.put(key, topLevelDsc.getJSONObject(key).toString());
                }
                
            } catch (Exception e) {
                Logging.logToSink(LogLevel.WARNING.level, "TUDSCUpdateManager", "Problem pulling top-level keys out of raw configuration.", e);
                // Any failure empties the map, so the result holds all sections or none, never a
                // partial set.
                configs.clear();
            }
        }
        
        return configs;
    }

    
}
