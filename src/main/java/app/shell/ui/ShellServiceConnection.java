package app.shell.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.dorsatec.iexpectation.adblnk.ShellService;
import com.dorsatec.iexpectation.main.LauncherActions;

import java.util.LinkedList;
import java.util.Objects;

import shell.root.ShellCallback;
import shell.root.ShellRequest;

/**
 * Binds the shell service and, on connection, stores the binder on the helper and replaces any
 * pending request with a fresh one from connectLocal.
 */
public final class ShellServiceConnection implements ServiceConnection {

    public final LauncherActions helper;

    public ShellServiceConnection(@NonNull LauncherActions helper) {
        this.helper = helper;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        helper.shellService = (ShellService.LocalBinder) service;
        ShellRequest shellRequest = helper.session;
        if (shellRequest != null) {
            // A non-null pending request must already have a callback list in the service, or
            // requireNonNull throws.
            ShellService shellService = helper.shellService.service;
            // Unregister this helper from the previous request
            synchronized (shellService.listeners) {
                // Read and changed under the listeners lock so the list is never mutated while the
                // service walks it.
                LinkedList<ShellCallback> callbacks = shellService.listeners.callbacks.get(shellRequest);
                Objects.requireNonNull(callbacks);
                callbacks.remove(helper);
            }
        }
        // Create new request
        helper.session = helper.connectLocal();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Cleared so the helper stops calling into a service that is gone; the pending request is
        // left as it is.
        helper.shellService = null;
    }
}
