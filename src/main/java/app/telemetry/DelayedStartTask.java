package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.e_2;

public class DelayedStartTask implements Runnable {
    public final SdkInitializer owner;
    public final boolean useCallback;
    public final String apiKey;
    public final Context context;

    public DelayedStartTask(SdkInitializer owner, boolean useCallback, String apiKey, Context context) {
        this.owner = owner;
        this.useCallback = useCallback;
        this.apiKey = apiKey;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            if (e_2.d) {
                if (!this.useCallback) {
                    try {
                        SdkInitializer.startSdk(owner, this.apiKey, "thecrowd", this.context);
                    } catch (Exception e) {
                        Class serviceClass = SdkInitializer.serviceClass;
                        String tag = SdkInitializer.tag;
                        e.getMessage();
                        e_2.c(context);
                    }
                } else {
                    SdkInitializer.startOrSkip(owner, this.context, this.apiKey);
                }
            } else {
                Class serviceClass = SdkInitializer.serviceClass;
                String tag = SdkInitializer.tag;
                PrefsStore.setStringPref(this.context, "tut_sdk_state", "NOT_STARTED");
                e_2.c(context);
            }
            // finish the "start" task
            e_2.b = true;
        } catch (Exception e) {
            PrefsStore.setStringPref(this.context, "tut_sdk_state", "NOT_STARTED");
            Class serviceClass = SdkInitializer.serviceClass;
            String tag = SdkInitializer.tag;
        }
    }

}
