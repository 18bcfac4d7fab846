/*
 * Robolectric tests for exporting the database file. A helper optionally grants write permission
 * to external storage, types a file name, and presses the Export button. The success test writes a
 * 3000-byte file under the app's database path and checks for a byte-identical copy in the "mdrs"
 * folder plus a toast naming its path. The other tests check that a blank name or a denied
 * permission gives a toast and starts no export.
 */
package com.alvovel.sbir.mdrs.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.alvovel.sbir.mdrs.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportDatabaseActivityTest {
    private ExportDatabaseActivity open(String name, boolean granted) {
        // Without the grant, pressing Export leads the activity to ask for the permission. The
        // denied test answers that request by hand.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ExportDatabaseActivity activity = Robolectric.buildActivity(ExportDatabaseActivity.class).setup().get();
        TextView filename = activity.findViewById(R.id.export_database_filename);
        filename.setText(name);
        // The Export button is the second of the buttons below the name field.
        View buttons = ((ViewGroup) filename.getParent()).getChildAt(1);
        ((ViewGroup) buttons).getChildAt(1).performClick();
        return activity;
    }

    @Test
    public void exportWritesAnIdenticalCopyAndToastsItsPath() throws Exception {
        // The activity copies the file at the database path for "mdrs_data", so the test writes
        // known bytes there first.
        File database = RuntimeEnvironment.getApplication().getDatabasePath("mdrs_data");
        database.getParentFile().mkdirs();
        byte[] content = new byte[3000];
        // Each byte is (byte)(i * 7), so byte 40 is 280 wrapped to 24. The content is not uniform,
        // and a shifted or truncated copy would fail the array compare.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        Files.write(database.toPath(), content);

        // The name is padded with spaces, yet the copy is looked up as "backup.db", so the export
        // must trim the name.
        ExportDatabaseActivity activity = open(" backup.db ", true);
        await(activity::isFinishing);
        File copy = new File(new File(Environment.getExternalStorageDirectory(), "mdrs"), "backup.db");
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        assertEquals(activity.getString(R.string.export_success_message, copy.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNameIsRefused() {
        // A name of only spaces counts as empty. No "export_task" fragment is added and the "mdrs"
        // folder is never created.
        ExportDatabaseActivity activity = open("  ", true);
        assertEquals(activity.getString(R.string.no_filename_provided), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("export_task"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mdrs").exists());
    }

    @Test
    public void deniedPermissionIsReported() {
        ExportDatabaseActivity activity = open("backup.db", false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Request code 0 and the requested permission list are replayed with a denial, so the
        // toast and the absent export task both come from the denial path.
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.external_storage_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("export_task"));
    }
}
