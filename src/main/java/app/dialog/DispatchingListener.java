/*
 * Fans each shell callback out to the listeners registered for the same request, so several
 * listeners can follow one session. Each event copies that request's list under this object's lock
 * and then calls the listeners after the lock is released.
 */
package app.dialog;

import com.tananaev.adblib.AdbCrypto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import shell.root.ShellCallback;
import shell.root.ShellRequest;

/**
 * Forwards each callback of a session to the listeners registered for that session. The lists are
 * read and changed under the lock on this object.
 */
public final class DispatchingListener implements ShellCallback {

    /**
     * There is one list per request, created on the first registration; a request without an entry
     * has no listeners.
     */
    public final Map<ShellRequest, LinkedList<ShellCallback>> callbacks = new HashMap<>();

    public synchronized void addListener(ShellRequest request, ShellCallback listener) {
        LinkedList<ShellCallback> list = callbacks.get(request);
        // Adding the same listener twice keeps both entries, so it then receives every event
        // twice.
        if (list == null)
            callbacks.put(request, list = new LinkedList<>());
        list.add(listener);
    }

    /** A copy of the request's listeners, so they are called outside the lock. */
    private synchronized List<ShellCallback> listeners(ShellRequest request) {
        LinkedList<ShellCallback> list = callbacks.get(request);
        // Because the list is copied, a listener can register more listeners during a call without
        // changing the list being walked. An unknown request yields an empty list, so its events
        // are dropped.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public void onStateChanged(ShellRequest request, ShellRequest.ShellState newState) {
        for (ShellCallback c : listeners(request)) c.onStateChanged(request, newState);
    }

    @Override
    public void onConnectFailed(ShellRequest request) {
        for (ShellCallback c : listeners(request)) c.onConnectFailed(request);
    }

    @Override
    public void onOutput(ShellRequest request, String output) {
        for (ShellCallback c : listeners(request)) c.onOutput(request, output);
    }

    @Override
    public void onOpened(ShellRequest request) {
        for (ShellCallback c : listeners(request)) c.onOpened(request);
    }

    @Override
    public void onClosed(ShellRequest request) {
        for (ShellCallback c : listeners(request)) c.onClosed(request);
    }

    @Override
    public void onError(ShellRequest request, IOException e) {
        for (ShellCallback c : listeners(request)) c.onError(request, e);
    }

    @Override
    public void onFailed(ShellRequest request) {
        for (ShellCallback c : listeners(request)) c.onFailed(request);
    }

    /** The first non-null config of the registered listeners. */
    @Override
    public synchronized AdbCrypto getConfig() {
        // HashMap order is unspecified, so when several listeners supply a config, which one is
        // returned is not fixed. The listeners' getConfig is also called while this lock is held.
        for (LinkedList<ShellCallback> list : callbacks.values()) {
            for (ShellCallback c : list) {
                AdbCrypto config = c.getConfig();
                if (config != null)
                    return config;
            }
        }
        return null;
    }
}
