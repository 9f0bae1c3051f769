/*
 * Robolectric tests of the launcher menus in MainActivity and of the boot broadcasts. Each test
 * commits settings to the default shared preferences, boots the device helper and opens the main
 * menu. It then presses entries by their text and compares the Device.screen output. The tests
 * also read back the stored preferences, the enabled state of the handler component, and the
 * activities started at boot.
 */
package com.dorsatec.iexpectation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.dorsatec.iexpectation.launcher.LMUHandler;
import com.dorsatec.iexpectation.utils.BaseClass;

import host.Device;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher screens and the boot broadcast, with what they store. */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {
    private static final String TV_HOME = Device.TV_HOME.flattenToString();

    /**
     * The default preferences file, the package name plus _preferences, is opened on each call so
     * that every read sees the latest commit.
     */
    private static SharedPreferences prefs() {
        return Device.app().getSharedPreferences(Device.app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Boots with these settings stored and opens the main menu. */
    private static MainActivity start(SharedPreferences.Editor stored) {
        // commit is synchronous, so the settings are stored before boot and the menu read them.
        stored.commit();
        Device.boot();
        return Device.startMain();
    }

    private static void assertShows(MainActivity a, String text) {
        String screen = Device.screen(a);
        assertTrue(screen, screen.contains(text));
    }

    @Test
    public void launcherGroupShowsTheCurrentLauncherAndItsChoices() {
        MainActivity a = start(prefs().edit().putString("LM_CHOSEN_LAUNCHER", TV_HOME).putBoolean("LM_LOGCAT_HOME_HOOK", true));
        // The menu opens on the launcher group, with the chosen launcher's label shown under
        // Current Launcher.
        assertTrue(Device.screen(a).startsWith("  Current Launcher\n  TV Home\n  Launcher Options\n> Launcher Options\n"));
        Remote.press(a, "Launcher Options");
        assertShows(a, "Enable Custom Launcher\n");
        assertShows(a, "Disable Custom Launcher\n");
        assertShows(a, "Home Button Hook\n  Status : Enabled\n");
        assertShows(a, "  Custom Launcher\n  TV Home\n");
    }

    @Test
    public void homeButtonHookChoicesAreStoredAndShownAgain() {
        MainActivity a = start(prefs().edit());
        Remote.press(a, "Launcher Options");
        Remote.press(a, "Home Button Hook");
        assertShows(a, "Shortcut Button 1 (Top Right)\n  State : Disabled\n");
        assertShows(a, "Selected Trigger : Home Key\n");
        Remote.press(a, "Home Button Hook");
        assertShows(a, "Handler Status : Active\n");
        // Each press both stores a choice and updates the screen: the shortcut hook is turned on,
        // the trigger is set to Home Activity, and Player goes into slot 3.
        Remote.press(a, "Shortcut Button Hook");
        Remote.press(a, "Trigger Key");
        Remote.press(a, "Home Activity");
        Remote.press(a, "Shortcut Button 3 (Bottom Left)");
        Remote.press(a, "Player");
        assertShows(a, "Shortcut Button 3 (Bottom Left)\n> Selected App: Player\n");

        // The Home Activity trigger is expected to be stored as 1, and to set triggerValue to the
        // activity-manager tag and the HOME category text.
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("LM_LOGCAT_HOME_HOOK", false));
        assertTrue(p.getBoolean("LM_USE_LOGCAT_SHORTCUT_HOOK", false));
        assertEquals(1, p.getInt("LM_TRIGGER_METHOD", 0));
        assertEquals(Device.PLAYER.flattenToString(), p.getString("LM_LOGCAT_SHORTCUT3_APP", null));
        assertEquals(Arrays.asList("ActivityManager", "cat=[android.intent.category.HOME]"),
            Arrays.asList(BaseClass.LauncherPrefs.triggerValue));

        // Backing out and reopening the screen shows that the values are read back from storage.
        // Slot 4 was never set, so it stays Disabled.
        Device.key(a, KeyEvent.KEYCODE_BACK);
        Remote.press(a, "Launcher Options");
        Remote.press(a, "Home Button Hook");
        assertShows(a, "Home Button Hook : On\n");
        assertShows(a, "Shortcut Button Hook\n  Hook State : On\n");
        assertShows(a, "Selected Trigger : Home Activity\n");
        assertShows(a, "Shortcut Button 3 (Bottom Left)\n  Selected App: Player\n");
        assertShows(a, "Shortcut Button 4 (Bottom Right)\n  State : Disabled\n");
    }

    @Test
    public void customLauncherHandlerToggleAndChoice() {
        MainActivity a = start(prefs().edit());
        PackageManager pm = a.getPackageManager();
        ComponentName handler = new ComponentName(a, LMUHandler.class);
        Remote.press(a, "Launcher Options");
        Remote.press(a, "Custom Launcher");
        // The handler starts disabled, so its entry reads Inactive; one press enables LMUHandler
        // through the package manager.
        assertShows(a, "Active Launcher : \n  Launcher Manager\n");
        Remote.press(a, "Handler Status : Inactive");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(handler));
        assertShows(a, "> Handler Status : Active\n");

        // Choosing TV Home stores its full component name and shows a toast naming it.
        Remote.press(a, "Active Launcher : ");
        Remote.press(a, "TV Home");
        assertEquals(TV_HOME, prefs().getString("LM_CHOSEN_LAUNCHER", null));
        assertTrue(ShadowToast.showedToast("TV Home is now the Custom launcher"));
        assertShows(a, "Active Launcher : \n> TV Home\n");

        // Pressing the status entry again disables the component, so the entry toggles the handler
        // both ways.
        Remote.press(a, "Handler Status : Active");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(handler));
    }

    @Test
    public void bootAppliesSettingsOnceAndOpensTheCustomLauncher() {
        // With a custom launcher, the home hook and locale-on-boot de-DE stored,
        // LOCKED_BOOT_COMPLETED must start exactly two activities: TV Home, and Retainer carrying
        // Locale.GERMANY.
        prefs().edit().putString("LM_CHOSEN_LAUNCHER", TV_HOME).putBoolean("LM_LOGCAT_HOME_HOOK", true)
            .putBoolean("LM_SET_LOCALE_ON_BOOT", true).putString("language", "de-DE").commit();
        Device.boot();
        Device.startedActivities();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        Device.pump();
        List<String> started = Device.startedActivities();
        assertEquals(2, started.size());
        assertTrue(started.contains(Device.TV_HOME.flattenToShortString()));
        Intent retainer = Device.lastStarted.get(started.indexOf("com.dorsatec.iexpectation/.main.MainActivity$Retainer"));
        assertEquals(Locale.GERMANY, retainer.getSerializableExtra("locale"));
        assertTrue(BaseClass.LauncherController.getInstance().settingsApplied);

        // The later BOOT_COMPLETED starts only TV Home. Retainer is not started again because
        // settingsApplied is already true, so settings are applied once per boot.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.pump();
        assertEquals(Arrays.asList(Device.TV_HOME.flattenToShortString()), Device.startedActivities());
    }
}
