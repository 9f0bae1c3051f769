/*
 * Holds the launcher logic as three lazily built singletons: LauncherController for shell
 * commands, the view PIN and launching; LauncherResolver for resolving components; and
 * LauncherPrefs for stored settings. All three reach the app through the static instance set in
 * onCreate, so none may be used before onCreate runs. The controller and resolver read the chosen
 * launcher through LauncherPrefs, which loads its fields once from shared preferences when first
 * asked.
 */
package com.dorsatec.iexpectation.utils;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.launcher.LauncherApp;

import com.dorsatec.iexpectation.launcher.LMUHandler;
import com.dorsatec.iexpectation.logcatservice.LogcatService;
import com.dorsatec.iexpectation.main.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

/** The application: holds the launcher logic and the stored settings the screens share. **/
public class BaseClass extends Application {
    /**
     * This stays null until onCreate, so a helper built before then fails when it dereferences it.
     */
    public static BaseClass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The helpers belong to one application: a new one starts them afresh.
        LauncherController.controller = null;
        LauncherResolver.resolver = null;
        LauncherPrefs.prefs = null;
        new LooperThread().start();
    }

    /** This app's own menu, which stands for "nothing chosen". **/
    static ComponentName ownMainActivity() {
        // This is the fallback wherever a stored or resolved component is missing.
        return new ComponentName(instance, MainActivity.class);
    }

    public static final class LauncherController {
        static LauncherController controller;
        private static final String PIN_KEY = "LM_VIEW_PIN";
        /**
         * The constructor builds one enable command and one disable command for each package
         * listed here.
         */
        private static final String[] OTA_PACKAGES = {"com.amazon.tv.forcedotaupdater.v2",
                "com.amazon.device.software.ota", "com.amazon.device.software.ota.override"};

        public boolean settingsApplied = false;
        public final String enableCommand = "pm enable com.amazon.tv.launcher";
        /**
         * The "--user 0" option disables the package for user 0 only.
         */
        public final String disableCommand = "pm disable-user --user 0 com.amazon.tv.launcher";
        public final String readLogsPermission, secureSettingsPermission, changeConfigPermission;
        public final String overlayPermission, grantWidgetCommand, enableOtaCommand, disableOtaCommand;

        private LauncherController() {
            String pkg = instance.getPackageName();
            readLogsPermission = "pm grant " + pkg + " android.permission.READ_LOGS";
            secureSettingsPermission = "pm grant " + pkg + " android.permission.WRITE_SECURE_SETTINGS";
            changeConfigPermission = "pm grant " + pkg + " android.permission.CHANGE_CONFIGURATION";
            overlayPermission = "appops set " + pkg + " SYSTEM_ALERT_WINDOW allow";
            grantWidgetCommand = "appwidget grantbind --package " + pkg + " --user 0";
            // The commands are joined with ";" so that one shell call runs all of them, with no
            // separator at the start. With packages A, B and C, enableOtaCommand is "pm enable
            // A;pm enable B;pm enable C".
            StringBuilder enable = new StringBuilder(), disable = new StringBuilder();
            for (String ota : OTA_PACKAGES) {
                enable.append(enable.length() == 0 ? "" : ";").append("pm enable ").append(ota);
                disable.append(disable.length() == 0 ? "" : ";").append("pm disable-user --user 0 ").append(ota);
            }
            enableOtaCommand = enable.toString();
            disableOtaCommand = disable.toString();
        }

        /**
         * Synchronized so that callers racing on first use share one object. Clearing the field in
         * onCreate makes the next call rebuild it.
         */
        public static synchronized LauncherController getInstance() {
            if (controller == null) controller = new LauncherController();
            return controller;
        }

        /**
         * Every PIN read and write goes through the preferences that LauncherPrefs opened.
         */
        private static SharedPreferences store() {
            return LauncherPrefs.getInstance().preferences;
        }

        public boolean hasViewPin() {
            String pin = store().getString(PIN_KEY, null);
            // A stored empty string counts as no PIN, the same as a missing key.
            return pin != null && !pin.isEmpty();
        }

        public boolean checkViewPin(String pin) {
            // Checking hasViewPin first means a missing or empty PIN accepts no input, not even an
            // empty one.
            return hasViewPin() && store().getString(PIN_KEY, "").equals(pin);
        }

        public void setViewPin(String pin) {
            // apply updates the in-memory value at once and writes it to disk in the background.
            store().edit().putString(PIN_KEY, pin).apply();
        }

        public void removeViewPin() {
            store().edit().remove(PIN_KEY).apply();
        }

        public void startLogcatService() {
            Intent intent = new Intent(instance, LogcatService.class);
            // From Android O on, the service has to be started with startForegroundService; older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) instance.startForegroundService(intent);
            else instance.startService(intent);
        }

        /**
         * OverscanActivity writes four equal edges as fractions, one unit being 0.00125, so the
         * first edge read back gives the percentage step (0 when unset).
         */
        public static int getOverscan() {
            String values = Settings.Global.getString(instance.getContentResolver(), "overscan_values");
            if (values == null || values.trim().isEmpty()) return 0;
            // Only the first whitespace-separated field is read. For example, "0.0125 0.0125
            // 0.0125 0.0125" gives 0.0125 / 0.00125 = 10. Text that is not a number throws
            // NumberFormatException.
            return (int) Math.round(Double.parseDouble(values.trim().split("\\s+")[0]) / 0.00125);
        }

        /** True while the home handler is enabled; the screens show that as "active". **/
        public boolean isLauncherDisabled() {
            // Any other state, including the manifest default, counts as not enabled here.
            return instance.getPackageManager().getComponentEnabledSetting(new ComponentName(instance, LMUHandler.class))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }

        public ArrayList<LauncherApp> getLaunchers() {
            PackageManager pm = instance.getPackageManager();
            ArrayList<LauncherApp> apps = new ArrayList<>();
            HashSet<ComponentName> seen = new HashSet<>();
            // Leanback launchers are queried first, so an app in both categories keeps its
            // leanback entry. The seen set drops the second copy by component name.
            for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
                for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                    LauncherApp app = new LauncherApp(info);
                    if (seen.add(app.getComponentName())) apps.add(app);
                }
            }
            return apps;
        }

        public Drawable getIcon() {
            return LauncherResolver.getInstance().resolveLauncher().getIcon();
        }

        public String getLabel() {
            return LauncherResolver.getInstance().resolveLauncher().getLabel();
        }

        /** On boot: hands the stored language to Retainer when asked to, then marks this done. **/
        public void applySettings() {
            LauncherPrefs prefs = LauncherPrefs.getInstance();
            // localeOnBoot is the value loaded when LauncherPrefs was built; it is not reread
            // here.
            String language = prefs.preferences.getString("language", null);
            if (prefs.localeOnBoot && language != null) {
                instance.startActivity(new Intent(instance, MainActivity.Retainer.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("locale", Locale.forLanguageTag(language)));
            }
            // This is set even when no language was applied, so the boot step counts as done
            // either way.
            settingsApplied = true;
        }

        /** Starts the component in a new task; null starts the chosen custom launcher. **/
        public void launchIntent(ComponentName component) {
            // With nothing chosen, this resolves to this app's own menu.
            if (component == null) component = LauncherResolver.getInstance().resolveLauncher().getComponentName();
            try {
                instance.startActivity(new Intent(Intent.ACTION_MAIN).setComponent(component)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Log.w("BaseClass", "cannot start " + component, e);
            }
        }

        /** Hidden strings stay hidden: the text is given back as it came. **/
        public String decodeString(String encoded) {
            return encoded;
        }
    }

    public static final class LauncherResolver {
        static LauncherResolver resolver;

        public static synchronized LauncherResolver getInstance() {
            if (resolver == null) resolver = new LauncherResolver();
            return resolver;
        }

        public String getString(int id) {
            return instance.getString(id);
        }

        public void showToast(String message) {
            final Context context = instance;
            // Posting to the main looper lets this be called from any thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }

        public PackageManager getPackageManager() {
            return instance.getPackageManager();
        }

        /** What HOME opens now; the chooser (package "android") while no default is set. **/
        public ComponentName resolveHomeActivity() {
            // MATCH_DEFAULT_ONLY keeps only activities that also declare CATEGORY_DEFAULT.
            ResolveInfo info = getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null) {
                // A missing resolution is reported as the system chooser, so callers always get a
                // component.
                return new ComponentName("android", "com.android.internal.app.ResolverActivity");
            }
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }

        /** The chosen custom launcher, or this app's menu when none is chosen. **/
        public LauncherApp resolveLauncher() {
            return resolveLauncherFor(LauncherPrefs.getInstance().launcher);
        }

        /** The app for a component; this app's menu when it no longer resolves. **/
        public LauncherApp resolveLauncherFor(ComponentName component) {
            // If the component no longer resolves, resolveActivity returns null and the lookup
            // falls back to this app's menu.
            ResolveInfo info = getPackageManager().resolveActivity(new Intent().setComponent(component), 0);
            if (info == null) info = getPackageManager().resolveActivity(new Intent().setComponent(ownMainActivity()), 0);
            return new LauncherApp(info);
        }
    }

    public static final class LauncherPrefs {
        static LauncherPrefs prefs;
        /** Trigger name → {log tag, message} of the log line that means "home was pressed". **/
        public static final LinkedHashMap<String, String[]> triggerMethods = new LinkedHashMap<>();
        /**
         * These statics are overwritten every time a LauncherPrefs is constructed.
         */
        public static String triggerMethod;
        public static String[] triggerValue;

        static {
            triggerMethods.put("Home Key", new String[]{"OZ-DCS:KeyPressReceiver", "Received keyCode: KEYCODE_HOME"});
            triggerMethods.put("Home Activity", new String[]{"ActivityManager", "cat=[android.intent.category.HOME]"});
        }

        public final SharedPreferences preferences;
        public boolean localeOnBoot, logcatHomeHook, adbHomeHook, overlayOnHome, logcatShortcutHook;
        public ComponentName launcher, shortcut1, shortcut2, shortcut3, shortcut4;

        private LauncherPrefs() {
            // This is the same file name that PreferenceManager.getDefaultSharedPreferences opens.
            preferences = instance.getSharedPreferences(instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            localeOnBoot = preferences.getBoolean("LM_SET_LOCALE_ON_BOOT", false);
            logcatHomeHook = preferences.getBoolean("LM_LOGCAT_HOME_HOOK", false);
            adbHomeHook = preferences.getBoolean("LM_USE_ADB_HOME_HOOK", false);
            overlayOnHome = preferences.getBoolean("LM_USE_OVERLAY_ON_HOME", false);
            logcatShortcutHook = preferences.getBoolean("LM_USE_LOGCAT_SHORTCUT_HOOK", false);
            launcher = component("LM_CHOSEN_LAUNCHER", ownMainActivity());
            shortcut1 = component("LM_LOGCAT_SHORTCUT1_APP", ownMainActivity());
            shortcut2 = component("LM_LOGCAT_SHORTCUT2_APP", ownMainActivity());
            shortcut3 = component("LM_LOGCAT_SHORTCUT3_APP", ownMainActivity());
            shortcut4 = component("LM_LOGCAT_SHORTCUT4_APP", ownMainActivity());
            // A stored index other than 0 or 1 makes getTriggerName throw, so construction fails.
            triggerMethod = getTriggerName(preferences.getInt("LM_TRIGGER_METHOD", 0));
            triggerValue = triggerMethods.get(triggerMethod);
        }

        public static synchronized LauncherPrefs getInstance() {
            if (prefs == null) prefs = new LauncherPrefs();
            return prefs;
        }

        private ComponentName component(String key, ComponentName unset) {
            String stored = preferences.getString(key, null);
            // A stored string without a "/" unflattens to null and also falls back to the default.
            ComponentName name = stored == null ? null : ComponentName.unflattenFromString(stored);
            return name == null ? unset : name;
        }

        public static String getTriggerName(int index) {
            return new ArrayList<>(triggerMethods.keySet()).get(index);
        }

        public void setBoolean(String key, boolean value) {
            // Only the store is written; the public fields loaded in the constructor keep their
            // old values until a new LauncherPrefs is built.
            preferences.edit().putBoolean(key, value).apply();
        }

        public void setString(String key, String value) {
            // As with setBoolean, fields such as launcher are not refreshed by this write.
            preferences.edit().putString(key, value).apply();
        }
    }
}
