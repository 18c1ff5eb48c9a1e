/*
 * Checks the monthly cell-data quota kept in SDK preferences. Transfers are approved against a
 * limit and optionally counted, usage resets once the stored start time is more than thirty days
 * old, and two size helpers give fixed results.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellQuotaTest {

    @Test
    public void consumesWithinTheQuotaAndResetsAfterThirtyDays() {
        Context ctx = RuntimeEnvironment.getApplication();
        String usage = "CurrentMonthlyCellUsage";
        // 600 of the 1000 limit is used and counted, leaving 400.
        assertTrue(CellQuota.tryConsumeQuota(ctx, 600, true, 1000, usage));
        assertEquals(400, CellQuota.getRemainingQuota(ctx, 1000, usage));
        // a transfer larger than what is left is refused and not counted
        assertFalse(CellQuota.tryConsumeQuota(ctx, 500, true, 1000, usage));
        // 400 fits what is left, but with the flag false it is only approved, not added, so usage
        // stays at 600.
        assertTrue(CellQuota.tryConsumeQuota(ctx, 400, false, 1000, usage));
        assertEquals(600, CellQuota.getUsage(ctx, usage));

        assertFalse(CellQuota.resetMonthlyQuotaIfExpired(ctx, "MonthlyCellQuotaStartTime"));
        // The long factor keeps the product, 2,678,400,000 ms, from overflowing Int arithmetic.
        long thirtyOneDaysAgo = System.currentTimeMillis() - 31L * 24 * 3600 * 1000;
        SdkPrefs.putString(ctx, null, "MonthlyCellQuotaStartTime", String.valueOf(thirtyOneDaysAgo));
        assertTrue(CellQuota.resetMonthlyQuotaIfExpired(ctx, "MonthlyCellQuotaStartTime"));
        assertEquals(0, CellQuota.getUsage(ctx, usage));
        // The reset also writes a new start time, later than the expired one.
        assertTrue(CellQuota.getOrInitTime(ctx, "MonthlyCellQuotaStartTime") > thirtyOneDaysAgo);

        assertEquals(700, CellQuota.computeTransferSize(100));
        assertEquals(1540 * 6, CellQuota.computeTransferSize(3000));
        assertEquals(20360, CellQuota.computeBudget(10, 1000));
    }
}
