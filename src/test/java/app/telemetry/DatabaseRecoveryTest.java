/*
 * Checks the recovery path for a corrupt database. The parsed corruption error passed to
 * SdkController.handleDbError must leave an empty, reopened database and delete the leftover
 * TEMPZIP.zip. It must also clear both the stored failure flag and Config.recovering.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DbErrorParser;
import com.tutelatechnologies.sdk.framework.DbStats;
import com.tutelatechnologies.sdk.framework.SdkController;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRecoveryTest {

    @Test
    public void corruptDatabaseIsDeletedAndReopenedEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        DatabaseRecovery.resetDatabaseHandles();
        // A row is inserted first, so an empty count afterward shows the old data was dropped, not
        // just left alone.
        Config.getDatabase().execSQL("INSERT INTO Connection (label) VALUES (?)", new Object[]{"a"});
        File zip = new File(app.getFilesDir(), "TEMPZIP.zip");
        assertTrue(zip.createNewFile());

        SdkController.handleDbError(DbErrorParser.parseDbError(new SQLiteDatabaseCorruptException("malformed")));
        // Recovery runs on the MainThreadExecutor looper, so the assertions below only hold after
        // it is idled.
        shadowOf(MainThreadExecutor.getLooper()).idle();

        assertEquals(0, DbStats.countRecords(Config.getDatabase()));
        assertFalse(zip.exists());
        assertFalse(PrefsStore.getBooleanPref(app, "tut:DB_FAILURE_PREFERENCE"));
        assertFalse(Config.recovering);
    }
}
