/*
 * Robolectric tests of the Display & Sounds menu and of OverscanActivity. Choices are made by
 * pressing menu entries through the remote helpers, and each check reads the setting written, the
 * toast and the screen text. Overscan is written through the overscan_values global setting and
 * read back in whole units with LauncherController.getOverscan.
 */
package com.dorsatec.iexpectation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.utils.BaseClass;

import host.Adbd;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/** Display & Sounds and the overscan calibration. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private final ContentResolver cr = Device.app().getContentResolver();

    @Test
    public void displayChoicesWriteTheirSettings() throws Exception {
        MainActivity a = Remote.start();
        Remote.press(a, Remote.text(R.string.action_display_and_sounds));
        Remote.press(a, Remote.text(R.string.opt_display_option_text));
        Remote.press(a, "1080p 60Hz");
        assertEquals(16, Settings.Secure.getInt(cr, "amazon_settings_hdmi_resid"));
        assertEquals(Remote.text(R.string.display_res_change_toast), Remote.toast());
        assertTrue(Device.screen(a).contains("Current Resolution : 1080p 60Hz\n"));
        Remote.press(a, Remote.text(R.string.opt_surround_sound_text));
        Remote.press(a, Remote.text(R.string.str_pcm));
        assertEquals(0, Settings.Secure.getInt(cr, "amazon_settings_audio_format_compressed_pref"));
        assertEquals(Remote.text(R.string.changes_applied_successfully), Remote.toast());
        // The CEC and navigation sound entries are each pressed once and must then read 1, so a
        // single press leaves each of them on.
        Remote.press(a, Remote.text(R.string.action_hdmi_cec_device_control));
        Remote.press(a, Remote.text(R.string.action_navigation_sounds));
        assertEquals(1, Settings.Global.getInt(cr, "hdmi_control_enabled"));
        assertEquals(1, Settings.System.getInt(cr, "sound_effects_enabled"));
        assertTrue(Device.screen(a).contains("HDMI CEC : On\n"));

        Device.startedActivities();
        // The calibration entry must start OverscanActivity. The menu is paused before calibrating
        // and resumed after Accept, and it then shows 2% after two down presses, so the menu picks
        // up the new value on resume.
        Remote.press(a, Remote.text(R.string.action_calibrate_display));
        Device.startedActivities();
        assertEquals(OverscanActivity.class.getName(), Device.lastStarted.get(0).getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
        OverscanActivity o = Remote.focus(Robolectric.buildActivity(OverscanActivity.class, Device.lastStarted.get(0)).setup().get());
        Device.key(o, KeyEvent.KEYCODE_DPAD_DOWN);
        Device.key(o, KeyEvent.KEYCODE_DPAD_DOWN);
        Remote.click(o, "Accept");
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
        assertTrue(Device.screen(a).contains("Overscan: 2%\n"));
    }

    @Test
    public void withoutSecureSettingsThePermissionActionRuns() throws Exception {
        // As the test name states, boot(false) leaves the app without secure settings. Opening
        // Display & Sounds then sends the permission command to the ADB shell instead of showing
        // the display options.
        Device.boot(false);
        MainActivity a = Remote.focus(Device.startMain());
        Adbd.input.clear();
        Remote.press(a, Remote.text(R.string.action_display_and_sounds));
        Remote.until(() -> Adbd.input.contains(BaseClass.LauncherController.getInstance().secureSettingsPermission + "\n"));
        assertFalse(Device.screen(a).contains(Remote.text(R.string.opt_display_option_text)));
        // Stopping the host shell ends the session, and the test waits for that so no session
        // outlives it.
        Adbd.stop();
        Remote.awaitShellStop();
    }

    /** Overscan in units of 0.00125 of an edge, as OverscanActivity writes it. */
    private void setOverscan(int units) {
        // Each unit is 0.00125, written with six decimals: 1 gives 0.001250 and 100 gives
        // 0.125000. The same value goes on all four edges.
        String x = String.format(java.util.Locale.US, "0.%06d", units * 1250);
        Settings.Global.putString(cr, "overscan_values", x + " " + x + " " + x + " " + x);
    }

    private static int overscan() {
        return BaseClass.LauncherController.getOverscan();
    }

    @Test
    public void overscanStepsWithinBoundsAndRestoresUnlessAccepted() throws Exception {
        Device.boot();
        setOverscan(1);
        ActivityController<OverscanActivity> c = Robolectric.buildActivity(OverscanActivity.class).setup();
        OverscanActivity o = Remote.focus(c.get());
        // Starting from 1, two up presses stop at 0, the lower bound, with overscan_enabled at 0.
        // Two down presses then give 2, with overscan_enabled at 1.
        Device.key(o, KeyEvent.KEYCODE_DPAD_UP);
        Device.key(o, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, overscan());
        assertEquals(0, Settings.Global.getInt(cr, "overscan_enabled"));
        Device.key(o, KeyEvent.KEYCODE_DPAD_DOWN);
        Device.key(o, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, overscan());
        assertEquals(1, Settings.Global.getInt(cr, "overscan_enabled"));
        // Cancel restores the value the activity started with, 1, not the last step.
        Remote.click(o, "Cancel");
        assertEquals(1, overscan());

        setOverscan(100);
        c = Robolectric.buildActivity(OverscanActivity.class).setup();
        // At 100, a down press changes nothing, so 100 is the upper bound. An up press followed by
        // a pause without Accept also restores 100.
        Device.key(Remote.focus(c.get()), KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(100, overscan());
        Device.key(c.get(), KeyEvent.KEYCODE_DPAD_UP);
        c.pause();
        assertEquals(100, overscan());

        c = Robolectric.buildActivity(OverscanActivity.class).setup();
        // Reset followed by a pause leaves 0 with overscan disabled, so Reset's value survives the
        // pause, unlike an unaccepted step.
        Remote.click(c.get(), "Reset");
        c.pause();
        assertEquals(0, overscan());
        assertEquals(0, Settings.Global.getInt(cr, "overscan_enabled"));
    }
}
