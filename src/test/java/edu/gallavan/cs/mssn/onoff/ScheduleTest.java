/*
 * End-to-end tests of how MainActivity builds its task list. Tasks come either from a numbered
 * JSON schedule written under the control server's schedules folder for this device's id, or from
 * option_* settings when fetching is off or no device id exists. Each test writes device_id.txt
 * with a fresh id and launches the activity. It waits for DONE on screen or a log line, then
 * checks the task log and the requests the servers logged since setUp. Stop must clear the queue,
 * end tasks and ping, and restore Wi-Fi and the wake lock; jsonParser is also called directly.
 */
package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Start with a schedule from the control server stand-in, start without one, and Stop. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    static final String DONE = "All scheduled traffic is generated.";
    /**
     * Folder returned by Host.startControlServer; schedule files and received uploads live under
     * it.
     */
    private File server;
    private String device;
    private int serverLogMark;

    @Before
    public void setUp() throws IOException {
        server = Host.startControlServer();
        Host.startIperfServers();
        // A nanoTime suffix gives each test its own schedule file, so a schedule left by another
        // test is never read.
        device = "device-" + System.nanoTime();
        Files.write(new File(Environment.getExternalStorageDirectory(), "device_id.txt").toPath(),
                (device + "\n").getBytes());
        // requests counts only log text after this length.
        serverLogMark = serverLog().length();
    }

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static String serverLog() {
        return Host.read(new File(Host.DIR, "control_server.log"));
    }

    /** How many requests for url the servers got since this test began. */
    private int requests(String url) {
        // With limit -1 the trailing empty parts are kept, so n occurrences always give n + 1
        // parts. The space after url stops a longer url that starts with this one from counting.
        return serverLog().substring(serverLogMark).split("GET " + url + " ", -1).length - 1;
    }

    private void schedule(String... entries) throws IOException {
        // Produces {"1":e1,"2":e2,...}, with 1-based position strings as keys, the form jsonParser
        // orders by.
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < entries.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(i + 1).append("\":").append(entries[i]);
        }
        Files.write(new File(server, "schedules/" + device + ".json").toPath(), json.append('}').toString().getBytes());
    }

    /**
     * extra must begin with a comma. Times are in minutes: runtime 0.05 appears as ping -w 3 and
     * waitingTime 0.05 as waitTime:3, i.e. 0.05 × 60 seconds.
     */
    static String entry(String traffic, String extra) {
        return "{\"wifi\":\"true\",\"traffic\":" + traffic + ",\"dlFileSize\":\"1\",\"ulFileSize\":\"1\","
                + "\"pcap\":\"false\",\"runtime\":\"0.05\",\"waitingTime\":\"0\"" + extra + "}";
    }

    private static boolean wifiEnabled() {
        return ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    @Test
    public void scheduleRunsDownloadThenUploadInOrder() throws IOException {
        // dlFileSize appears twice in the first entry; the file_3M count below shows the later 3
        // is used, and dlTimes 2 gives two requests.
        schedule(entry("\"File Download\"", ",\"dlTimes\":\"2\",\"dlFileSize\":\"3\""), entry("\"File Upload\"", ""));
        MainActivity activity = Host.launch(true);

        assertTrue(Host.runUntil(60000, () -> Host.screen(activity).contains(DONE)));
        String log = Host.taskLog(activity);
        int first = log.indexOf("taskIndex:1\n");
        int second = log.indexOf("taskIndex:2\n");
        assertTrue(first >= 0 && first < log.indexOf("Application:File Download"));
        assertTrue(log.indexOf("DownloadFileTimes:2") < second);
        assertTrue(second < log.indexOf("Application:File Upload"));
        assertTrue(Host.screen(activity).contains("Application:File Upload\n"));
        assertTrue(Host.screen(activity).contains("Complete generating download traffic."));
        assertEquals(2, requests("http://files2.example/http_upload_app2go/downloads/file_3M"));
        // 1 << 20 bytes is the 1 MB from ulFileSize 1; both the local file and the server's copy
        // must be that size.
        assertEquals(1 << 20, new File(Environment.getExternalStorageDirectory(), "A.txt").length());
        assertEquals(1 << 20, new File(server, "uploads/A.txt").length());
    }

    @Test
    public void malformedEntryIsSkippedAndWifiFalseRunsOnCellular() throws IOException {
        // The first entry lacks runtime and the second has a non-numeric dlTimes, so both are
        // skipped. Only the cellular download runs, and it is logged as taskIndex:1.
        schedule(entry("\"Ping\"", "").replace(",\"runtime\":\"0.05\"", ""),
                entry("\"Ping\"", ",\"dlTimes\":\"twice\""),
                entry("\"File Download\"", ",\"dlTimes\":\"1\",\"dlFileSize\":\"2\"").replace("\"true\"", "\"false\""));
        MainActivity activity = Host.launch(true);

        // Checked once the task is waiting, after Wi-Fi has been turned off for the wifi false
        // entry.
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("waitTime:")));
        assertFalse(wifiEnabled());
        assertTrue(Host.runUntil(30000, () -> Host.screen(activity).contains(DONE)));
        String log = Host.taskLog(activity);
        assertEquals(1, log.split("taskIndex:", -1).length - 1);
        assertTrue(log.contains("taskIndex:1\n"));
        assertTrue(log.contains("networkInterface:cellular\n"));
        assertTrue(log.contains("Application:File Download\n"));
        assertEquals(1, requests("http://files2.example/http_upload_app2go/downloads/file_2M"));
    }

    @Test
    public void scheduledPingUsesItsTargetAndRuntimeAndItsMonitorEndsWithIt() throws IOException {
        schedule(entry("\"Ping\"", ",\"pingTarget\":\"ping.example\""),
                entry("\"File Download\"", ",\"dlTimes\":\"1\""));
        MainActivity activity = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.screen(activity).contains(DONE)));
        String log = Host.taskLog(activity);
        assertTrue(log.contains("PingTarget:[ping.example]\n"));
        // pingTarget replaces the default target, and runtime 0.05 gives -w 3.
        assertTrue(log.contains("/system/bin/ping -c 1000000 -w 3 'ping.example'\n"));
        int replies = log.indexOf("bytes from 127.0.0.1");
        int ends = log.indexOf("ping ends\n");
        // Replies come before ping ends, and ping ends before the next task starts.
        assertTrue(0 < replies && replies < ends && ends < log.indexOf("taskIndex:2\n"));
        int mark = Host.taskLog(activity).length();
        // 2.5 s after the schedule ends, no new [Downlink] line may appear, so the throughput
        // monitor stopped with its task.
        Host.runUntil(2500, () -> false);
        assertFalse(Host.taskLog(activity).substring(mark).contains("[Downlink]"));
    }

    @Test
    public void withoutScheduleOneTaskRunsFromSettings() throws IOException {
        // A schedule exists for this device, but both runs below must ignore it.
        schedule(entry("\"Ping\"", ""));
        settings().putString("option_application", "File Download")
                .putString("option_download_file_url", "http://files2.example/http_upload_app2go/downloads/file_5M")
                .putString("option_isfetchjson", "No").commit();
        MainActivity noFetch = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.screen(noFetch).contains(DONE)));
        noFetch.findViewById(R.id.button2).performClick();

        // Fetching is on, but device_id.txt is gone, so the run again takes one task from
        // settings.
        new File(Environment.getExternalStorageDirectory(), "device_id.txt").delete();
        settings().putString("option_isfetchjson", "Yes").commit();
        MainActivity noDevice = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.screen(noDevice).contains(DONE)));
        noDevice.findViewById(R.id.button2).performClick();

        for (MainActivity activity : new MainActivity[] {noFetch, noDevice}) {
            String log = Host.taskLog(activity);
            assertEquals(1, log.split("taskIndex:", -1).length - 1);
            assertTrue(log.contains("Application:File Download\nCustomize:[Ping]\nDownloadFileSize:5\n"));
            // Both runs log -1 as the runtime of the task taken from settings.
            assertTrue(log.contains("runTime:-1\n"));
        }
        // At least two requests, since each of the two runs downloads once or more.
        assertTrue(requests("http://files2.example/http_upload_app2go/downloads/file_5M") >= 2);
    }

    @Test
    public void stopClearsScheduleCancelsTasksEndsPingAndRestoresWifi() throws Exception {
        // The first entry runs download and ping together on cellular for 0.5 minutes, 30 s, long
        // enough to press Stop mid-task.
        schedule(entry("[\"File Download\",\"Ping\"]", "").replace("\"true\"", "\"false\"").replace("0.05", "0.5"),
                entry("\"Ping\"", ""));
        MainActivity activity = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("[Downlink]")
                && Host.taskLog(activity).contains("bytes from 127.0.0.1")));
        assertFalse(wifiEnabled());
        // Only su commands after this length are searched for pkill.
        long suLog = DeviceTest.suLog().length();
        Process ping = activity.processPing;
        PowerManager.WakeLock downloadLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(downloadLock.isHeld());

        activity.findViewById(R.id.button2).performClick();
        assertTrue(ping.waitFor(5, TimeUnit.SECONDS));
        assertTrue(Host.runUntil(5000, () -> Host.taskLog(activity).contains("ping ends\n")));
        // After ping ends, the reply count must not grow during 2.5 more seconds.
        int replies = Host.taskLog(activity).split("bytes from").length;
        Host.runUntil(2500, () -> false);
        assertEquals(replies, Host.taskLog(activity).split("bytes from").length);
        // Stop empties the queued entries and nulls every task field.
        assertTrue(activity.trafficJsons.isEmpty());
        assertNull(activity.taskDownload);
        assertNull(activity.taskPingTraffic);
        assertNull(activity.taskGetThroughput);
        assertTrue(wifiEnabled());
        assertTrue(activity.findViewById(R.id.button).isEnabled());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertTrue(Host.runUntil(5000, () -> DeviceTest.suLog().substring((int) suLog).contains("pkill iperf3")));
        assertFalse(downloadLock.isHeld());

        // waitingTime 0.05 is logged as waitTime:3. Stop during that wait must keep ping from
        // starting in the next 6 s.
        schedule(entry("\"Ping\"", "").replace("\"waitingTime\":\"0\"", "\"waitingTime\":\"0.05\""));
        activity.findViewById(R.id.button).performClick();
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("waitTime:3\n")));
        activity.findViewById(R.id.button2).performClick();
        int mark = Host.taskLog(activity).length();
        Host.runUntil(6000, () -> false);
        assertFalse(Host.taskLog(activity).substring(mark).contains("/system/bin/ping"));
    }

    @Test
    public void multiTasksStartEachListedTraffic() throws IOException {
        schedule(entry("[\"Ping\",\"File Download\",\"UDP Upload\",\"UDP Download\"]", ",\"dlTimes\":\"1\",\"dlFileSize\":\"4\""));
        settings().putString("option_udp_uplink_bandwidth", "1").commit();
        MainActivity activity = Host.launch(true);
        // Waits for the schedule to finish and for both a UDP sender and a UDP receiver report.
        assertTrue(Host.runUntil(30000, () -> Host.screen(activity).contains(DONE)
                && DeviceTest.SENT.matcher(Host.taskLog(activity)).find()
                && DeviceTest.RECEIVED.matcher(Host.taskLog(activity)).find()));
        String log = Host.taskLog(activity);
        assertTrue(log.contains("Application:Multi tasks\nCustomize:[Ping, File Download, UDP Upload, UDP Download]\n"));
        assertTrue(log.contains("-p '6066' -u -b '1M' -t 86400 -l 1200B\n") && log.contains("-p '6067'"));
        // Inside Multi tasks, ping still takes -w 3 from runtime 0.05.
        assertTrue(log.contains("/system/bin/ping -c 1000000 -w 3 'control.example'"));
        assertEquals(1, requests("http://files2.example/http_upload_app2go/downloads/file_4M"));
    }

    @Test
    public void multiTasksFromSettingsDefaultToPing() {
        // Multi tasks from settings gives no list, so it runs ping alone.
        settings().putString("option_isfetchjson", "No").putString("option_application", "Multi tasks").commit();
        MainActivity activity = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("/system/bin/ping -c 1000000")));
        assertTrue(Host.taskLog(activity).contains("Application:Multi tasks\nCustomize:[Ping]\n"));
    }

    @Test
    public void downloadSourceAndSizeGiveTheUrl() throws IOException {
        // runtime 0.02 is 1.2 s. dlSource mssn3 selects a different download host than other
        // sources. 500MB is read as size 500, and the second entry's dlTimes is logged as -1, so
        // its host is checked for at least one request.
        schedule(entry("\"File Download\"", ",\"dlSource\":\"mssn3\",\"dlTimes\":\"1\"").replace("\"0.05\"", "\"0.02\""),
                entry("\"File Download\"", ",\"dlSource\":\"elsewhere\",\"dlTimes\":\"1\",\"dlFileSize\":\"500MB\"")
                        .replace("\"0.05\"", "\"0.02\""));
        MainActivity activity = Host.launch(true);
        assertTrue(Host.runUntil(30000, () -> Host.screen(activity).contains(DONE)));
        String log = Host.taskLog(activity);
        assertTrue(log.contains("DownloadFileSource:mssn3\nDownloadFileTimes:1\n"));
        assertTrue(log.contains("DownloadFileSize:500\nDownloadFileSource:elsewhere\nDownloadFileTimes:-1\n"));
        assertEquals(1, requests("http://files3.example/http_upload_app2go/downloads/file_500M"));
        assertTrue(requests("http://files2.example/http_upload_app2go/downloads/file_500M") >= 1);
    }

    @Test
    public void jsonParserQueuesEntriesByNumber() {
        MainActivity activity = Host.launch(false);
        // Keys arrive as 2 then 1, but entries are queued by number, A before B.
        activity.jsonParser("{\"2\":{\"traffic\":\"B\"},\"1\":{\"traffic\":\"A\"}}");
        assertEquals(2, activity.trafficJsons.size());
        assertEquals("A", activity.trafficJsons.get(0).optString("traffic"));
        assertEquals("B", activity.trafficJsons.get(1).optString("traffic"));

        activity.trafficJsons.clear();
        // Null, text that is not JSON, and non-numeric keys each add nothing.
        activity.jsonParser(null);
        activity.jsonParser("not json");
        activity.jsonParser("{\"first\":{\"traffic\":\"A\"}}");
        assertTrue(activity.trafficJsons.isEmpty());

        settings().putString("option_isfetchjson", "No").commit();
        // With fetching set to No, even a valid schedule string is ignored.
        activity.jsonParser("{\"1\":{\"traffic\":\"A\"}}");
        assertTrue(activity.trafficJsons.isEmpty());
    }
}
