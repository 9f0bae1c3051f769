/*
 * Robolectric tests of LogcatService. Each test writes lines to the device log through
 * host.Device, then either waits for the activity the service starts in answer or checks its
 * foreground notification, alarms and logcat process. Settings are committed to the default shared
 * preferences before the service is created. Starts are read from the shadow application and
 * polled until the expected one appears or ten seconds pass, because the reader works on its own
 * thread.
 */
package com.dorsatec.iexpectation.logcatservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import host.Device;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The log monitor, fed through the logcat stand-in with lines the device writes. */
@RunWith(RobolectricTestRunner.class)
public class LogcatServiceTest {
    private static final String KEYS = "OZ-DCS:KeyPressReceiver";
    /**
     * awaitStarted records an intent without a component as "act:" plus its action, so the
     * settings screen is matched by this string.
     */
    private static final String SETTINGS = "act:" + Settings.ACTION_SETTINGS;

    private final Application app = Device.app();
    private ServiceController<LogcatService> controller;

    @Before
    public void emptyDeviceLog() throws Exception {
        // Monitors that earlier boots left running would answer these lines too.
        for (var it = Device.services.values().iterator(); it.hasNext(); ) {
            if (it.next().get() instanceof LogcatService old) {
                // Only the old reader is closed, and its entry is removed through the iterator so
                // the map can change during the loop.
                old.logcatReader.close();
                it.remove();
            }
        }
        File log = Device.logFile();
        log.getAbsoluteFile().getParentFile().mkdirs();
        // Opening a FileWriter without append truncates the log, so lines from an earlier test
        // cannot be read again.
        new FileWriter(log).close();
        Device.app(Device.TV_HOME.getPackageName(), "TV Home", Device.TV_HOME.getClassName(), Intent.CATEGORY_LEANBACK_LAUNCHER);
    }

    @After
    public void stop() {
        // controller is null when a test has already destroyed the service, as the last test does,
        // so the service is never destroyed twice.
        if (controller != null) controller.destroy();
    }

    /** Stores the settings, then starts the service as the system does. */
    private LogcatService start(String... prefs) {
        var edit = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
        // prefs comes in key/value pairs, and a null value stores true as a boolean, so a flag is
        // passed as its key followed by null. The array must have an even length because prefs[i +
        // 1] is read for each key.
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] == null) edit.putBoolean(prefs[i], true);
            else edit.putString(prefs[i], prefs[i + 1]);
        }
        // commit writes synchronously, so the values are in place before the service is created on
        // the next line.
        edit.commit();
        controller = Robolectric.buildService(LogcatService.class).create().startCommand(0, 1);
        // Idling the main looper runs the work queued during create and start before the test
        // looks at the service.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits for the app to start {@code expected}; returns, in order, everything it started so far. */
    private List<String> awaitStarted(String expected) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // Polls every 20 ms for up to ten seconds. On timeout, the error lists every start seen,
        // so a wrong target shows in the message.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int at = seen.size();
            // The shadow hands back the latest start first.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Inserting each start at the same index undoes the newest-first order within one
                // poll, while starts from earlier polls stay ahead, so seen ends up oldest first.
                // For example, A then B started in one poll come back as B, A; inserting B at at
                // and then A at at gives A, B.
                seen.add(at, i.getComponent() != null ? i.getComponent().flattenToShortString() : "act:" + i.getAction());
            }
            if (seen.contains(expected)) return seen;
        }
        throw new AssertionError("not started: " + expected + ", started: " + seen);
    }

    @Test
    public void triggerLineWithHomeHookStartsCustomLauncher() throws Exception {
        // The null value turns the hook on as a boolean. The expected list has exactly one entry,
        // so nothing else may start alongside TV Home.
        start("LM_LOGCAT_HOME_HOOK", null, "LM_CHOSEN_LAUNCHER", Device.TV_HOME.flattenToString());
        Device.log(KEYS, "Received keyCode: KEYCODE_HOME");
        assertEquals(List.of(Device.TV_HOME.flattenToShortString()), awaitStarted(Device.TV_HOME.flattenToShortString()));
    }

    @Test
    public void overlayCheckWithNoLauncherChosenKeepsTheMonitorRunning() throws Exception {
        // Overlay permission is granted and the overlay option is on, but no launcher is chosen.
        // After an activity-manager line, the home key must still be answered, and only by the
        // app's own MainActivity.
        ShadowSettings.setCanDrawOverlays(true);
        start("LM_LOGCAT_HOME_HOOK", null, "LM_USE_OVERLAY_ON_HOME", null);
        Device.log("ActivityManager", "START u0 {cmp=com.example.player/.MainActivity}");
        Device.log(KEYS, "Received keyCode: KEYCODE_HOME");
        String ownMenu = "com.dorsatec.iexpectation/.main.MainActivity";
        assertEquals(List.of(ownMenu), awaitStarted(ownMenu));
    }

    @Test
    public void shortcutKeysStartTheirAppsLowestSlotFirst() throws Exception {
        start("LM_USE_LOGCAT_SHORTCUT_HOOK", null, "LM_LOGCAT_SHORTCUT1_APP", Device.PLAYER.flattenToString(),
            "LM_LOGCAT_SHORTCUT2_APP", Device.TV_HOME.flattenToString(), "LM_LOGCAT_SHORTCUT3_APP", Device.STOCK_HOME.flattenToString());
        // KEYCODE_APP_2 is expected to start slot 2's app, which is TV Home here.
        Device.log(KEYS, "Received keyCode: KEYCODE_APP_2");
        assertEquals(List.of(Device.TV_HOME.flattenToShortString()), awaitStarted(Device.TV_HOME.flattenToShortString()));
        // Both codes in one message: slot 1 wins. The key tag only inside the message: no tag match.
        Device.log(KEYS, "Received keyCode: KEYCODE_APP_2 Received keyCode: KEYCODE_APP_1");
        Device.log("Other", KEYS + "(  1): Received keyCode: KEYCODE_APP_3");
        // The settings line is logged last and is the one awaited. The expected list holds only
        // the player before it, which shows that the line carrying the key tag inside its message
        // started nothing.
        Device.log("ST-HudActivity", "Unable to start settings tab for com.amazon.tv.launcher");
        assertEquals(List.of(Device.PLAYER.flattenToShortString(), SETTINGS), awaitStarted(SETTINGS));
    }

    @Test
    public void settingsTabLineOpensSettingsWhileHooksOffIgnoreTheirLines() throws Exception {
        // Neither hook flag is stored, so the home and shortcut lines must start nothing, while
        // the settings-tab line still opens settings without any flag.
        start("LM_CHOSEN_LAUNCHER", Device.TV_HOME.flattenToString(), "LM_LOGCAT_SHORTCUT1_APP", Device.PLAYER.flattenToString());
        Device.log(KEYS, "Received keyCode: KEYCODE_HOME");
        Device.log(KEYS, "Received keyCode: KEYCODE_APP_1");
        Device.log("ST-HudActivity", "Unable to start settings tab for com.amazon.tv.launcher");
        assertEquals(List.of(SETTINGS), awaitStarted(SETTINGS));
    }

    @Test
    public void runsInForegroundListensWhileBoundSchedulesRestartsAndClosesLogcatOnDestroy() throws Exception {
        LogcatService service = start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("lm_sw_nw", n.getChannelId());
        assertEquals("LM Services", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("lm_sw_nw"));
        assertTrue(service.logcatReader.listeners.contains(service.logListener));
        // After unbinding, the service's listener must leave the reader; the idle runs the queued
        // main-looper work before that check.
        controller.unbind();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.logcatReader.listeners.contains(service.logListener));

        // After onTaskRemoved the test expects exactly two scheduled alarms.
        service.onTaskRemoved(new Intent());
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // The reader starts its logcat process on its own thread, so this loop waits up to ten
        // seconds for process to be set before checking it.
        for (long end = System.currentTimeMillis() + 10000; service.logcatReader.process == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Process logcat = service.logcatReader.process;
        assertNotNull(logcat);
        // Destroying must end the logcat process within five seconds, let the reader thread
        // finish, and delete the notification channel. controller is cleared so that stop does not
        // destroy the service a second time.
        controller.destroy();
        controller = null;
        assertTrue(logcat.waitFor(5, TimeUnit.SECONDS));
        service.logcatReader.thread.join(5000);
        assertFalse(service.logcatReader.thread.isAlive());
        assertNull(nm.getNotificationChannel("lm_sw_nw"));
    }
}
