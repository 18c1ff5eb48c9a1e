package app.telemetry;

import android.content.Context;

/**
 * Captures the initialization arguments so that SdkInitializer.initialize runs on whatever thread
 * executes this Runnable.
 */
public class DetectionTask implements Runnable
{
  public final SdkInitializer owner;
  public final Context context;
  public final String appKey;
  public final String partnerKey;
  public final boolean force;

  public DetectionTask(SdkInitializer obj, Context c, String application, String key, boolean forceStart) {
    this.owner = obj;
    this.context = c;
    this.appKey = application;
    this.partnerKey = key;
    this.force = forceStart;
  }

  @Override
  public void run() {
    SdkInitializer.initialize(this.owner, this.context, this.appKey, this.partnerKey, this.force);
  }
}
