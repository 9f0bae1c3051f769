/*
 * Runs a foreground service that reads the device log through a LogcatReader and launches intents
 * when lines match configured patterns. onCreate posts the ongoing notification on channel
 * "lm_sw_nw", configures the reader and starts its reading thread. onStartCommand binds the
 * service to itself through serviceConnection, whose callbacks add or remove logListener, built
 * from this service, on the reader's listener collection under the reader's lock. onUnbind and
 * onDestroy release that binding, and onTaskRemoved schedules alarms that fire one second after
 * the task is removed.
 */
package com.dorsatec.iexpectation.logcatservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import logcat.LogcatReader;
import logcat.LogcatTask;

import com.dorsatec.iexpectation.utils.BaseClass;

import binding.LogListener;
import binding.ServiceBindingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import notification.PeopleLists;

import kotlin.jvm.internal.ClassReference;

import support.Utils;

public final class LogcatService extends Service {

    public static final int DEFAULT_VALUE = 0;

    {
        new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.OPAQUE);
    }

    /**
     * Assigned in onCreate; the connection callbacks and onDestroy dereference it without a null
     * check, so they rely on onCreate having run first, which the service lifecycle guarantees
     * before binding or start commands.
     */
    public LogcatReader logcatReader;

    /**
     * Created anew on each onStartCommand, so it is null until the first start command; onBind,
     * onUnbind and onDestroy check for null for that reason.
     */
    public ServiceBindingHelper bindingHelper;

    /**
     * Returned by every onBind call; LocalBinder declares no members of its own, so clients get
     * only what Binder itself offers.
     */
    public final LocalBinder localBinder = new LocalBinder();

    public final LogListener logListener = new LogListener(this);

    /**
     * Passed to bindService with this service's own class, so these callbacks fire when the
     * service's binding to itself connects or drops.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Any exception while registering, including one from a null reader, is printed and
            // swallowed; the disconnect callback has no such guard, so a failure there propagates.
            try {
                final var reader = logcatReader;
                final var listener = logListener;
                // The add is made while holding the ReentrantLock the reader exposes, so the
                // change to reader.listeners is serialized with other code that takes the same
                // lock.
                final ReentrantLock lock = reader.lock;
                lock.lock();
                try {
                    reader.listeners.add(listener);
                } finally {
                    lock.unlock();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            final var reader = logcatReader;
            final var listener = logListener;
            // Removal takes the same lock as the add in onServiceConnected.
            final ReentrantLock lock = reader.lock;
            lock.lock();
            try {
                reader.listeners.remove(listener);
            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * Reacts to a single logcat line, given its tag and message.
     */
    public void onLogLine(final String tag, final String message) {
        // Checks run in priority order and the first match returns, so at most one action runs per
        // line. Matching is by substring: with logcatHomeHook on, a tag containing triggerValue[0]
        // and a message containing triggerValue[1] launch a null intent and skip every later
        // check.
        if (BaseClass.LauncherPrefs.getInstance().logcatHomeHook
                && tag.contains(BaseClass.LauncherPrefs.triggerValue[0])
                && message.contains(BaseClass.LauncherPrefs.triggerValue[1])) {
            BaseClass.LauncherController.getInstance().launchIntent(null);
            return;
        }
        // Needs both logcatHomeHook and overlayOnHome, plus the overlay permission; an
        // ActivityManager line mentioning "Displayed" or the configured launcher's package name
        // ends processing here even when the window call throws.
        if (BaseClass.LauncherPrefs.getInstance().logcatHomeHook && BaseClass.LauncherPrefs.getInstance().overlayOnHome) {
            BaseClass.LauncherResolver.getInstance();
            if (Settings.canDrawOverlays(BaseClass.instance.getApplicationContext()) && tag.contains("ActivityManager")
                    && (message.contains("Displayed") || message.contains(BaseClass.LauncherPrefs.getInstance().launcher.getPackageName()))) {
                try {
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(null);
                } catch (final Exception e) {
                }
                return;
            }
        }
        // The four app keys map in order to shortcut1 through shortcut4; lines from the key
        // receiver that name none of them fall through to the check below.
        if (BaseClass.LauncherPrefs.getInstance().logcatShortcutHook && tag.contains("OZ-DCS:KeyPressReceiver")) {
            if (message.contains("Received keyCode: KEYCODE_APP_1")) {
                BaseClass.LauncherController.getInstance().launchIntent(BaseClass.LauncherPrefs.getInstance().shortcut1);
                return;
            }
            if (message.contains("Received keyCode: KEYCODE_APP_2")) {
                BaseClass.LauncherController.getInstance().launchIntent(BaseClass.LauncherPrefs.getInstance().shortcut2);
                return;
            }
            if (message.contains("Received keyCode: KEYCODE_APP_3")) {
                BaseClass.LauncherController.getInstance().launchIntent(BaseClass.LauncherPrefs.getInstance().shortcut3);
                return;
            }
            if (message.contains("Received keyCode: KEYCODE_APP_4")) {
                BaseClass.LauncherController.getInstance().launchIntent(BaseClass.LauncherPrefs.getInstance().shortcut4);
                return;
            }
        }
        // Unlike the checks above, this one reads no preference: when a HUD activity reports that
        // a settings tab in the named launcher package failed to start, the system settings screen
        // is opened in a new, cleared task, and any failure to start it is ignored.
        if (tag.contains("ST-HudActivity") && message.contains("Unable to start settings tab")
                && message.contains("com.amazon.tv.launcher")) {
            try {
                startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (final Exception e) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as strings and parsed below: 250000 becomes the LogcatReader constructor argument
        // and 250 its poll interval.
        final var logcatTag = "logcat";
        final var pollInterval = "250";
        final var lineBufferCapacity = "250000";
        final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        final ArrayList<Person> persons = new ArrayList<>();
        final ArrayList<NotificationCompat.Action> invisibleActions = new ArrayList<>();
        // Serves only as a source of default field values for the builder calls below; only its
        // timestamp and audio stream type are set, to the current time and -1.
        final Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        final ArrayList<String> people = new ArrayList<>();
        List<String> peopleToAdd = people;
        CharSequence title = "LM Services";
        if ("LM Services".length() > 5120) {
            title = "LM Services".subSequence(0, 5120);
        }
        CharSequence text = "";
        if ("".length() > 5120) {
            text = "".subSequence(0, 5120);
        }
        final Bundle extras = new Bundle();
        Notification.Builder builder;
        // From O on a builder needs a channel id; the same id is registered below before
        // startForeground posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "lm_sw_nw");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(null)
                .setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null).setNumber(0).setProgress(0, 0, false);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        for (final NotificationCompat.Action action : actions) {
            final int actionSdk = Build.VERSION.SDK_INT;
            final Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, null, null);
            final Bundle actionExtras = new Bundle();
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
            actionBuilder.setAllowGeneratedReplies(false);
            actionExtras.putInt("android.support.action.semanticAction", 0);
            if (actionSdk >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(0);
            }
            if (actionSdk >= Build.VERSION_CODES.Q) {
                actionBuilder.setContextual(false);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", false);
            actionBuilder.addExtras(actionExtras);
            builder.addAction(actionBuilder.build());
        }
        final int sdk = Build.VERSION.SDK_INT;
        builder.setShowWhen(true);
        builder.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        builder.setCategory(null).setColor(0).setVisibility(0).setPublicVersion(null)
                .setSound(notification.sound, notification.audioAttributes);
        // Below P, persons are turned into strings and merged with people; from P on they are
        // added as platform Person objects further down, so each person is added once per version
        // path.
        if (sdk < Build.VERSION_CODES.P) {
            peopleToAdd = PeopleLists.merge(PeopleLists.fromPersons(persons), people);
        }
        if (peopleToAdd != null && !peopleToAdd.isEmpty()) {
            for (final String person : peopleToAdd) {
                builder.addPerson(person);
            }
        }
        Bundle builderExtras;
        // Invisible actions go into an "android.car.EXTENSIONS" bundle keyed by index strings "0",
        // "1", and so on; one copy is set on the builder and the other goes into the local extras
        // bundle.
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            final Bundle carExtensionsCopy = new Bundle(carExtensions);
            final Bundle actionBundles = new Bundle();
            for (int index = 0; index < invisibleActions.size(); index++) {
                final String key = Integer.toString(index);
                final Bundle actionBundle = new Bundle();
                actionBundle.putInt("icon", 0);
                actionBundle.putCharSequence("title", null);
                actionBundle.putParcelable("actionIntent", null);
                final Bundle actionExtras = new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", false);
                actionBundle.putBundle("extras", actionExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", false);
                actionBundle.putInt("semanticAction", 0);
                actionBundles.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", actionBundles);
            carExtensionsCopy.putBundle("invisible_actions", actionBundles);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }
        final int extrasSdk = Build.VERSION.SDK_INT;
        builder.setExtras(builderExtras).setRemoteInputHistory((CharSequence[]) null);
        // From O on, sound, vibration and lights come from the channel, so with a non-empty
        // channel id the per-notification sound, defaults, lights and vibration set earlier are
        // cleared.
        if (extrasSdk >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(0).setSettingsText(null).setShortcutId(null).setTimeoutAfter(0L)
                    .setGroupAlertBehavior(0);
            if (!TextUtils.isEmpty("lm_sw_nw")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (extrasSdk >= Build.VERSION_CODES.P) {
            for (final Person person : persons) {
                builder.addPerson(person.toAndroidPerson());
            }
        }
        final int buildSdk = Build.VERSION.SDK_INT;
        // Q and later also let the system add generated contextual actions to the notification.
        if (buildSdk >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        final var foregroundNotification = builder.build();
        // The channel is registered with low importance and without lights or vibration before the
        // notification is posted, so startForeground below finds it in place.
        if (buildSdk >= Build.VERSION_CODES.O) {
            final var notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final var notificationChannel = new NotificationChannel("lm_sw_nw", "Launcher Manager", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Promotes the service to the foreground under notification id 1, which keeps the ongoing
        // notification visible while the service runs.
        startForeground(1, foregroundNotification);
        // Reader setup happens after the service is in the foreground: capacity from the
        // constructor, poll interval, start condition opened, then default options.
        logcatReader = new LogcatReader(Integer.parseInt(lineBufferCapacity));
        logcatReader.pollInterval = Long.parseLong(pollInterval);
        logcatReader.startCondition.open();
        logcatReader.options = LogcatReader.DEFAULT_OPTIONS;
        final var reader = logcatReader;
        // A new reading thread is started only when the reader has no process; otherwise a debug
        // message is logged with the reader's class name, or "N/A" when none is available.
        if (reader.process == null) {
            // 23 is the default-argument mask of the Kotlin thread(...) call behind Utils.thread, not a priority.
            reader.thread = Utils.thread(logcatTag, new LogcatTask(reader), 23);
        } else {
            final String readerName = new ClassReference(LogcatReader.class).getSimpleName();
            Utils.log(Utils.DEFAULT, Log.DEBUG, "[" + (readerName == null ? "N/A" : readerName) + "] Logcat is already running!");
        }
    }

    /**
     * When a binding helper exists and is not marked destroyed, each bind request also renews the
     * self-binding with BIND_ABOVE_CLIENT and marks it bound; localBinder is returned either way.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        final var helper = bindingHelper;
        if (helper != null && !helper.destroyed) {
            bindService(new Intent(this, helper.serviceClass), helper.connection, BIND_ABOVE_CLIENT);
            helper.bound = true;
        }
        return localBinder;
    }

    /**
     * The reader is closed first, then the self-binding is released if still held, and on O and
     * later the channel is deleted and the helper marked destroyed so a later onBind will not bind
     * again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        final var reader = logcatReader;
        reader.close();
        // The service's binding to itself ends with it.
        if (bindingHelper != null && bindingHelper.bound) {
            unbindService(bindingHelper.connection);
            bindingHelper.bound = false;
        }
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel("lm_sw_nw");
            final var helper = bindingHelper;
            if (helper != null) {
                helper.destroyed = true;
            }
        }
    }

    /**
     * Each start command replaces the binding helper and binds the service to itself, so it stays
     * alive while bound even if stopped; START_STICKY asks the system to recreate it after it is
     * killed, calling this again with a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final ServiceConnection connection = serviceConnection;
        final var helper = new ServiceBindingHelper(LogcatService.class, connection);
        bindingHelper = helper;
        if (!helper.destroyed) {
            bindService(new Intent(this, LogcatService.class), connection, BIND_ABOVE_CLIENT);
            helper.bound = true;
        }
        // The superclass result is ignored in favour of START_STICKY.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * When the user removes the app's task, two alarms are set one second ahead on the
     * elapsed-realtime clock, which does not wake the device.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        final var alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        final var delayTime = 1000L;
        final var logcatRequestCode = 1;
        final var launcherRequestCode = 2;
        final long logcatTriggerTime = SystemClock.elapsedRealtime() + delayTime;
        final Intent logcatIntent = new Intent(getApplicationContext(), LogcatService.class).setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT: this PendingIntent restarts the service once and
        // cannot be sent again afterwards.
        final PendingIntent logcatPendingIntent = PendingIntent.getService(getApplicationContext(), logcatRequestCode, logcatIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, logcatTriggerTime, logcatPendingIntent);
        final long launcherTriggerTime = SystemClock.elapsedRealtime() + delayTime;
        final Context context = getApplicationContext();
        BaseClass.LauncherResolver.getInstance();
        final Intent launcherIntent = new Intent(BaseClass.instance.getApplicationContext(), LogcatService.class).setPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The second alarm, at the same delay, sends a broadcast PendingIntent under request code
        // 2, built from an intent that names this class and this package.
        final PendingIntent launcherPendingIntent = PendingIntent.getBroadcast(context, launcherRequestCode, launcherIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, launcherTriggerTime, launcherPendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Releases the self-binding only while the helper marks it bound, so repeated unbinds do not
     * call unbindService twice; the superclass result, false by default, is returned.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        final var helper = bindingHelper;
        if (helper != null && helper.bound) {
            unbindService(helper.connection);
            helper.bound = false;
        }
        return super.onUnbind(intent);
    }

    public static final class LocalBinder extends Binder {
    }

}
