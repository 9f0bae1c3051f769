/*
 * Covers how the app starts and falls back. Boot starts the log service, and LauncherStub starts
 * it too and then finishes. LMUHandler starts the stored launcher in a new task and finishes. The
 * resolver returns the app's own menu when no launcher is chosen or the chosen one is not
 * installed. Trigger indexes map to names and values in the log.
 */
package com.dorsatec.iexpectation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorsatec.iexpectation.launcher.LMUHandler;
import com.dorsatec.iexpectation.logcatservice.LogcatService;
import com.dorsatec.iexpectation.main.MainActivity;

import host.Device;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LauncherStub, LMUHandler and the rules of BaseClass the launcher jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * Short form of the app's own MainActivity, which the resolver returns when no usable launcher
     * is found.
     */
    private static final String OWN_MENU = "com.dorsatec.iexpectation/.main.MainActivity";

    /**
     * Written before boot so the value is read at startup.
     */
    private static void store(String key, String value) {
        Device.app().getSharedPreferences(Device.app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
            .edit().putString(key, value).commit();
    }

    @Test
    public void appStartAndLauncherStubStartTheLogMonitor() {
        Device.boot();
        // The service start can be posted rather than immediate, so the loop pumps up to 50 rounds
        // before asserting.
        for (int n = 0; n < 50 && !Device.serviceLog.contains(LogcatService.class.getName()); n++) Device.pump();
        assertTrue(Device.serviceLog.contains(LogcatService.class.getName()));

        Activity stub = Robolectric.buildActivity(LauncherStub.class).setup().get();
        // The stub's start request shows up in the application shadow's queue of started services.
        Intent start = shadowOf(Device.app()).getNextStartedService();
        assertEquals(LogcatService.class.getName(), start.getComponent().getClassName());
        assertTrue(stub.isFinishing());
    }

    @Test
    public void homeHandlerOpensTheChosenLauncherAndFinishes() {
        // Stored in the full flattened form; the assertion below compares the short form.
        store("LM_CHOSEN_LAUNCHER", Device.TV_HOME.flattenToString());
        Device.boot();
        Activity handler = Robolectric.buildActivity(LMUHandler.class).setup().get();
        assertEquals(Arrays.asList(Device.TV_HOME.flattenToShortString()), Device.startedActivities());
        // The launcher is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((Device.lastStarted.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(handler.isFinishing());
    }

    @Test
    public void launcherNotChosenOrGoneIsOwnMenu() {
        Device.boot();
        BaseClass.LauncherResolver resolver = BaseClass.LauncherResolver.getInstance();
        assertEquals(OWN_MENU, resolver.resolveLauncher().getComponentName().flattenToShortString());
        // Points the preferences singleton at a component that is not installed.
        BaseClass.LauncherPrefs.getInstance().launcher = new ComponentName("com.example.gone", "com.example.gone.Home");
        assertEquals(OWN_MENU, resolver.resolveLauncher().getComponentName().flattenToShortString());
        assertEquals("Launcher Manager", BaseClass.LauncherController.getInstance().getLabel());
        // With no usable launcher, launchIntent(null) starts the own menu.
        BaseClass.LauncherController.getInstance().launchIntent(null);
        assertEquals(Arrays.asList(OWN_MENU), Device.startedActivities());
    }

    @Test
    public void triggerIndexNamesTheLogLine() {
        assertEquals("Home Key", BaseClass.LauncherPrefs.getTriggerName(0));
        assertEquals("Home Activity", BaseClass.LauncherPrefs.getTriggerName(1));
        // Stores index 1; getInstance then reloads the static trigger fields from the preferences.
        Device.app().getSharedPreferences(Device.app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
            .edit().putInt("LM_TRIGGER_METHOD", 1).commit();
        BaseClass.LauncherPrefs.getInstance();
        assertEquals("Home Activity", BaseClass.LauncherPrefs.triggerMethod);
        // Index 1 maps to the value "ActivityManager".
        assertEquals("ActivityManager", BaseClass.LauncherPrefs.triggerValue[0]);
    }
}
