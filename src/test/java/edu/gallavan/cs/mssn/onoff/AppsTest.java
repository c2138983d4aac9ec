/*
 * Robolectric tests of MainActivity handing work to other apps. With "External test" it starts
 * another package's activity once [Downlink] appears in the task log, and when that activity is
 * gone it carries on without starting anything. With option_nsg set, an activity of another
 * package is started before ping, and Stop force-stops that package through su. collectNsg moves
 * .dlf files into a destination named after taskStartTime, split into pieces, and keeps a whole
 * copy when splitting fails. tearDown stops the processes the app started.
 */
package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The external speed test and the NSG app, both other apps on the phone that Host installs. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Before
    public void setUp() {
        // No makes each test run one task from the option_* settings instead of a fetched
        // schedule.
        ScheduleTest.settings().putString("option_isfetchjson", "No").commit();
    }

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    /**
     * Returns null when nothing is queued; otherwise it takes the next queued start and returns
     * its package.
     */
    private static String nextStartedPackage(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    @Test
    public void externalTestOpensTheSpeedTestApp() {
        ScheduleTest.settings().putString("option_application", "External test").commit();
        MainActivity activity = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("[Downlink]")));
        assertEquals("com.samknows.fcc", nextStartedPackage(activity));

        // With its activity removed, the speed test app looks uninstalled; the second run must
        // still reach [Downlink] and start nothing.
        shadowOf(activity.getPackageManager()).removeActivity(
                new ComponentName("com.samknows.fcc", "com.samknows.fcc.MainActivity"));
        shadowOf(activity).clearNextStartedActivities();
        // mark and then launch scope each wait to text written after the second press, so output
        // from the first run cannot satisfy it.
        int mark = Host.taskLog(activity).length();
        activity.findViewById(R.id.button).performClick();
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).indexOf("waitTime:", mark) > 0));
        int launch = Host.taskLog(activity).length();
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).indexOf("[Downlink]", launch) > 0));
        assertNull(nextStartedPackage(activity));
    }

    @Test
    public void nsgOpensQuickTestBeforeTrafficAndStopForceStopsIt() {
        ScheduleTest.settings().putString("option_application", "Ping").putString("option_nsg", "yes").commit();
        MainActivity activity = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("/system/bin/ping")));
        assertEquals("com.qtrun.QuickTest", nextStartedPackage(activity));

        // Only su commands issued after this point are checked.
        int mark = DeviceTest.suLog().length();
        activity.findViewById(R.id.button2).performClick();
        assertTrue(DeviceTest.suLog().substring(mark).contains("am force-stop com.qtrun.QuickTest\n"));
    }

    @Test
    public void collectNsgSplitsDlfLogsIntoTheDestinationAndLosesNone() throws Exception {
        MainActivity activity = Host.launch(false);
        // Collected names are this start time plus .dlf and a split suffix.
        activity.taskStartTime = "2026-12-16_101500_000";
        File src = new File(Environment.getExternalStorageDirectory(), "nsg");
        File dst = new File(Environment.getExternalStorageDirectory(), "collected");
        src.mkdirs();
        byte[] data = "drive log".getBytes();
        Files.write(new File(src, "drive.dlf").toPath(), data);
        Files.write(new File(src, "notes.txt").toPath(), data);

        activity.collectNsg(src, dst);
        // One short file gives a single piece with suffix _aa, byte for byte the source. The .dlf
        // source is removed, but notes.txt is left.
        assertArrayEquals(new String[] {"2026-12-16_101500_000.dlf_aa"}, dst.list());
        assertArrayEquals(data, Files.readAllBytes(new File(dst, "2026-12-16_101500_000.dlf_aa").toPath()));
        assertArrayEquals(new String[] {"notes.txt"}, src.list());

        Files.write(new File(src, "a.dlf").toPath(), "first".getBytes());
        Files.write(new File(src, "b.dlf").toPath(), "second".getBytes());
        activity.taskStartTime = "2026-12-16_111500_000";
        activity.collectNsg(src, dst);
        // Two more .dlf files under a new start time add two pieces to the one already there, so
        // nothing is overwritten.
        assertEquals(3, dst.list().length);

        File split = new File(System.getProperty("user.dir"), "target/device/xbin/split");
        // A split at this path that exits with status 1 makes splitting fail for the next call;
        // finally deletes it even if collectNsg throws.
        Files.write(split.toPath(), "#!/bin/sh\nexit 1\n".getBytes());
        split.setExecutable(true);
        try {
            Files.write(new File(src, "c.dlf").toPath(), data);
            activity.collectNsg(src, dst);
        } finally {
            split.delete();
        }
        // When split fails, the file is kept whole under the start time with a plain .dlf name.
        assertArrayEquals(data, Files.readAllBytes(new File(dst, "2026-12-16_111500_000.dlf").toPath()));
    }
}
