/*
 * Builds MainActivity through full setup without answering its permission request and checks the
 * first screen: Start and Stop buttons, the main text view, an action bar, and a menu with
 * settings, restart and about items. It then checks that a task log named Onoff_ plus 14 digits
 * exists in the Onoff folder of external storage, that the permission request uses code 19 and
 * includes fine location, and that the log notes the tcpdump binary is present.
 */
package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.Menu;
import android.widget.Button;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    @Test
    public void launchShowsScreenCreatesTaskLogAndAsksPermissions() {
        // setup runs create, start and resume, so the log file and permission request exist before
        // any check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button start = activity.findViewById(R.id.button);
        Button stop = activity.findViewById(R.id.button2);
        assertEquals("Start", start.getText().toString());
        assertEquals("Stop", stop.getText().toString());
        assertNotNull(activity.findViewById(R.id.textviewMain));
        assertNotNull(activity.getSupportActionBar());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.settings));
        assertNotNull(menu.findItem(R.id.restart));
        assertNotNull(menu.findItem(R.id.about));

        File folder = new File(Environment.getExternalStorageDirectory(), "Onoff");
        assertEquals(folder, activity.fileTaskLog.getParentFile());
        assertTrue(activity.fileTaskLog.getName().matches("Onoff_\\d{14}\\.txt"));
        assertTrue(activity.fileTaskLog.exists());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(19, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(Host.taskLog(activity).contains("/data/local/tmp/tcpdump exists"));
    }
}
