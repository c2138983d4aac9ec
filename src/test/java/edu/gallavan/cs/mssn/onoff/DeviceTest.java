package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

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
    private static final String REPORT = "(?s).*\\d+\\.\\d+-\\d+\\.\\d+\\s+sec\\s+.*Bytes.*";
    private int iperfPort;

    @Before
    public void setUp() throws IOException {
        Host.startControlServer();
        iperfPort = Host.startIperfServer();
    }

    @After
    public void tearDown() {
        Host.stopAppProcesses();
    }

    static String suLog() {
        return Host.read(new File(System.getProperty("user.dir"), "target/device/su.log"));
    }

    private MainActivity start(String application) {
        ScheduleTest.settings().putString("option_isfetchjson", "No").putString("option_application", application)
                .putString("option_ping_target", "127.0.0.1").putString("option_udp_server", "127.0.0.1")
                .putString("option_udp_uplink_port", Integer.toString(iperfPort)).putString("option_udp_uplink_bandwidth", "1")
                .putString("option_udp_downlink_port", Integer.toString(iperfPort)).putString("option_udp_bandwidth", "200")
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
        assertTrue(log.contains("/system/bin/ping -c 1000000 '127.0.0.1'\n"));
    }

    @Test
    public void udpUploadSendsToTheIperfServer() {
        MainActivity activity = start("UDP Upload");
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).matches(REPORT)));
        assertTrue(Host.taskLog(activity).contains("/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 -c '127.0.0.1' -p '"
                + iperfPort + "' -u -b '1M' -t 86400 -l 1200B\n"));
    }

    @Test
    public void udpDownloadReceivesFromTheIperfServer() {
        MainActivity activity = start("UDP Download");
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).matches(REPORT)));
        String log = Host.taskLog(activity);
        assertTrue(log.contains("-c '127.0.0.1' -p '" + iperfPort + "' -u -b '200K' -t 86400 -l 1200B -R\n"));
        assertTrue(log.contains("Reverse mode"));
    }

    @Test
    public void throughputMonitorRecordsPcapUntilStop() {
        ScheduleTest.settings().putString("option_pcap", "yes").commit();
        MainActivity activity = start("File Download");
        File pcap = new File(Environment.getExternalStorageDirectory(), "Onoff/" + activity.taskStartTime + ".pcap");
        assertTrue(Host.runUntil(30000, () -> Host.taskLog(activity).split("\\[Uplink]").length > 2 && pcap.exists()));
        assertTrue(Host.taskLog(activity).contains("/data/local/tmp/tcpdump -i any -s 96 -C 15 -w " + pcap + "\n"));
        assertTrue(Host.taskLog(activity).contains("[Downlink]\t"));
        Process tcpdump = activity.processTCPDUMP;
        assertTrue(tcpdump.isAlive());

        activity.findViewById(R.id.button2).performClick();
        assertTrue(Host.runUntil(10000, () -> !tcpdump.isAlive()));
        assertTrue(Host.taskLog(activity).contains("killTCPDUMP!\n"));
        assertTrue(pcap.length() > 24);
    }

    @Test
    public void udpUplinkServiceStartsAndStopsIperf3AndTcpdump() {
        int mark = suLog().length();
        ServiceController<UdpUplinkService> controller = Robolectric.buildService(UdpUplinkService.class,
                new Intent(UdpUplinkService.ACTION_START_UDP_UPLINK_SERVICE)).create().startCommand(0, 1);
        UdpUplinkService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Foreground service is started.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(System.getProperty("user.dir"), "target/device/system/bin/iperf3").canExecute());
        assertTrue(Host.runUntil(10000, () -> suLog().substring(mark).contains("iperf3 -c uplink-server.example -p 6066 -u -b 10M -t 3600\n")));
        String started = suLog().substring(mark);
        assertTrue(started.contains("tcpdump -i any -s 96 -C 15 -w " + Environment.getExternalStorageDirectory() + "/Onoff/tcpdump_"));
        assertTrue(Host.runUntil(10000, () -> ProcessHandle.current().children()
                .anyMatch(p -> p.info().command().orElse("").endsWith("/tcpdump"))));

        controller.withIntent(new Intent(UdpUplinkService.ACTION_STOP_UDP_UPLINK_SERVICE)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Foreground service is stopped.", ShadowToast.getTextOfLatestToast());
        assertTrue(suLog().substring(mark + started.length()).contains("killall iperf3\nkillall tcpdump\n"));
        assertTrue(Host.runUntil(10000, () -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("/tcpdump"))));
    }
}
