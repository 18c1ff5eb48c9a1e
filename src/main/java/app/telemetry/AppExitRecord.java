/*
 * Captures one process-exit record from the platform's ApplicationExitInfo into public fields and
 * renders them as a JSON string. The constructor copies each value, keeps a sentinel default where
 * the source gives nothing usable, and reads the whole trace stream into a string. toString() then
 * turns the importance and reason codes into constant names and puts every field into a
 * JSONObject. Read and I/O errors are logged, not thrown, so building and printing a record never
 * fails for those causes.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * SDK-side holder for the fields of an {@link android.app.ApplicationExitInfo},
 * serialized as JSON by {@link #toString()}.
 */
public class AppExitRecord {

    /**
     * Every field starts at -16384, or that number as a string. A field the constructor does not
     * overwrite keeps this value, and it appears as-is in the JSON.
     */
    public int importance = -16384;
    public long timestamp = -16384L;
    public String description = "-16384";
    public int packageUid = -16384;
    public String processName = "-16384";
    public long pss = -16384L;
    public int reason = -16384;
    public String trace = "-16384";

    @SuppressLint("WrongConstant")
    public AppExitRecord(ApplicationExitInfo aei) {
        // A null description leaves the "-16384" default in place rather than storing null.
        if (aei.getDescription() != null) {
            description = aei.getDescription();
        }
        importance = aei.getImportance();
        packageUid = aei.getPackageUid();
        processName = aei.getProcessName();

        // A PSS of zero or below leaves pss at -16384. For example, getPss() returning 0 still
        // serializes as -16384.
        if (aei.getPss() > 0) { // only a positive PSS replaces the default
            pss = aei.getPss();
        }

        reason = aei.getReason();
        timestamp = aei.getTimestamp();

        // build the trace string from the trace input stream, line by line
        try(InputStream traceStream = aei.getTraceInputStream();) {
            // When the record has no trace, the stream is null and trace keeps its "-16384"
            // default.
            if (null != traceStream) {
                BufferedReader br = new BufferedReader(new InputStreamReader(traceStream));
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (null != line) {
                    // readLine() strips line endings, so a '\n' is added after every line and the
                    // result always ends with one. For example, lines "a" and "b" give "a\nb\n".
                    sb.append(line).append('\n');
                    line = br.readLine();
                }
                this.trace = sb.toString();
            }
        } catch (IOException ioe) {
            // A read failure throws away any lines already read and stores "-32768", which is
            // different from the "-16384" of a missing trace.
            this.trace = "-32768";
            Logging.logToSink(LogLevel.WARNING.level, "TUApplicationExitInfo",
                    new StringBuilder("IOException reading trace stream: ").append(ioe.getMessage())
                    .toString(), ioe);
        }
    }

    /**
     * Name of the {@link #reason} code, or the code itself when it is not known.
     */
    public String reasonName() {
        // A code with no matching case comes back as its decimal text. For example, the untouched
        // default gives "-16384".
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "REASON_ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "REASON_CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "REASON_CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "REASON_DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "REASON_EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "REASON_EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "REASON_INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "REASON_LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:
                return "REASON_OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "REASON_PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "REASON_SIGNALED";
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "REASON_UNKNOWN";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "REASON_USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "REASON_USER_STOPPED";
            default:
                return String.valueOf(reason);
        }
    }

    /**
     * Builds a new JSON string on every call, so changes made to the public fields after
     * construction show up in the output.
     */
    @Override
    public String toString() {
        String importanceName;
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                importanceName = "IMPORTANCE_CACHED";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
                importanceName = "IMPORTANCE_CANT_SAVE_STATE";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                importanceName = "IMPORTANCE_EMPTY";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                importanceName = "IMPORTANCE_FOREGROUND";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                importanceName = "IMPORTANCE_FOREGROUND_SERVICE";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                importanceName = "IMPORTANCE_GONE";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
            // Both the current and the pre-26 perceptible constants print as the same name; the
            // same holds for the two top-sleeping constants below.
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
                importanceName = "IMPORTANCE_PERCEPTIBLE";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                importanceName = "IMPORTANCE_SERVICE";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28:
                importanceName = "IMPORTANCE_TOP_SLEEPING";
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                importanceName = "IMPORTANCE_VISIBLE";
                break;
            default:
                importanceName = String.valueOf(importance);
        }

        JSONObject jsonObject = new JSONObject();
        // If put throws, the keys already added stay in the object and the partial JSON is still
        // returned after logging.
        try {
            jsonObject.put("description", description);
            jsonObject.put("importance", importanceName);
            jsonObject.put("packageUid", packageUid);
            jsonObject.put("processName", processName);
            jsonObject.put("pss", pss);
            jsonObject.put("reason", reasonName());
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("trace", trace);
        } catch (JSONException jsone) {
            Logging.logToSink(LogLevel.WARNING.level, "TUApplicationExitInfo",
                    new StringBuilder("Failed to serialize: ").append(jsone.getMessage()).toString(), jsone);
        }
        return jsonObject.toString();
    }
}
