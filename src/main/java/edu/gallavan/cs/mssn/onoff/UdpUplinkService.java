package edu.gallavan.cs.mssn.onoff;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Foreground service that, when rooted, installs iperf3, records packets with tcpdump and sends
 * UDP uplink traffic until it receives the stop action.
 */
public class UdpUplinkService extends Service {

    public static final String ACTION_START_UDP_UPLINK_SERVICE = "edu.gallavan.cs.mssn.applicationonthego.action_start_udp_uplink_service";
    public static final String ACTION_STOP_UDP_UPLINK_SERVICE = "edu.gallavan.cs.mssn.applicationonthego.action_stop_udp_uplink_service";

    private Process processIperf3;
    private Process processTCPDUMP;

    private Context context;

    public UdpUplinkService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(getString(R.string.app_name), "UdpUplinkService onCreate().");
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(getString(R.string.app_name), "UdpUplinkService onDestroy().");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Intents with any other action are ignored, and so is a null intent.
            switch (action) {
                case  ACTION_START_UDP_UPLINK_SERVICE:
                    startForegroundService();
                    Toast.makeText(getApplicationContext(), "Foreground service is started.", Toast.LENGTH_LONG).show();
                    break;
                case ACTION_STOP_UDP_UPLINK_SERVICE:
                    stopForegroundService();
                    Toast.makeText(getApplicationContext(), "Foreground service is stopped.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void startForegroundService() {
        Log.i(getString(R.string.app_name), "Start udp uplink service.");

        Intent notificationIntent = new Intent();
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ApplicationOnTheGo");
        builder.setContentTitle("UdpUplinkService");
        builder.setContentText("Features: tcpdump, gps location, launch udp upload saturated traffic");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setPriority(Notification.PRIORITY_HIGH);
        Notification notification = builder.build();
        // copyIperfBinary must finish before startIperf3, which calls iperf3 by bare name from
        // /system/bin. The su commands run in order on a background thread, off the main thread.
        startForeground(15003, notification);

        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                copyIperfBinary();
                startTCPDUMP();
                startIperf3();
            }
        });
    }

    private void stopForegroundService() {
        Log.i(getString(R.string.app_name), "Stop udp uplink service.");
        // Both processes are still killed after stopSelf: the kills run on the same serial
        // executor as their start, so after it.
        stopForeground(true);
        stopSelf();

        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                killIperf3();
                killTCPDUMP();
            }
        });
    }

    public void startIperf3() {
        // Clearing old instances first keeps one sender running; the call blocks until killall
        // exits.
        String strCommand = "killall iperf3";
        executeCommandViaSu(strCommand);
        // UDP client on port 6066 at 10 Mbit/s for 3600 s, so one hour unless stopped. Its reports
        // go to /dev/null, since nothing reads them and a full pipe would block it.
        strCommand = "iperf3 -c uplink-server.example -p 6066 -u -b 10M -t 3600 > /dev/null";
        // The handle is kept so that killIperf3 can destroy it.
        processIperf3 = executeCommandViaSuAsyncProcess(strCommand);
    }

    private void startTCPDUMP() {
        // generate saveFile name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS");
        String currentDateandTime = sdf.format(new Date());
        File path = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        if (!path.exists()) {
            path.mkdirs();
            Log.i(getString(R.string.app_name), path.getAbsolutePath() + " is created");
        }
        File filePcap = new File(path, "tcpdump_" + currentDateandTime + ".pcap");

        String strCommand = "killall tcpdump";
        executeCommandViaSu(strCommand);
        // -s 96 keeps only the first 96 bytes of each packet; -C 15 starts a new numbered file
        // each time one reaches 15 million bytes.
        strCommand = "tcpdump -i any -s 96 -C 15 -w " + filePcap.getAbsolutePath();
        processTCPDUMP = executeCommandViaSuAsyncProcess(strCommand);
    }

    private void killIperf3() {
        if (processIperf3 != null) {
            processIperf3.destroy();
        }
        // killall still runs when the handle is null, e.g. in a recreated service instance.
        String strCommand = "killall iperf3";
        executeCommandViaSu(strCommand);
    }

    private void killTCPDUMP() {
        if (processTCPDUMP != null) {
            processTCPDUMP.destroy();
        }
        String strCommand = "killall tcpdump";
        executeCommandViaSu(strCommand);
    }

    /**
     * 1. copy iperf3 binary from res/raw to files directory.
     * 2. remount /system to read/write
     * 3. copy files/iperf3 to /system/bin/iperf3
     * 4. chmod a+x /system/bin/iperf3
     * 5. remount /system to read only
     * 6. mkdir -p /data/data/com.nextdoordeveloper.miperf.miperf/files
     * 7. touch /data/data/com.nextdoordeveloper.miperf.miperf/files/iperf3.XXXXXX
     *  */
    private void copyIperfBinary() {
        try {
            InputStream in = getResources().openRawResource(R.raw.iperf3);
            FileOutputStream out = openFileOutput("iperf3", Context.MODE_PRIVATE);

            byte[] buff = new byte[1024];
            int read = 0;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // /system is writable only for the cp and chmod, then goes back to read-only.
        String strCommand = "mount -o rw,remount /system";
        executeCommandViaSu(strCommand);
        strCommand = "cp " + new File(getFilesDir(), "iperf3").getAbsolutePath() + " /system/bin/iperf3";
        executeCommandViaSu(strCommand);
        strCommand = "chmod a+x /system/bin/iperf3";
        executeCommandViaSu(strCommand);
        strCommand = "mount -o ro,remount /system";
        executeCommandViaSu(strCommand);
        strCommand = "mkdir -p /data/data/com.nextdoordeveloper.miperf.miperf/files";
        executeCommandViaSu(strCommand);
        strCommand = "touch /data/data/com.nextdoordeveloper.miperf.miperf/files/iperf3.XXXXXX";
        executeCommandViaSu(strCommand);
    }

    private Process executeCommandViaSuAsyncProcess(String command) {
        Process localProcess = null;
        try {
            // This returns without waiting for the command; null means su could not be started,
            // and the kill methods allow for that.
            localProcess = Runtime.getRuntime().exec(new String[] {"su", "-c", command });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return localProcess;
    }

    private static String executeCommandViaSu(String command) {
        // Returns "" when the command fails or prints nothing.
        String out = "";
        try {
            //---execute the command via 'su'---
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command });
            // Blocks until the command exits, so calls run one at a time in order.
            process.waitFor();

            //---get the output from the command---
            InputStream stdout = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = stdout.read(buffer)) > 0) {
                out += new String(buffer, 0, read);
            }
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return out;
    }
}
