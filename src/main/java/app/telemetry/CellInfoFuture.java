/*
 * Fetches a fresh list of cell infos and blocks the caller until it arrives. getCellInfos builds a
 * future whose task does nothing and requests a cell info update. The callback stores the list in
 * the future's field and then runs the future, which completes it and releases the waiting get.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CellInfoFuture extends FutureTask {
    /**
     * Written by the callback before run(). getCellInfos reads it only after get returns, and
     * FutureTask's happens-before ordering makes the write visible then.
     */
    public List<CellInfo> cellInfos = null;

    // The task only signals completion; the cell infos are stored by the callback.
    public CellInfoFuture() {
        super(new Callable() {
            public Object call() {
                return null;
            }
        });
    }

    @SuppressLint({"MissingPermission"})
    public static List<CellInfo> getCellInfos(TelephonyManager telephonyManager) {
        List<CellInfo> cellInfos2;
        // requestCellInfoUpdate needs API 29, so older devices get null at once.
        if (Build.VERSION.SDK_INT < 29) {
            return null;
        }
        try {
            final CellInfoFuture future = new CellInfoFuture();
            telephonyManager.requestCellInfoUpdate(new Executor() {
                public void execute(Runnable runnable) {
                    runnable.run();
                }
            }, new TelephonyManager.CellInfoCallback() {
                public void onCellInfo(List<CellInfo> list) {
                    future.cellInfos = list;
                    // Must come after the assignment: run() completes the future, and get then
                    // reads cellInfos.
                    future.run();
                }
            });
            // Waits at most one second; a missing callback ends in the logged TimeoutException and
            // null.
            future.get(1, TimeUnit.SECONDS);
            List<CellInfo> cellInfos3 = future.cellInfos;
            return cellInfos3;
        } catch (TimeoutException e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUFutureCellInfo", "TimeoutEx thrown in get cell: " + e.getMessage(), e);
            cellInfos2 = null;
            return cellInfos2;
        } catch (Exception e2) {
            int i = LogLevel.ERROR.level;
            StringBuilder message = new StringBuilder("Ex thrown in get cell infos #2: ");
            message.append(e2.getMessage());
            Logging.logToSink(i, "TUFutureCellInfo", message.toString(), e2);
            return null;
        }
    }
}
