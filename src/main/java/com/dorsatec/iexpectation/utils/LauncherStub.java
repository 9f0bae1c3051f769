/*
 * An activity with no UI that starts the logcat service and then finishes itself along with the
 * activities below it in the task.
 */
package com.dorsatec.iexpectation.utils;

import android.app.Activity;
import android.os.Bundle;

public class LauncherStub extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseClass.LauncherController.getInstance().startLogcatService();
        finishAffinity();
    }

}
