/*
 * Runs launcher maintenance through an ADB shell session on localhost:5555 held by ShellService,
 * and acts as that session's ShellCallback. The constructor finds the Activity from its host,
 * starts and binds the service, or, when a binder is already held, leaves the previous session and
 * joins or opens the local one through connectLocal. Once the session opens, onOpened writes a
 * String command followed by exit, or posts ShellTask 2 for a LauncherActionType. Connect and busy
 * failures show dialogs that link to developer settings. Close and error both lead to cleanup,
 * which ends the session and either notifies the listener or restarts the app.
 */
package com.dorsatec.iexpectation.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.leanback.app.a_2;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.adblnk.ShellService;
import com.dorsatec.iexpectation.utils.BaseClass;

import app.shell.ui.ShellServiceConnection;
import app.dialog.DispatchingListener;
import app.dialog.MessageDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

import shell.root.ShellCallback;
import shell.ShellManager;
import shell.ShellOutputTask;
import shell.root.ShellRequest;
import shell.root.ShellTask;

public final class LauncherActions implements ShellCallback {
    /**
     * The request this instance is registered on. connectLocal sets it, and writeCommand and
     * cleanup act on it.
     */
    public ShellRequest session;
    public Intent serviceIntent;
    /**
     * Holds either raw shell text (a String) or a LauncherActionType, and onOpened branches on
     * which of the two it is.
     */
    public Object command;
    public Activity activity;
    public ShellService.LocalBinder shellService;
    public ShellManager shellManager;
    public ActionCallbacks listener;
    public MessageDialog progressDialog;
    /**
     * When true, cleanup schedules MainActivity and ends the process instead of dismissing dialogs
     * and notifying the listener.
     */
    public boolean relaunchOnFail = false;

    public LauncherActions(Object host, Object command) {

        // A null host returns before any field is set, so activity, command and the service stay
        // unset.
        if(host == null) return;
        else if(host instanceof a_2) listener = (ActionCallbacks) host;
        if(host instanceof a_2) activity = ((a_2)host).O();
        else if(host instanceof Activity) activity = (Activity) host;

        // A null command becomes LauncherActionType.NULL, so onOpened takes the action-type
        // branch.
        if (command == null) this.command = LauncherActionType.NULL;
        else this.command = command;

        if(shellManager == null) {
            shellManager = ShellManager.getInstance();
            serviceIntent = new Intent(activity, ShellService.class);
            // Starting the service as well as binding it keeps it running apart from this binding;
            // cleanup later calls stopSelf on it.
            activity.startService(serviceIntent);
        }

        MessageDialog.dismissAll();
        final ShellServiceConnection connection = new ShellServiceConnection(this);
        // BIND_AUTO_CREATE creates the service for the binding if it is not already running.
        if(shellService == null) activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        else {
            if(session != null) {
                // stop receiving events of the previous session
                DispatchingListener listeners = shellService.service.listeners;
                synchronized (listeners) {
                    LinkedList<ShellCallback> callbacks = listeners.callbacks.get(session);
                    // Throws NullPointerException if no callback list was ever registered for the
                    // old session.
                    Objects.requireNonNull(callbacks);
                    callbacks.remove(this);
                }
            }
            // Registers this instance on the local session, which may be newly opened or already
            // open.
            session = connectLocal();
        }

    }

    public final String getStringRes(int id) {
        return activity.getString(id);
    }

    @Override
    public final void onStateChanged(ShellRequest shellRequest, ShellRequest.ShellState shellState) { }

    @Override
    public final ShellManager getConfig() {
        return ShellManager.getInstance();
    }

    /**
     * Only non-null output containing "Exception" is forwarded, posted to the UI thread as
     * ShellOutputTask 1. All other output is dropped.
     */
    @Override
    public final void onOutput(ShellRequest rq, String output) {
        if(output != null) {
            if (output.contains("Exception"))
                activity.runOnUiThread(new ShellOutputTask(1, this, output));
        }
    }

    @Override
    public final void onConnectFailed(ShellRequest rq) {
        if(progressDialog.activity != null) progressDialog.activity.runOnUiThread(progressDialog);
        // With no activity there is nowhere to show the dialog, so the session is cleaned up
        // instead.
        if(activity != null) activity.runOnUiThread(new MessageDialog(activity, getStringRes(R.string.sh_connection_failed), activity.getResources().getString(R.string.connection_failed), true, false, getStringRes(R.string.sh_open_ADB_Settings), new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)));
        else cleanup();
    }

    @Override
    public final void onOpened(ShellRequest rq) {
        if(progressDialog.activity != null) progressDialog.activity.runOnUiThread(progressDialog);
        if(command instanceof String) writeCommand(((String) command),true);
        else if(command instanceof LauncherActionType) {
            activity.runOnUiThread(new ShellTask(2, this));
        }
    }

    @Override
    public final void onClosed(ShellRequest rq) {
        cleanup();
    }

    @Override
    public final void onFailed(ShellRequest rq) {
        if(progressDialog.activity != null) progressDialog.activity.runOnUiThread(progressDialog);
        // Unlike onConnectFailed, the no-activity case only shows a toast and does not call
        // cleanup.
        if(activity != null) activity.runOnUiThread(new MessageDialog(activity, getStringRes(R.string.sh_shell_busy), activity.getResources().getString(R.string.shell_busy), true, false, getStringRes(R.string.sh_open_ADB_Settings), new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)));
        else {
            BaseClass.LauncherResolver.getInstance().showToast(getStringRes(R.string.sh_shell_busy));
        }
    }

    @Override
    public final void onError(ShellRequest rq, IOException e) {
        cleanup();
    }

    public final void cleanup() {
        // A session flagged keepAlive is left open with its dialogs, and the listener is not
        // notified.
        if(session.keepAlive) return;
        // An action that joined an open session showed no progress dialog.
        if(progressDialog != null && progressDialog.activity != null) progressDialog.activity.runOnUiThread(progressDialog);
        if(relaunchOnFail) {
            // schedule MainActivity to start again, then end the process
            PendingIntent restart = PendingIntent.getActivity(activity, new Random().nextInt(), new Intent(activity, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis()-3000, restart);
            // The process ends here, so nothing below runs in the relaunch branch.
            System.exit(0);
        }
        else {
            MessageDialog.dismissAll();
            // The press-home hint appears only when the resolved home activity's package is
            // "android".
            if(activity != null) if(BaseClass.LauncherResolver.getInstance().resolveHomeActivity().getPackageName().equals("android")) BaseClass.LauncherResolver.getInstance().showToast(BaseClass.LauncherResolver.getInstance().getString(R.string.press_home_for_launcher));
            if(listener != null) listener.onActionCompleted();
        }

        if(session != null) {
            if(session.keepAlive) {
                NotificationManager notificationManager = (NotificationManager) shellService.service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(-87030762);
            }
            // The service is stopped when its devices map is empty, before this session is closed.
            if(shellService.service.devices.isEmpty()) shellService.service.stopSelf();
            session.close();
        }

    }

    /**
     * Looks up a shared request under the key "localhost:5555". If one exists, this instance is
     * only added as a listener and no dialog is shown. Otherwise it shows the connecting dialog,
     * builds a request on the service's listener dispatcher, registers the service and then this
     * instance for it, and starts ShellTask 0 on a new thread.
     */
    public final ShellRequest connectLocal() {
        ShellRequest rq = shellService.service.devices.get("localhost:5555");
        if(rq == null) {
            progressDialog = MessageDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getString(R.string.connecting));
            rq = new ShellRequest(shellService.service.listeners);
            shellService.service.listeners.addListener(rq, shellService.service);
            shellService.service.listeners.addListener(rq, this);
            new Thread(new ShellTask(0,rq)).start();
        }
        else {
            shellService.service.listeners.addListener(rq, this);
        }
        return rq;
    }

    /**
     * Marks the session CALLED only from NOT_CALLED. The text is compared after dropping CR and
     * LF, lower-casing and trimming, so " SU\r\n" matches "su". The bytes are queued as UTF-8 on
     * the request's outputQueue.
     */
    public final void writeCommand(String text, boolean exit) {
        ShellRequest rq = session;
        // remember that su was requested on this session
        if(text != null && !text.isEmpty() && rq.state.equals(ShellRequest.ShellState.NOT_CALLED)
                && text.replace("\n", "").replace("\r", "").toLowerCase().trim().equals("su")) {
            rq.state = ShellRequest.ShellState.CALLED;
        }
        // With exit, "ls" becomes "ls\nexit\n". Without it, a single newline is appended.
        String line = text + (exit ? "\nexit\n" : "\n");
        rq.outputQueue.add(line.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Called from cleanup's non-relaunch path when the host supplied a listener.
     */
    public interface ActionCallbacks {
        void onActionCompleted();
    }

    /**
     * Every value leads onOpened to the same ShellTask 2 post. NULL stands in when the constructor
     * gets a null command.
     */
    public enum LauncherActionType {
        ENABLE_LAUNCHER, DISABLE_LAUNCHER, SETUP_LM_HOOK, GET_SECURE_PERM, GET_CONFIG_PERM, GET_OVERLAY_PERM, ENABLE_OS_UPDATES, DISABLE_OS_UPDATES, NULL
    }
}
