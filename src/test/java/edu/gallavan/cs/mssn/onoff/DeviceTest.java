package edu.gallavan.cs.mssn.onoff;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs that run on the phone through su: ping, UDP, tcpdump, NSG logs and UdpUplinkService. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    static String suLog() {
        try {
            return new String(Files.readAllBytes(new File(System.getProperty("user.dir"), "target/device/su.log").toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
