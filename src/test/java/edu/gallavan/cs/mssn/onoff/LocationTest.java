/*
 * Covers what MainActivity does after its permission request is answered, and checks
 * LocationService.isBetterLocation on its own. When granted, the activity binds the location
 * service, starts a task and disables Start. Simulated fixes reach the task log only when they
 * beat the best so far, and destroying the activity unbinds. When denied, nothing is bound and
 * Start stays enabled.
 */
package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Permissions answered, location logging, and the rule that picks the better fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Before
    public void setUp() {
        // Start is pressed by the app itself: keep its task local and short.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("option_isfetchjson", "No").commit();
    }

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    /**
     * Coordinates are fixed, so only provider, time and accuracy vary; the log line shows
     * longitude, latitude, 0.0 altitude and accuracy.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(38.83);
        location.setLongitude(-77.31);
        return location;
    }

    @Test
    public void grantedPermissionsBindLocationServiceAndLogBetterFixes() {
        Host.bindServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = Host.answerPermissions(controller.get(), true);
        // A condition that is never true just runs the loopers for 2 seconds so posted work
        // finishes.
        Host.runUntil(2000, () -> false);
        String screen = Host.screen(activity);
        assertTrue(screen.contains("App Permission Granted."));
        assertTrue(screen.contains("Bind background location Service."));
        assertTrue(Host.taskLog(activity).contains("buttonStartOnClick"));
        assertFalse(activity.findViewById(R.id.button).isEnabled());

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // Traced through isBetterLocation: gps at 50 wins against no best. The network fix 1 s
        // later is 350 worse from another provider and is dropped. The gps fix at 10 is more
        // accurate and wins, so there are two [gpsLoc] lines, the last with 10.0.
        for (Location location : new Location[] {fix("gps", now, 50), fix("network", now + 1000, 400),
                fix("gps", now + 2000, 10)}) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            // Idling between fixes lets each one be delivered and logged before the next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        String[] lines = Host.taskLog(activity).split("\n");
        long logged = java.util.Arrays.stream(lines).filter(l -> l.contains("[gpsLoc]")).count();
        assertEquals(2, logged);
        assertTrue(Host.taskLog(activity).contains("[gpsLoc]\t-77.31,38.83,0.0,10.0"));

        // Destroying the activity must leave no bound service connection.
        controller.pause().stop().destroy();
        assertTrue(Host.screen(activity).contains("Unbind background location service."));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

        assertTrue(Host.screen(activity).contains("Unbind background location service."));
    }

    @Test
    public void deniedPermissionsShowMessageAndBindNothing() {
        MainActivity activity = Host.launch(false);
        String screen = Host.screen(activity);
        assertTrue(screen.contains("Permission Denied."));
        assertFalse(screen.contains("Bind background location Service."));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(activity.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void betterLocationRule() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The best fix is gps at 20. Three minutes is beyond the two-minute window, so age alone
        // decides the first two checks despite 900 or 1 accuracy.
        long now = 1_000_000_000L;
        long minutes3 = 3 * 60 * 1000;
        Location best = fix("gps", now, 20);
        assertTrue("any fix beats none", service.isBetterLocation(best, null));
        assertTrue("much newer", service.isBetterLocation(fix("gps", now + minutes3, 900), best));
        assertFalse("much older", service.isBetterLocation(fix("gps", now - minutes3, 1), best));
        assertTrue("more accurate", service.isBetterLocation(fix("network", now - 1000, 5), best));
        assertTrue("newer, as accurate", service.isBetterLocation(fix("network", now + 1000, 20), best));
        assertFalse("older, less accurate", service.isBetterLocation(fix("gps", now - 1000, 30), best));
        // 100 is 80 worse, within 200, so the provider decides: gps passes and network fails. 500
        // is 480 worse and fails even from gps.
        assertTrue("newer, a little less accurate, same provider", service.isBetterLocation(fix("gps", now + 1000, 100), best));
        assertFalse("the same from another provider", service.isBetterLocation(fix("network", now + 1000, 100), best));
        assertFalse("newer, far less accurate", service.isBetterLocation(fix("gps", now + 1000, 500), best));
    }
}
