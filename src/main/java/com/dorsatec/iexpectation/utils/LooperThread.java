/*
 * A thread that prepares a Looper, starts the logcat service on it, then loops until quit.
 */
package com.dorsatec.iexpectation.utils;

import android.os.Looper;

public final class LooperThread extends Thread {
    @Override
    public final void run() {
        Looper.prepare();
        BaseClass.LauncherController.getInstance().startLogcatService();
        Looper.loop();
    }
}
