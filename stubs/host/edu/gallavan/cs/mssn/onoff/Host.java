package edu.gallavan.cs.mssn.onoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone's side of the host, run inside Robolectric: it starts the server stand-ins,
 * binds services as Android would, answers the permission dialog as a person would and runs the main
 * looper. The app's own classes do the rest.
 */
public final class Host {
    static final File DIR = new File(System.getProperty("user.dir"), "target/host");

    private Host() {
    }

    /** Starts stubs/control_server.py once per JVM and points the JVM's HTTP proxy at it. */
    public static synchronized File startControlServer() throws IOException {
        if (System.getProperty("onoff.control.port") == null) {
            File log = new File(DIR, "control_server.log");
            DIR.mkdirs();
            Process server = new ProcessBuilder("python3", "stubs/control_server.py", "--dir", DIR.getPath())
                    .redirectError(log).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            if (line == null || !line.startsWith("port ")) {
                throw new IOException("control server did not start; see " + log);
            }
            System.setProperty("onoff.control.port", line.substring(5));
            keepServer(server);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("onoff.control.port"));
        return DIR;
    }

    /** Starts this machine's iperf3 server on loopback on each of the code's UDP ports once per JVM,
     *  named so that pkill iperf3 and killall iperf3 spare it; each logs to iperf_server_<port>.log. */
    public static synchronized void startIperfServers() throws IOException {
        if (System.getProperty("onoff.iperf") == null) {
            File server = new File(DIR, "udpsrv");
            DIR.mkdirs();
            Files.deleteIfExists(server.toPath());
            Files.createSymbolicLink(server.toPath(), new File("/usr/bin/iperf3").toPath());
            for (String port : new String[] {"6066", "6067"}) {
                keepServer(new ProcessBuilder(server.getPath(), "-s", "-B", "127.0.0.1", "-p", port, "--forceflush")
                        .redirectErrorStream(true).redirectOutput(new File(DIR, "iperf_server_" + port + ".log")).start());
            }
            System.setProperty("onoff.iperf", "started");
        }
    }

    /** Servers live until the JVM exits; everything else the JVM started ends then too. */
    private static void keepServer(Process server) {
        String servers = System.getProperty("onoff.servers");
        if (servers == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly)));
        }
        System.setProperty("onoff.servers", (servers == null ? "" : servers) + " " + server.pid() + " ");
    }

    /** What the app runs through su now: the JVM's child processes that are not servers. */
    public static Stream<ProcessHandle> appProcesses() {
        String servers = System.getProperty("onoff.servers", "");
        return ProcessHandle.current().children().filter(p -> !servers.contains(" " + p.pid() + " "));
    }

    /** Ends what the app started through su (ping, tcpdump, iperf3 clients), leaving the servers:
     *  terminated first, so that tcpdump closes its capture, then killed if still running. */
    public static void stopAppProcesses() {
        List<ProcessHandle> app = appProcesses()
                .flatMap(p -> Stream.concat(p.descendants(), Stream.of(p)))
                .collect(Collectors.toList());
        app.forEach(ProcessHandle::destroy);
        app.forEach(p -> p.onExit().completeOnTimeout(p, 2, TimeUnit.SECONDS).join());
        app.forEach(ProcessHandle::destroyForcibly);
    }

    /** Binds LocationService as Android would: created, and its binder handed to the connection. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** Installs the other apps that the phone has and the code opens: the speed test and the NSG app. */
    public static void installApps() {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        for (String app : new String[] {"com.samknows.fcc", "com.qtrun.QuickTest"}) {
            ComponentName main = new ComponentName(app, app + ".MainActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(manager).addActivityIfNotPresent(main);
            shadowOf(manager).addIntentFilterForActivity(main, filter);
        }
    }

    /** Creates MainActivity, with the phone's apps installed, and answers its permission dialog with Allow or Deny. */
    public static MainActivity launch(boolean allow) {
        installApps();
        bindServices();
        return answerPermissions(Robolectric.buildActivity(MainActivity.class).setup().get(), allow);
    }

    /** Answers the activity's last permission dialog as a person tapping Allow or Deny would. */
    public static MainActivity answerPermissions(MainActivity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return activity;
    }

    /** Runs the main looper in step with real time until done holds or millis pass; returns done. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    public static String screen(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textviewMain)).getText().toString();
    }

    public static String taskLog(MainActivity activity) {
        return read(activity.fileTaskLog);
    }

    /** The file's text, or "" while it does not exist yet. */
    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
