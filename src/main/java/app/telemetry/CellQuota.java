package app.telemetry;

import android.content.Context;

public class CellQuota {

    /** The object used for synchronization. */
    public static final Object lock = new Object();

    /**
     * Retrieves the stored start time, storing the current time if none is set.
     * @param context The {@link Context} used to make the call.
     * @param startLabel The key of the start time.
     * @return The start time.
     */
    public static long getOrInitTime(Context context, String startLabel) {

        // Get the start time of the current usage interval.
        String startTime = SdkPrefs.getDefaultString(context, startLabel);
        // The clock is read before the lookup, so on a first call the stored and returned times
        // are the same instant.
        long startTimeLong = System.currentTimeMillis();

        // If the current start time is null then set it to the current time
        if (startTime != null) {
            // A non-numeric stored value makes this throw NumberFormatException, which is not
            // caught here.
            startTimeLong = Long.parseLong(startTime);
        } else {
            SdkPrefs.putString(context, null, startLabel, String.valueOf(startTimeLong));
        }

        return startTimeLong;
    }

    /**
     * @param context The {@link Context} to use during this method.
     * @param startLabel The key of the start time.
     * @return true if quota was reset, otherwise false if no reset was necessary.
     */
    public static boolean resetMonthlyQuotaIfExpired(Context context, String startLabel) {

        long startTimeLong = getOrInitTime(context, startLabel);

        // 2592000000 ms is 30 days (30 × 24 × 3600 × 1000), not a calendar month.
        if ((System.currentTimeMillis() - startTimeLong) >= 2592000000L) {
            // The clock is read again here, so the new start can be slightly later than the
            // instant that was checked.
            SdkPrefs.putString(context, null, startLabel, String.valueOf(System.currentTimeMillis()));
            // Only these two labels reset usage counters. Any other label just restarts its
            // interval and still returns true.
            if ("MonthlyCellQuotaStartTime".equals(startLabel)) {
                SdkPrefs.putString(context, null, "CurrentMonthlyCellUsage", "0");
                SdkPrefs.putString(context, null, "w_limit_0", "0");
            } else if ("MonthlyCellQuotaVidStartTime".equals(startLabel)) {
                SdkPrefs.putString(context, null, "CurrentMonthlyCellUsageVIDEO", "0");
                SdkPrefs.putString(context, null, "w_limit_1", "0");
            }
            return true;
        }
        return false;
    }

    /**
     * Retrieves the stored usage, storing zero if none is set.
     * @param context The {@link Context} to use during this method.
     * @param usageKey The key of the usage.
     * @return The usage.
     */
    public static long getUsage(Context context, String usageKey) {

        // Get the current usage
        String currentUsageString = SdkPrefs.getDefaultString(context, usageKey);

        if (currentUsageString == null) {
            SdkPrefs.putString(context, null, usageKey, "0");
            currentUsageString = "0";
        }

        return Long.parseLong(currentUsageString);
    }

    /**
     * Calculates the RX cost of receiving a single HTTP response.
     * @param amount The amount to receive.
     * @return The RX bytes expected to be received in total.
     */
    public static long computeTransferSize(long amount) {

        // If the amount is zero then it will be zero
        if (amount == 0) { return amount; }

        // If the amount is less than a single MTU then use that as the count
        long mtu = 1500;
        // For amounts up to one MTU the frame size is the amount itself. For example, 100 gives
        // (100 + 40) × (1 + 4) = 700.
        if (amount <= mtu) { mtu = amount; }

        // The empty overhead
        long emptyOverhead = 20 + 20;

        // The overhead
        long overhead = mtu + emptyOverhead;

        // The amount of framing
        long frames = (amount / mtu) + 1 + 3;

        // Multiply the overhead by the frames
        return ((overhead)) * frames;
    }

    /**
     * <p>Tries to consume the specified amount of quota.</p>
     * @param context The {@link Context} to use during this method.
     * @param amount The transfer size to account for.
     * @param strict True to record the consumed amount, otherwise false.
     * @param quota The maximum quota amount.
     * @param usageKey The key of the stored usage.
     * @return True if quota was allocated successfully.
     */
    public static boolean tryConsumeQuota(Context context, long amount,
                                          boolean strict, long quota,
                                          String usageKey) {

        // Holding the lock makes the remaining check and the usage update one step for all callers
        // of this method.
        synchronized (lock) {

            // Get the remaining quota
            long remaining = getRemainingQuota(context, quota, usageKey);

            // Check if the size can be allocated
            if (remaining >= amount) {
                // With strict false, nothing is recorded, so repeated calls can all succeed
                // against the same remaining quota.
                if (strict) {
                    // Get the usage
                    long usage = getUsage(context, usageKey);
                    usage += amount;
                    SdkPrefs.putString(context, null, usageKey, String.valueOf(usage));
                }
                // Return success
                return true;
            }

            // Return failure
            return false;
        }
    }

    /**
     * Checks how much quota is remaining.
     * @param context The {@link Context} to use during this method.
     * @param quota The maximum quota amount.
     * @param usageKey The key of the stored usage.
     * @return The remaining quota.
     */
    public static long getRemainingQuota(Context context, long quota, String usageKey) {
        // This goes negative once the stored usage exceeds quota.
        return quota - getUsage(context, usageKey);
    }

    /**
     * Calculates the RX cost of receiving multiple HTTP responses.
     * @param samples The number of samples.
     * @param avg The projected average sample size in bytes.
     * @return The RX bytes expected to be received in total.
     */
    public static long computeBudget(int samples, int avg) {
        // The products are taken in long values, so they do not wrap past Integer.MAX_VALUE.
        // For 10 samples of 1000: 10080 + 10280 = 20360.
        long rx = (long) (samples) * (avg + 8);
        rx += (long) (samples) * (avg + 20 + 8);
        return rx;
    }
}
