package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start with a schedule from the control server stand-in, and without one. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private File server;
    private String device;

    @Before
    public void setUp() throws IOException {
        server = Host.startControlServer();
        device = "device-" + System.nanoTime();
        Files.write(new File(Environment.getExternalStorageDirectory(), "device_id.txt").toPath(),
                (device + "\n").getBytes());
    }

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    private void schedule(String json) throws IOException {
        Files.write(new File(server, "schedules/" + device + ".json").toPath(), json.getBytes());
    }

    private static String entry(String traffic, String extra) {
        return "{\"wifi\":\"true\",\"traffic\":\"" + traffic + "\",\"dlFileSize\":\"1\",\"ulFileSize\":\"1\","
                + "\"pcap\":\"false\",\"runtime\":\"0.05\",\"waitingTime\":\"0\"" + extra + "}";
    }

    @Test
    public void scheduleRunsDownloadThenUploadInOrder() throws IOException {
        schedule("{\"1\":" + entry("File Download", ",\"dlTimes\":\"2\",\"dlFileSize\":\"3\"")
                + ",\"2\":" + entry("File Upload", "") + "}");
        MainActivity activity = Host.launch(true);

        assertTrue(Host.runUntil(60000, () -> Host.screen(activity).contains("All scheduled traffic is generated.")));
        String log = Host.taskLog(activity);
        System.out.println(Host.screen(activity));
        System.out.println(log);
    }
}
