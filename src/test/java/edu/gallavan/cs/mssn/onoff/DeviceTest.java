/*
 * Robolectric tests that start MainActivity on one traffic type each and check the task log for
 * both the exact shell command it ran and output from the running program. They also drive
 * UdpUplinkService through its start and stop intents. setUp starts the control and iperf servers
 * through Host before every test, and tearDown stops the app's processes. runs inspects the live
 * process tree and suLog reads the su command log under target/device, so tests record a log
 * length first and search only the text written after it.
 */
package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs that run on the phone through su: ping, UDP, the throughput monitor with tcpdump, UdpUplinkService. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /** A per-second report line of iperf3's UDP sender, and of a UDP receiver (jitter, lost/total). */
    static final Pattern SENT = Pattern.compile("(?m)sec .*bits/sec\\s+\\d+\\s*$");
    /**
     * Unlike SENT it needs a jitter in ms and a lost/total count after the rate, and it is not
     * anchored to the line end.
     */
    static final Pattern RECEIVED = Pattern.compile("sec .*bits/sec\\s+[\\d.]+ ms\\s+\\d+/\\d+");

    @Before
    public void setUp() throws IOException {
        Host.startControlServer();
        Host.startIperfServers();
    }

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    /**
     * Looks at every process the app started and all of their descendants, so a program run under
     * a shell the app spawned also counts. It matches on the command path ending in /binary, and a
     * process with no known command never matches.
     */
    private static boolean runs(String binary) {
        return Host.appProcesses().flatMap(p -> Stream.concat(Stream.of(p), p.descendants()))
                .anyMatch(p -> p.info().command().orElse("").endsWith("/" + binary));
    }

    static String suLog() {
        return Host.read(new File(System.getProperty("user.dir"), "target/device/su.log"));
    }

    private MainActivity start(String application) {
        // As the assertions below show, uplink bandwidth 1 becomes -b '1M' while download
        // bandwidth 200 becomes -b '200K'.
        ScheduleTest.settings().putString("option_isfetchjson", "No").putString("option_application", application)
                .putString("option_udp_uplink_bandwidth", "1").putString("option_udp_bandwidth", "200")
                .putString("option_download_file_url", "http://files2.example/http_upload_app2go/downloads/file_1M")
                .commit();
        return Host.launch(true);
    }

    @Test
    public void pingLogsRepliesFromTheTarget() {
        MainActivity activity = start("Ping");
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).contains("bytes from 127.0.0.1")));
        String log = Host.taskLog(activity);
        assertTrue(log.contains("ping exists\n"));
        // The command logs a count of 1000000 and the quoted control host as target.
        assertTrue(log.contains("/system/bin/ping -c 1000000 'control.example'\n"));
    }

    @Test
    public void udpUploadSendsToTheIperfServer() {
        MainActivity activity = start("UDP Upload");
        assertTrue(Host.runUntil(30000, () -> SENT.matcher(Host.taskLog(activity)).find()));
        assertTrue(Host.taskLog(activity).contains("/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 "
                + "-c 'uplink-server.example' -p '6066' -u -b '1M' -t 86400 -l 1200B\n"));
    }

    @Test
    public void udpDownloadReceivesFromTheIperfServer() {
        MainActivity activity = start("UDP Download");
        assertTrue(Host.runUntil(30000, () -> RECEIVED.matcher(Host.taskLog(activity)).find()));
        String log = Host.taskLog(activity);
        assertTrue(log.contains("-c 'uplink-server.example' -p '6067' -u -b '200K' -t 86400 -l 1200B -R\n"));
        assertTrue(log.contains("Reverse mode"));
    }

    @Test
    public void throughputMonitorRecordsPcapUntilStop() {
        ScheduleTest.settings().putString("option_pcap", "yes").commit();
        MainActivity activity = start("File Download");
        File pcap = new File(Environment.getExternalStorageDirectory(), "Onoff/" + activity.taskStartTime + ".pcap");
        // More than two parts after splitting on [Uplink] means at least two uplink reports, and
        // the capture file must also exist.
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).split("\\[Uplink]").length > 2 && pcap.exists()));
        assertTrue(Host.taskLog(activity).contains("/data/local/tmp/tcpdump -i any -s 96 -C 15 -w " + pcap + "\n"));
        // A nonzero downlink rate shows the download really moved data while tcpdump ran.
        assertTrue(Pattern.compile("\\[Downlink]\t[1-9]\\d* kB/s").matcher(Host.taskLog(activity)).find());
        Process tcpdump = activity.processTCPDUMP;
        assertTrue(tcpdump.isAlive());

        activity.findViewById(R.id.button2).performClick();
        assertTrue(Host.runUntil(10000, () -> !tcpdump.isAlive()));
        assertTrue(Host.taskLog(activity).contains("killTCPDUMP!\n"));
        // A pcap file begins with a 24-byte global header, so more than 24 bytes means at least
        // one packet was written.
        assertTrue(pcap.length() > 24);
    }

    @Test
    public void udpUplinkServiceStartsAndStopsIperf3AndTcpdump() throws IOException {
        File server = new File(Host.DIR, "iperf_server_6066.log");
        int mark = suLog().length();
        int serverMark = Host.read(server).length();
        // An intent without the start action must not put the service in the foreground.
        assertNull(shadowOf(Robolectric.buildService(UdpUplinkService.class, new Intent()).create().startCommand(0, 0)
                .get()).getLastForegroundNotification());
        // A mount that sleeps 2 seconds delays the start sequence, so right after startCommand
        // returns no iperf3 -c may be in the su log yet.
        File mount = new File(System.getProperty("user.dir"), "target/device/xbin/mount");
        mount.getParentFile().mkdirs();
        Files.write(mount.toPath(), "#!/bin/sh\nsleep 2\n".getBytes());
        mount.setExecutable(true);
        ServiceController<UdpUplinkService> controller = Robolectric.buildService(UdpUplinkService.class,
                new Intent(UdpUplinkService.ACTION_START_UDP_UPLINK_SERVICE)).create().startCommand(0, 1);
        assertFalse(suLog().substring(mark).contains("iperf3 -c"));
        // Removed so the slow mount affects only this start.
        mount.delete();
        UdpUplinkService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Foreground service is started.", ShadowToast.getTextOfLatestToast());
        // The service sends at 10M for 3600 s with output discarded and unquoted arguments, unlike
        // the activity's 86400 s commands.
        assertTrue(Host.runUntil(10000, () -> suLog().substring(mark).contains("iperf3 -c uplink-server.example -p 6066 -u -b 10M -t 3600 > /dev/null\n")));
        assertTrue(new File(System.getProperty("user.dir"), "target/device/system/bin/iperf3").canExecute());
        String started = suLog().substring(mark);
        assertTrue(started.contains("tcpdump -i any -s 96 -C 15 -w " + Environment.getExternalStorageDirectory() + "/Onoff/tcpdump_"));
        // The iperf server's own log past serverMark must show a receiver report, proving packets
        // arrived.
        assertTrue(Host.runUntil(10000, () -> runs("tcpdump")
                && RECEIVED.matcher(Host.read(server).substring(serverMark)).find()));
        assertTrue(runs("iperf3"));

        controller.withIntent(new Intent(UdpUplinkService.ACTION_STOP_UDP_UPLINK_SERVICE)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Foreground service is stopped.", ShadowToast.getTextOfLatestToast());
        // Searches only past the start-up commands; both programs are killed by name, iperf3
        // first.
        assertTrue(Host.runUntil(10000, () -> suLog().substring(mark + started.length()).contains("killall iperf3\nkillall tcpdump\n")));
        assertTrue(Host.runUntil(10000, () -> !runs("tcpdump") && !runs("iperf3")));
    }
}
