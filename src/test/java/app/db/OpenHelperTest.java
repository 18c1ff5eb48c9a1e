/*
 * Checks that the callback's deleteDatabase removes a real database file but returns quietly for
 * an in-memory name or a blank one.
 */
package app.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenHelperTest {

    @Test
    public void deleteDatabaseRemovesTheFileAndSkipsInMemory() throws Exception {
        // The empty hooks only satisfy the abstract methods; deleteDatabase, inherited from
        // Callback, is the one under test.
        OpenHelper.Callback callback = new OpenHelper.Callback(1) {
            public void onOpen(SupportDatabase db) { }
            public void onCreate(SupportDatabase db) { }
            public void onUpgrade(SupportDatabase db, int oldVersion, int newVersion) { }
            public void onConfigure(SupportDatabase db) { }
            public void onDowngrade(SupportDatabase db, int oldVersion, int newVersion) { }
        };
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.db");
        assertTrue(db.createNewFile());
        // Neither call may throw, and the file made above must still exist afterwards.
        callback.deleteDatabase(":MEMORY:");
        callback.deleteDatabase("  ");
        assertTrue(db.exists());
        callback.deleteDatabase(db.getPath());
        assertFalse(db.exists());
    }
}
