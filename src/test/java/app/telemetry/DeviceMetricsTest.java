/*
 * Checks DeviceMetrics readings against values planted in Robolectric shadows: file-system block
 * counts, memory info, a sticky battery broadcast and power-manager flags. ShadowStatFs registers
 * its stats per path, so for the length of the storage test Environment's data directory points at
 * the app's files directory, and it is restored at the end. The assertions show sizes rounded to
 * whole multiples of 100 MiB (104,857,600 bytes) and states returned as small integers or enum
 * values.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import java.io.File;
import com.tutelatechnologies.sdk.framework.CheckResult;
import com.tutelatechnologies.sdk.framework.DeviceBatteryState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceMetricsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storageIsMeasuredAtMostEveryTenMinutes() {
        File realData = Environment.getDataDirectory();
        // Environment builds its data directory from this static field, so redirecting it gives
        // getDataDirectory a path whose stats the test controls.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", ctx.getFilesDir());
        String data = Environment.getDataDirectory().toString();
        ShadowStatFs.registerStats(data, 100000, 1000, 1000); // 4,096,000 bytes free
        // Zero makes the first call measure. Taken as times in milliseconds: at 5,000,000 the
        // 4,096,000 free bytes are measured and found short; at 5,600,000, exactly 600,000 ms
        // later, the check is skipped and passes; at 5,600,001 the ten minutes are over, so it
        // measures again and fails.
        DeviceMetrics.lastStorageCheck = 0;
        assertFalse(DeviceMetrics.isStorageSufficient(false, 5000000L));
        assertTrue(DeviceMetrics.isStorageSufficient(false, 5600000L));
        assertFalse(DeviceMetrics.isStorageSufficient(false, 5600001L));
        ShadowStatFs.registerStats(data, 100000, 8000, 8000);
        // Only 1 ms after the last check, true still forces a new measurement, and 8000 free
        // blocks (32,768,000 bytes) are enough.
        assertTrue(DeviceMetrics.isStorageSufficient(true, 5600002L));
        // The total is 100000 blocks of 4096 bytes = 409,600,000, about 3.9 steps of 100 MiB, and
        // it is reported as 4 steps; the free size comes back exact.
        long[] sizes = DeviceMetrics.getStorageSizes(ctx);
        assertEquals(419430400L, sizes[0]); // 409,600,000 rounded to 400 MiB
        assertEquals(32768000L, sizes[1]);
        // Puts the real directory back so later tests in the same process see it.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", realData);
    }

    @Test
    public void readsMemoryBatteryPowerAndCpu() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4000000000L;
        mi.availMem = 1000000000L;
        Shadows.shadowOf(ctx.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        // Used is total minus available: 4,000,000,000 − 1,000,000,000 = 3,000,000,000. The total
        // is about 38.1 steps of 100 MiB and comes back as 38 × 104,857,600.
        Bundle memory = DeviceMetrics.getMemoryStats(ctx);
        assertEquals(3000000000L, memory.getLong("MEMORY_USED"));
        assertEquals(38 * 104857600L, memory.getLong("MEMORY_TOTAL"));

        // no battery broadcast yet: nothing to read
        assertTrue(DeviceMetrics.getBatteryInfo(ctx).isEmpty());
        // A sticky broadcast stays with the context, so the next getBatteryInfo reads it: level 57
        // on scale 100 gives 0.57, and temperature 301 passes through unscaled.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 301)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Bundle battery = DeviceMetrics.getBatteryInfo(ctx);
        assertEquals(0.57, battery.getDouble("BATTERY_LEVEL"), 1e-6);
        assertEquals(301, battery.getInt("BATTERY_TEMPERATURE"));
        assertEquals(DeviceBatteryState.TUDeviceBatteryStateCharging.getValue(), battery.getInt("BATTERY_STATE"));

        ShadowPowerManager power = Shadows.shadowOf(ctx.getSystemService(PowerManager.class));
        // Interactive, with no idle or saver mode, the device reads as doze 2, restriction 1 and
        // interaction 1, and it is not exempt from battery optimization.
        power.setIsInteractive(true);
        assertEquals(2, DeviceMetrics.getDozeState(ctx));
        assertEquals(1, DeviceMetrics.getNetworkRestrictions(ctx));
        assertEquals(1, DeviceMetrics.getUserInteraction(ctx));
        assertEquals(CheckResult.NO.getValue(), DeviceMetrics.getBatteryOptimizationState(ctx));
        // Idle and saver modes on, non-interactive, and this package exempted: each reading moves
        // to its other value.
        power.setIsDeviceIdleMode(true);
        power.setIsPowerSaveMode(true);
        power.setIsInteractive(false);
        power.setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        assertEquals(3, DeviceMetrics.getDozeState(ctx));
        assertEquals(2, DeviceMetrics.getNetworkRestrictions(ctx));
        assertEquals(2, DeviceMetrics.getUserInteraction(ctx));
        assertEquals(CheckResult.YES.getValue(), DeviceMetrics.getBatteryOptimizationState(ctx));

        // Whatever the host's load, the CPU share must fall between 0 and 1.
        double cpu = DeviceMetrics.getCpuUsage();
        assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 1);
    }
}
