/*
 * Reads signal strength directly from the telephony manager, ignoring the timeout argument. Any
 * exception, including one from getTelephonyManager, is logged as a warning and yields null.
 */
package app.telemetry;

import android.telephony.SignalStrength;

import com.tutelatechnologies.sdk.framework.LogLevel;

import diagnostics.ErrorLog;

public class TelephonyStrengthProvider
  extends TelephonyManagerProvider
{
  @Override
  public SignalStrength getSignalStrength(long timeoutInMs)
  {
    SignalStrength signalStrength = null;

    try
    {
      signalStrength = getTelephonyManager().getSignalStrength();
    } catch (Exception e) {
      ErrorLog.log(e, new StringBuilder("Exception in telephonyManager.getSignalStrength()"), LogLevel.WARNING.level, "TUTelephonyManager", e);
    }

    return signalStrength;
  }
}
