package app.telemetry;

import android.content.Context;

/**
 * Captures the arguments at construction so SdkInitializer.broadcastInit can run later through any
 * Runnable-based scheduler or thread.
 */
public class BackgroundTask implements Runnable {
    public final Context context;
    public final boolean debug;
    public final String key;
    public final SdkInitializer owner;
    public final String username;

    public BackgroundTask(SdkInitializer sdkInitializer, Context context2, String str, String str2, boolean z) {
        this.owner = sdkInitializer;
        this.context = context2;
        this.key = str;
        this.username = str2;
        this.debug = z;
    }

    @Override
    public void run() {
        SdkInitializer.broadcastInit(this.owner, this.context, this.key, this.username, this.debug);
    }
}
