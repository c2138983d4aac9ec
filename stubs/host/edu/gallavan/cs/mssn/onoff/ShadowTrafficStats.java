package edu.gallavan.cs.mssn.onoff;

import android.net.TrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's traffic counters under Robolectric: android.net.TrafficStats answers this
 * machine's total received and sent bytes, summed over the interfaces in /proc/net/dev. On loopback
 * each byte counts both as received and as sent. Registered in robolectric.properties.
 */
@Implements(TrafficStats.class)
public class ShadowTrafficStats {

    @Implementation
    protected static long getTotalRxBytes() {
        return total(0);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return total(8);
    }

    /** The sum of one byte column (0: received, 8: sent) over every interface. */
    private static long total(int column) {
        long sum = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                String[] device = line.split(":", 2);
                if (device.length == 2) {
                    sum += Long.parseLong(device[1].trim().split("\\s+")[column]);
                }
            }
        } catch (IOException e) {
            return TrafficStats.UNSUPPORTED;
        }
        return sum;
    }
}
