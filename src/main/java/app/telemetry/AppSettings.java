/*
 * Holds the settings an SDK instance is created with (project id, API key, endpoint, debug and
 * secure flags, and an Android Context) in public fields; enabled starts false until set.
 */
package app.telemetry;

import android.content.Context;

import java.io.Serializable;

public class AppSettings implements Serializable {
    public String projectId;
    public String apiKey;
    public boolean enabled = false;
    public boolean debugMode;
    public String endpoint;
    public Context context;
    public boolean secure;

    public AppSettings(Context context, String projectId, String apiKey, boolean debugMode, String endpoint, boolean secure) {
        this.projectId = projectId;
        this.apiKey = apiKey;
        this.debugMode = debugMode;
        this.endpoint = endpoint;
        this.context = context;
        this.secure = secure;
    }

    /**
     * A null argument throws NullPointerException when unboxed into the primitive field.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }
}
