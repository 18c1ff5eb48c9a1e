/*
 * Abstract access to telephony state: signal strength and level, listening control, a network
 * state snapshot and the display network type. getInstance builds one process-wide implementation
 * chosen by the running API level and caches it in a static field. Each instance takes its Context
 * from Config.context when it is constructed.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DisplayNetworkType;

public abstract class TelephonyProvider
{
  public static final boolean isApi24OrLater = Build.VERSION.SDK_INT >= 24;
  public static final boolean isApi28OrLater = Build.VERSION.SDK_INT >= 28;
  public static final boolean isApi31OrLater = Build.VERSION.SDK_INT >= 31;
  public final Context context = Config.context;
  public TelephonyManager telephonyManager = null;
  public int signalLevel = -1;
  public static TelephonyProvider instance = null;

  public abstract TelephonyManager getTelephonyManager()
    throws TelephonyManagerError;

  public abstract SignalStrength getSignalStrength(long timeoutInMs);

  public abstract int getSignalLevel();

  public abstract void startListening();

  public abstract void stopListening();

  public abstract boolean hasSignalFor(int type);

  public abstract void refresh();

  public abstract NetworkStateSnapshot getNetworkStateSnapshot();

  public abstract void release();

  /**
   * Creation is lazy and happens once. Checks run from newest to oldest, for example: API 30 fails
   * the 31 check and passes the 28 check, giving TelephonyStrengthProvider. Below API 24,
   * TelephonyStateMonitor is used.
   */
  public static TelephonyProvider getInstance() {
    if (instance == null) {
      if (isApi31OrLater) {
        instance = new TelephonyMonitor();
      } else if (isApi28OrLater) {
        instance = new TelephonyStrengthProvider();
      } else if (isApi24OrLater) {
        instance = new TelephonyManagerProvider();
      } else {
        instance = new TelephonyStateMonitor();
      }
    }
    return instance;
  }

  public abstract DisplayNetworkType getDeviceState();
}
