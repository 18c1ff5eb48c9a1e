/*
 * Runnable that captures an initializer, context, two keys and a force flag at construction. When
 * run, it passes them unchanged to SdkInitializer.initialize, so initialization can be handed to a
 * thread or executor.
 */
package app.telemetry;

import android.content.Context;

public class DetectionTask implements Runnable
{
  public final SdkInitializer owner;
  public final Context context;
  public final String appKey;
  public final String partnerKey;
  public final boolean force;

  public DetectionTask(SdkInitializer owner, Context context, String appKey, String partnerKey, boolean force) {
    this.owner = owner;
    this.context = context;
    this.appKey = appKey;
    this.partnerKey = partnerKey;
    this.force = force;
  }

  @Override
  public void run() {
    SdkInitializer.initialize(this.owner, this.context, this.appKey, this.partnerKey, this.force);
  }
}
