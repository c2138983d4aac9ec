package edu.gallavan.cs.mssn.onoff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine, where Robolectric is its host (see README): it starts the server
 * stand-ins, writes device_id.txt and the schedule, applies the settings, launches MainActivity with
 * its permissions allowed and prints the screen, the task log and each app that it opens as they grow,
 * until the schedule is done or onoff.seconds pass, then ends the app's processes and lists the files
 * in the app's folder on external storage. Input: -Donoff.device=ID -Donoff.schedule=FILE
 * -Donoff.settings=key=value,... (a set's values joined by |) -Donoff.seconds=N.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int shownScreen;
    private int shownLog;

    @Test
    public void run() throws IOException {
        File server = Host.startControlServer();
        Host.startIperfServers();
        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String setting : System.getProperty("onoff.settings", "").split(",")) {
            String[] pair = setting.split("=", 2);
            if (pair.length == 2 && pair[0].equals("option_customize_preference")) {
                settings.putStringSet(pair[0], new HashSet<>(Arrays.asList(pair[1].split("\\|"))));
            } else if (pair.length == 2) {
                settings.putString(pair[0].trim(), pair[1]);
            }
        }
        settings.commit();

        String device = System.getProperty("onoff.device");
        String schedule = System.getProperty("onoff.schedule");
        if (device != null) {
            Files.write(new File(Environment.getExternalStorageDirectory(), "device_id.txt").toPath(),
                    (device + "\n").getBytes());
            if (schedule != null) {
                Files.copy(Paths.get(schedule), new File(server, "schedules/" + device + ".json").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }

        MainActivity activity = Host.launch(true);
        Host.runUntil(Long.getLong("onoff.seconds", 120) * 1000, () -> {
            print(activity);
            return Host.screen(activity).contains("All scheduled traffic is generated.");
        });
        print(activity);
        Host.stopAppProcesses();
        for (File file : activity.fileTaskLog.getParentFile().listFiles()) {
            System.out.println("file   | " + file.getName() + " " + file.length() + " bytes");
        }
    }

    private void print(MainActivity activity) {
        String screen = Host.screen(activity);
        String log = Host.taskLog(activity);
        for (String line : screen.substring(shownScreen).split("\n", -1)) {
            if (!line.isEmpty()) {
                System.out.println("screen | " + line);
            }
        }
        for (String line : log.substring(shownLog).split("\n", -1)) {
            if (!line.isEmpty()) {
                System.out.println("log    | " + line);
            }
        }
        LinkedList<String> opened = new LinkedList<>(); // Robolectric hands the latest first
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            opened.addFirst(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getPackageName());
        }
        opened.forEach(app -> System.out.println("opened | " + app));
        shownScreen = screen.lastIndexOf('\n') + 1;
        shownLog = log.lastIndexOf('\n') + 1;
    }
}
