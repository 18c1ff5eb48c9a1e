/*
 * Runnable that captures an owner, context, key, user name and debug flag at construction and,
 * when run, passes them unchanged to SdkInitializer.broadcastInit.
 */
package app.telemetry;

import android.content.Context;

public class BackgroundTask implements Runnable {
    public final Context context;
    public final boolean debug;
    public final String key;
    public final SdkInitializer owner;
    public final String username;

    public BackgroundTask(SdkInitializer owner, Context context, String key, String username, boolean debug) {
        this.owner = owner;
        this.context = context;
        this.key = key;
        this.username = username;
        this.debug = debug;
    }

    @Override
    public void run() {
        // The fields are final, so every run of the same task repeats this call with the same
        // values.
        SdkInitializer.broadcastInit(this.owner, this.context, this.key, this.username, this.debug);
    }
}
