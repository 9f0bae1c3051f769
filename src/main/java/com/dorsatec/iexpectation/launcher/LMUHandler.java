package com.dorsatec.iexpectation.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.dorsatec.iexpectation.utils.BaseClass;

/** Answers HOME while enabled: opens the chosen custom launcher and goes away. **/
public class LMUHandler extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null means the chosen custom launcher. Finishing right after keeps this activity off the
        // screen.
        BaseClass.LauncherController.getInstance().launchIntent(null);
        finish();
    }
}
