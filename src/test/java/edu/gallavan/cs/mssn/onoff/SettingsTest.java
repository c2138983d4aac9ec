/*
 * Checks under Robolectric that the settings menu starts SettingsActivity, that every listed
 * preference key exists, and that edits made there reach the next task. MainActivity is launched
 * through Host with its permission dialog answered Deny. Three preferences are then changed and
 * the main button is clicked. The main looper runs until the task log shows waitTime:, and the log
 * is read for the edited values.
 */
package edu.gallavan.cs.mssn.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // Ends the processes the clicked task started through su, so none keep running into the
        // next test; the server processes are left alone.
        Host.stopAppProcesses();
    }

    @Test
    public void settingsMenuOpensEveryOptionAndTheNextTaskUsesIt() {
        MainActivity main = Host.launch(false);
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.settings)));
        // The shadow records the started intent instead of opening it, so the test picks it up
        // here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Reusing the menu's intent starts SettingsActivity the same way the menu would.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (String key : Arrays.asList("option_location_min_interval", "option_isfetchjson", "option_wifi",
                "option_customize_preference", "option_application", "option_ping_target", "option_ping_interval",
                "option_throughput_interval", "option_download_file_url", "option_file_upload_size", "option_nsg",
                "option_pcap", "option_udp_server", "option_udp_uplink_port", "option_udp_uplink_bandwidth",
                "option_udp_downlink_port", "option_udp_bandwidth")) {
            assertNotNull(key, settings.findPreference(key));
        }
        ListPreference application = (ListPreference) settings.findPreference("option_application");
        // No edit has been made yet, so this is the default value.
        assertEquals("Ping", application.getValue());
        assertEquals(7, application.getEntryValues().length);
        ((ListPreference) settings.findPreference("option_isfetchjson")).setValue("No");
        ((EditTextPreference) settings.findPreference("option_ping_target")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("option_file_upload_size")).setText("7");

        main.findViewById(R.id.button).performClick();
        // runUntil returns false after 10000 ms, so the test fails instead of hanging if waitTime:
        // never appears.
        assertTrue(Host.runUntil(10000, () -> Host.taskLog(main).contains("waitTime:")));
        String log = Host.taskLog(main);
        assertTrue(log.contains("PingTarget:[127.0.0.1]"));
        assertTrue(log.contains("file_upload_size:7"));
    }
}
