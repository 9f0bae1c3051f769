/*
 * Opens the More settings screen from the main menu and drives each of its sub-screens with the
 * remote. Each test checks both the rendered screen text and what was written to system settings,
 * secure settings or the default shared preferences. The screens covered are keyboard,
 * screensaver, language, OS updates and PIN lock. The update test also waits on a background ADB
 * shell session and matches the commands it sent. Helpers read the preferences, open a fresh More
 * settings screen per test, and fill the PIN dialog field by field.
 */
package com.dorsatec.iexpectation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.utils.BaseClass;

import host.Adbd;
import host.Device;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The More settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    /**
     * Resolver of the application context, used to read back the settings the screens write.
     */
    private final ContentResolver cr = Device.app().getContentResolver();

    /**
     * The same default preferences file the PIN and language choices are stored in.
     */
    private static SharedPreferences prefs() {
        return Device.app().getSharedPreferences(Device.app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Boots, opens the focused main menu and presses the More settings row, so every test starts
     * from a new activity on that screen.
     */
    private static MainActivity more() {
        MainActivity a = Remote.start();
        Remote.press(a, Remote.text(R.string.action_more_settings_text));
        return a;
    }

    /**
     * The failure message carries the whole rendered screen, so a missing row can be seen in the
     * report.
     */
    private static void assertShows(MainActivity a, String text) {
        String screen = Device.screen(a);
        assertTrue(screen, screen.contains(text));
    }

    @Test
    public void moreSettingsRowsShowTheCurrentStates() {
        MainActivity a = more();
        // No language was chosen, so the row shows the JVM default locale's display name.
        assertShows(a, "Active Language : " + Locale.getDefault().getDisplayName() + "\n");
        assertShows(a, "Keyboard\n  Active Keyboard : Fire TV Keyboard\n");
        assertShows(a, "Screensaver\n  Screensaver and sleep settings\n");
        assertShows(a, "OS Updates\n  Status: Unblocked\n");
        assertShows(a, "PIN Lock\n");
        assertShows(a, "ADB Commands\n");
    }

    @Test
    public void keyboardChoiceBecomesTheDefaultInputMethod() {
        MainActivity a = more();
        Remote.press(a, "Keyboard");
        Remote.press(a, "Remote Keys");
        // Secure settings hold the short flattened form, here "com.example.keys/.RemoteKeys".
        assertEquals(new ComponentName("com.example.keys", "com.example.keys.RemoteKeys").flattenToShortString(),
            Settings.Secure.getString(cr, "default_input_method"));
        // Back returns to More settings, whose keyboard row then names the chosen keyboard.
        Device.key(a, KeyEvent.KEYCODE_BACK);
        assertShows(a, "Active Keyboard : Remote Keys\n");
    }

    /** Edits a timeout row: the remote opens its field, the text replaces the minutes, center stores it. */
    private static void editTimeout(MainActivity a, String row, String minutes) {
        // press clicks the row, which leaves the edit field focused, so field() returns it.
        Remote.press(a, row);
        Remote.field(a).setText(minutes);
        Device.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void screensaverToggleTimeoutsAndDreamChoice() {
        MainActivity a = more();
        // The first press opens the Screensaver screen; the second hits its toggle row of the same
        // title, which stores "0" and shows Off.
        Remote.press(a, "Screensaver");
        Remote.press(a, "Screensaver");
        assertEquals("0", Settings.Secure.getString(cr, "screensaver_enabled"));
        assertShows(a, "Status : Off\n");
        editTimeout(a, Remote.text(R.string.desc_daydream_timeout), "7");
        // Minutes are stored as milliseconds: 7 × 60000 = 420000.
        assertEquals("420000", Settings.System.getString(cr, "screen_off_timeout"));
        assertShows(a, "Start Screensaver After (minutes)\n> 7\n");
        // After an empty entry for one row and a blank one for the other, the stored values become
        // 300000 ms (5 minutes) and 1800000 ms (30 minutes).
        editTimeout(a, Remote.text(R.string.desc_daydream_timeout), "");
        editTimeout(a, Remote.text(R.string.desc_sleep_timeout), " ");
        assertEquals("300000", Settings.System.getString(cr, "screen_off_timeout"));
        assertEquals("1800000", Settings.Secure.getString(cr, "sleep_timeout"));

        Remote.press(a, Remote.text(R.string.desc_active_service));
        // Picking a dream stores its component and sets screensaver_enabled back to "1", undoing
        // the toggle above.
        Remote.press(a, "Photo Screensaver");
        assertEquals(Device.DREAM, Settings.Secure.getString(cr, "screensaver_components"));
        assertEquals("1", Settings.Secure.getString(cr, "screensaver_enabled"));
    }

    @Test
    public void languageChoiceIsStoredAndHandedToRetainer() {
        MainActivity a = more();
        Remote.press(a, "System Language");
        Remote.press(a, "Set locale on Boot");
        assertTrue(prefs().getBoolean("LM_SET_LOCALE_ON_BOOT", false));
        assertShows(a, "Apply on Boot : On\n");
        // Empties the record of started activities so the count below sees only the language
        // change.
        Device.startedActivities();
        // "by" has no ISO3 code: the row does nothing.
        Locale by = new Locale("by", "BY");
        // Rows are titled with each locale's name in its own language.
        Remote.press(a, by.getDisplayName(by));
        assertNull(prefs().getString("language", null));
        assertFalse(a.isFinishing());
        // German is stored as the tag "de-DE", the activity finishes, and exactly one start of
        // Retainer carries the Locale as the "locale" extra.
        Remote.press(a, Locale.GERMANY.getDisplayName(Locale.GERMANY));
        assertEquals("de-DE", prefs().getString("language", null));
        assertTrue(a.isFinishing());
        assertEquals(1, Device.startedActivities().size());
        Intent retainer = Device.lastStarted.get(0);
        assertEquals(MainActivity.Retainer.class.getName(), retainer.getComponent().getClassName());
        assertEquals(Locale.GERMANY, retainer.getSerializableExtra("locale"));

        // Running Retainer with the captured intent shows that it finishes at once and starts
        // MainActivity again.
        MainActivity.Retainer r = Robolectric.buildActivity(MainActivity.Retainer.class, retainer).setup().get();
        assertTrue(r.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateStatusIsBlockedOnlyWhenAllThreeOtaPackagesAreDisabled() throws Exception {
        // Boots first, so the three packages exist to be disabled; the menu is then started with
        // startMain rather than Remote.start, which would boot again.
        Device.boot();
        PackageManager pm = Device.app().getPackageManager();
        for (String ota : new String[] {"com.amazon.tv.forcedotaupdater.v2", "com.amazon.device.software.ota",
                "com.amazon.device.software.ota.override"}) {
            PackageInfo pi = pm.getPackageInfo(ota, 0);
            // Each of the three packages is marked disabled and reinstalled into the shadow
            // package manager; the status reads Blocked only when all three are.
            pi.applicationInfo.enabled = false;
            shadowOf(pm).installPackage(pi);
        }
        MainActivity a = Remote.focus(Device.startMain());
        Remote.press(a, Remote.text(R.string.action_more_settings_text));
        assertShows(a, "OS Updates\n  Status: Blocked\n");
        Remote.press(a, "OS Updates");
        assertShows(a, "OS Updates\n  Status: Blocked\n");
        // Clears the recorded adbd input so the wait below matches only this session's commands.
        Adbd.input.clear();
        Remote.press(a, Remote.text(R.string.enable_system_update_text));
        // The command runs in an ADB shell on its own thread; until pumps the main looper until
        // adbd has received the controller's enableOtaCommand followed by "exit".
        Remote.until(() -> Adbd.input.contains(BaseClass.LauncherController.getInstance().enableOtaCommand + "\nexit\n"));
        // Waits for the shell service to stop and the session threads to end, so nothing carries
        // over into another test.
        Remote.awaitShellStop();
    }

    /** Fills the PIN dialog's fields (null leaves one alone) and presses its button. */
    private static void pins(MainActivity a, String current, String pin, String verify, String button) {
        Dialog d = Device.dialog();
        // Only non-null arguments are written, so a retry can change one field and keep what the
        // others still hold.
        if (current != null) ((TextView) d.findViewById(R.id.PinViewPrompt)).setText(current);
        if (pin != null) ((TextView) d.findViewById(R.id.PinViewPrompt_new)).setText(pin);
        if (verify != null) ((TextView) d.findViewById(R.id.PinViewPrompt_verify)).setText(verify);
        Remote.click(a, button);
    }

    @Test
    public void pinIsEnabledChangedAndRemovedOnlyWithMatchingEntries() {
        MainActivity a = more();
        Remote.press(a, "PIN Lock");
        Remote.press(a, Remote.text(R.string.str_enable_pin_lock));
        // As on the gate, back deletes a digit: "12" becomes "1" in the new-PIN field.
        Remote.type(a, "12");
        Device.key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("1", ((TextView) Device.dialog().findViewById(R.id.PinViewPrompt_new)).getText().toString());
        // The verify entry does not match, so nothing is stored and the dialog stays open for the
        // next call.
        pins(a, null, "1234", "1243", "Save");
        assertEquals(Remote.text(R.string.str_pin_no_match), Remote.toast());
        assertNull(prefs().getString("LM_VIEW_PIN", null));
        // The new-PIN field still holds 1234 from the failed try; a matching verify saves it and
        // closes the dialog.
        pins(a, null, null, "1234", "Save");
        assertEquals(Remote.text(R.string.str_pin_set), Remote.toast());
        assertEquals("1234", prefs().getString("LM_VIEW_PIN", null));
        assertNull(Device.dialog());

        Remote.press(a, Remote.text(R.string.str_change_pin));
        assertFalse(shadowOf(Device.dialog()).isCancelable());
        // The current PIN is wrong, so the stored "1234" is kept.
        pins(a, "0000", "5555", "5555", "Save");
        assertEquals(Remote.text(R.string.str_incorrect_pin), Remote.toast());
        assertEquals("1234", prefs().getString("LM_VIEW_PIN", null));
        // Only the current PIN is corrected; new and verify still hold 5555 from the rejected try,
        // so the change goes through.
        pins(a, "1234", null, null, "Save");
        assertEquals(Remote.text(R.string.str_pin_changed), Remote.toast());
        assertEquals("5555", prefs().getString("LM_VIEW_PIN", null));

        Remote.press(a, Remote.text(R.string.str_remove_pin_lock));
        // A wrong PIN on removal leaves the dialog open.
        pins(a, "1111", null, null, "Remove");
        assertTrue(Device.dialog() != null);
        pins(a, "5555", null, null, "Remove");
        assertEquals(Remote.text(R.string.str_pin_removed), Remote.toast());
        assertNull(prefs().getString("LM_VIEW_PIN", null));
        // With no PIN stored, the row offers to enable the lock again.
        assertShows(a, Remote.text(R.string.str_enable_pin_lock));
    }
}
