/*
 * Stand-in for the Fire TV device around the app (test class path only; Robolectric is the host):
 * the fire_tv feature, the settings a Fire TV has, a few input methods, a dream service, launchable
 * apps, the system settings activities the app opens, bound and started services made real, the
 * adbd stand-in (Adbd) on 127.0.0.1:5555, a font provider (FontHost) and the device log that the
 * logcat stand-in (stubs/host/bin/logcat) follows. The screen (TV, 960x540 dp) is set in
 * src/test/resources/robolectric.properties.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsatec.iexpectation.adblnk.ShellService;
import com.dorsatec.iexpectation.main.MainActivity;

import shell.root.ShellTask;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Device {
    public static final String DREAM = "com.amazon.ftv.screensaver/com.amazon.ftv.screensaver.PhotoDream";
    public static final ComponentName PLAYER = new ComponentName("com.example.player", "com.example.player.MainActivity");
    public static final ComponentName TV_HOME = new ComponentName("com.example.tvhome", "com.example.tvhome.HomeActivity");
    public static final ComponentName STOCK_HOME = new ComponentName("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity");
    /** Services of the app, one instance each, as Android keeps them. */
    public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Services the app started, and the intents of the activities last read by startedActivities(). */
    public static final List<String> serviceLog = new ArrayList<>();
    public static final List<Intent> lastStarted = new ArrayList<>();

    private Device() { }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Boots the device with the permissions a set-up device has granted to the app. */
    public static void boot() { boot(true); }

    public static void boot(boolean permissions) {
        Application app = app();
        for (ServiceController<? extends Service> sc : services.values()) {
            try {
                sc.destroy();
            } catch (RuntimeException e) {
                // a service of an earlier boot that cannot end cleanly
            }
        }
        services.clear();
        // A booted device starts with an empty log.
        try (FileWriter w = new FileWriter(logFile())) {
            w.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A Fire TV has no touch screen: its windows are never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature("amazon.hardware.fire_tv", true);
        shadowOf(app).checkActivities(true);
        ContentResolver cr = app.getContentResolver();
        Settings.System.putString(cr, "screen_off_timeout", "600000");
        Settings.Secure.putString(cr, "sleep_timeout", "1800000");
        Settings.Secure.putString(cr, "screensaver_enabled", "1");
        Settings.Secure.putString(cr, "screensaver_components", DREAM);
        app("com.example.player", "Player", PLAYER.getClassName(), Intent.CATEGORY_LEANBACK_LAUNCHER);
        app("com.example.tvhome", "TV Home", TV_HOME.getClassName(), Intent.CATEGORY_LEANBACK_LAUNCHER);
        app("com.amazon.tv.launcher", "Fire TV Home", STOCK_HOME.getClassName(), Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        app("com.amazon.tv.settings.v2", "Settings", "com.amazon.tv.settings.v2.tv.network.NetworkActivity");
        app("com.amazon.tv.settings.v2", "Settings", "com.amazon.tv.settings.v2.tv.device.DeviceActivity");
        app("com.amazon.tv.settings.v2", "Settings", "com.amazon.tv.settings.v2.tv.controllers_bluetooth_devices.ControllersAndBluetoothActivity");
        app("com.amazon.venezia", "Appstore", "com.amazon.venezia.ade.ADEHomeActivity");
        app("com.amazon.cast.sink", "Display Mirroring", "com.amazon.cast.sink.DisplayMirroringSinkActivity");
        app("com.amazon.tv.devicecontrolsettings", "Equipment Control", "com.amazon.tv.devicecontrolsettings.screens.main_menu.OzOobeSettingsActivity");
        app("com.android.settings", "Android Settings", "com.android.settings.Settings", Settings.ACTION_SETTINGS,
            Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        for (String ota : new String[] {"com.amazon.tv.forcedotaupdater.v2", "com.amazon.device.software.ota", "com.amazon.device.software.ota.override"}) {
            app(ota, "System Update", ota + ".UpdateActivity");
        }
        PackageInfo dream = app("com.amazon.ftv.screensaver", "Photo Screensaver", null);
        ServiceInfo si = new ServiceInfo();
        si.packageName = dream.packageName;
        si.name = ComponentName.unflattenFromString(DREAM).getClassName();
        si.applicationInfo = dream.applicationInfo;
        pm.addOrUpdateService(si);
        pm.addIntentFilterForService(ComponentName.unflattenFromString(DREAM), new IntentFilter("android.service.dreams.DreamService"));
        List<InputMethodInfo> imes = Arrays.asList(
            new InputMethodInfo("com.amazon.tv.ime", "com.amazon.tv.ime.FireTVKeyboard", "Fire TV Keyboard", null),
            new InputMethodInfo("com.example.keys", "com.example.keys.RemoteKeys", "Remote Keys", null));
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        shadowOf(imm).setInputMethodInfoList(imes);
        shadowOf(imm).setEnabledInputMethodInfoList(imes);
        Settings.Secure.putString(cr, "default_input_method", imes.get(0).getId());
        if (permissions) {
            shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS", "android.permission.READ_LOGS",
                "android.permission.CHANGE_CONFIGURATION", "android.permission.WRITE_SETTINGS");
            ShadowSettings.setCanDrawOverlays(true);
        }
        ServiceController<ShellService> shell = Robolectric.buildService(ShellService.class).create();
        services.put(ShellService.class.getName(), shell);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShellService.class),
            shell.get().onBind(new Intent(app, ShellService.class)));
        try {
            Adbd.start();
        } catch (IllegalStateException e) {
            // another adbd (another run on this machine) already serves 127.0.0.1:5555
            System.err.println("adbd stand-in not started: " + e.getMessage());
        }
        FontHost.install(app);
        pump();
    }

    /** Installs an app with one activity (null: none) answering MAIN with the given categories or actions. */
    public static PackageInfo app(String pkg, String label, String activity, String... filters) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo pi;
        try {
            pi = app().getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = label;
            pi.applicationInfo.enabled = true;
            pm.installPackage(pi);
        }
        if (activity != null) {
            ActivityInfo ai = new ActivityInfo();
            ai.packageName = pkg;
            ai.name = activity;
            ai.exported = true;
            ai.applicationInfo = pi.applicationInfo;
            ai.nonLocalizedLabel = label;
            pm.addOrUpdateActivity(ai);
            ComponentName cn = new ComponentName(pkg, activity);
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(cn, main);
            for (String f : filters) {
                IntentFilter filter = new IntentFilter(f.contains(".category.") ? Intent.ACTION_MAIN : f);
                filter.addCategory(f.contains(".category.") ? f : Intent.CATEGORY_DEFAULT);
                pm.addIntentFilterForActivity(cn, filter);
            }
        }
        return pi;
    }

    /** The device log that stubs/host/bin/logcat prints (DEVICE_LOG, as the pom sets it). */
    public static File logFile() {
        String path = System.getenv("DEVICE_LOG");
        return new File(path != null ? path : "target/device.log");
    }

    /** Writes one line to the device log, in logcat's brief format. */
    public static synchronized void log(String tag, String message) {
        try (FileWriter w = new FileWriter(logFile(), true)) {
            // Every line carries pid 321 and level I, whatever the tag; on a device logcat shows
            // the writing process's own pid and the level it was logged at.
            w.write("I/" + tag + "(  321): " + message + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the device run: the main looper's work, and every service the app started is created
     * (once) and given the start command, as Android does.
     */
    public static void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            if (started == null) return;
            for (; started != null; started = shadowOf(app()).getNextStartedService()) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> sc = services.get(name);
                try {
                    if (sc == null) {
                        sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                        services.put(name, sc);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // The start id is the pump round, not a count of starts, so two starts in one
                // round share an id; Android gives each start a new, higher id.
                sc.withIntent(started).startCommand(0, round);
                serviceLog.add(name);
                // Robolectric lists a bindService call as a started service too: a service that
                // binds itself while starting is not started again.
                Intent next = shadowOf(app()).peekNextStartedService();
                if (next != null && next.getComponent().getClassName().equals(name)) shadowOf(app()).getNextStartedService();
            }
        }
    }

    /** Whether a shell session of the app still has a thread (ShellTask's connect, send or read loop). */
    public static boolean shellRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s)
            .anyMatch(f -> f.getClassName().equals(ShellTask.class.getName())));
    }

    /** Starts the app from its launcher icon. */
    public static MainActivity startMain() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup().windowFocusChanged(true).get();
        pump();
        return a;
    }

    /** The dialog on top, when one is showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** One press of a remote key, to the dialog on top or else the activity's window. */
    public static void key(Activity a, int keyCode) { key(a, keyCode, false); }

    /** A press held for a long press when {@code hold} is set. */
    public static void key(Activity a, int keyCode, boolean hold) {
        Dialog d = dialog();
        View root = focusIn(a);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(now, now, action, keyCode, 0);
            View focus = root.findFocus();
            boolean handled = d != null ? d.dispatchKeyEvent(e) : a.dispatchKeyEvent(e);
            // A D-pad key that no view takes (a text field's on its last line included) moves
            // the focus, as the window does on a device.
            int dir = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                ? View.FOCUS_DOWN : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            if (!handled && action == KeyEvent.ACTION_DOWN && dir != 0 && focus != null && root.findFocus() == focus) {
                View next = focus.focusSearch(dir);
                if (next != null) next.requestFocus(dir);
            }
            // A held press here is a single ACTION_DOWN with repeat count 0 and then a wait; a
            // device also sends repeated downs while the key is held, one of them flagged as a
            // long press.
            if (hold && action == KeyEvent.ACTION_DOWN) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            }
            pump();
        }
    }

    /** The window on top (dialog or activity), with its first focusable view focused when none is, as a window gets it on a device. */
    public static View focusIn(Activity a) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        if (root.findFocus() == null) root.requestFocus(View.FOCUS_DOWN);
        return root;
    }

    /** The texts of every toast shown so far. */
    public static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(app()).getShownToasts()) {
            Object text = ReflectionHelpers.getField(shadowOf(t), "text");
            out.add(String.valueOf(text));
        }
        return out;
    }

    /** The texts on screen: the activity's, then the top dialog's; the focused row is marked "> ". */
    public static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), false, sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("[dialog]\n");
            texts(d.getWindow().getDecorView(), false, sb);
        }
        return sb.toString();
    }

    private static void texts(View v, boolean focused, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        focused |= v.isFocused();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(focused ? "> " : "  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), focused, sb);
        }
    }

    /** The activities started by the app since the last call, as component names. */
    public static List<String> startedActivities() {
        List<String> out = new ArrayList<>();
        lastStarted.clear();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            lastStarted.add(i);
            out.add(i.getComponent() != null ? i.getComponent().flattenToShortString() : i.toString());
        }
        return out;
    }
}
