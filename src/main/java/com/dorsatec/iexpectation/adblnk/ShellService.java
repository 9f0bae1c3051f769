package com.dorsatec.iexpectation.adblnk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tananaev.adblib.AdbCrypto;

import app.dialog.DispatchingListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shell.root.ShellCallback;
import shell.root.ShellRequest;

/**
 * Holds the shell sessions: the listeners of each session and the open session per device
 * ("localhost:5555"). A session is added when it opens and removed when it closes, fails or errs.
 */
public final class ShellService extends Service implements ShellCallback {

    public final DispatchingListener listeners = new DispatchingListener();
    /**
     * Concurrent, so session callbacks and readers may use it from different threads.
     */
    public final Map<String, ShellRequest> devices = new ConcurrentHashMap<>();
    private final LocalBinder binder = new LocalBinder();

    public final class LocalBinder extends Binder {
        public final ShellService service = ShellService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * State, output and connect failures change nothing here. Only open and end do.
     */
    @Override
    public void onStateChanged(ShellRequest request, ShellRequest.ShellState newState) { }

    @Override
    public void onConnectFailed(ShellRequest request) { }

    @Override
    public void onOutput(ShellRequest request, String output) { }

    @Override
    public void onOpened(ShellRequest request) {
        // Every opened session is stored under the one key, so a newer session replaces the older
        // one.
        devices.put("localhost:5555", request);
    }

    @Override
    public void onClosed(ShellRequest request) {
        // Removes by value, so ending a session that was already replaced leaves the newer one in
        // place.
        devices.values().remove(request);
    }

    @Override
    public void onError(ShellRequest request, IOException e) {
        devices.values().remove(request);
    }

    @Override
    public void onFailed(ShellRequest request) {
        devices.values().remove(request);
    }

    /** The key is the action's (LauncherActions.getConfig). */
    @Override
    public AdbCrypto getConfig() {
        return null;
    }
}
