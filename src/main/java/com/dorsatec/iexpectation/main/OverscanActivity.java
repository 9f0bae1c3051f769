/*
 * Lets the user tune display overscan with the D-pad, writing every step straight to the global
 * settings overscan_values and overscan_enabled. The value read at creation is kept, and pausing
 * or leaving without Accept or Reset writes it back. Cancel restores it explicitly, and Reset
 * writes zero and counts as accepted.
 */
package com.dorsatec.iexpectation.main;

import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsatec.iexpectation.R;
import com.dorsatec.iexpectation.utils.BaseClass;

import java.util.Locale;
import java.util.Objects;

public class OverscanActivity extends AppCompatActivity {

    /**
     * The overscan step, from 0 to 100, read in onCreate and restored on cancel.
     */
    public int originalOverscan;
    public boolean accepted = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overcan);
        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Objects.requireNonNull(getSupportActionBar()).hide();
        BaseClass.LauncherController.getInstance();
        originalOverscan = BaseClass.LauncherController.getOverscan();
        accepted = false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        // Up shrinks the overscan and down grows it. The key still goes to super, so default
        // handling such as back keeps working.
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            applyOverscan("DECREASE");
        }
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            applyOverscan("INCREASE");
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void Accept(View v) {
        accepted = true;
        onBackPressed();
    }

    public void Cancel(View v) {
        accepted = false;
        applyOverscan("CANCEL");
        onBackPressed();
    }

    /**
     * Unlike Accept, Reset keeps the screen open. Marking it accepted stops onPause from undoing
     * the zero.
     */
    public void Reset(View v) {
        applyOverscan("RESET");
        accepted = true;
    }

    @Override
    public final void onPause() {
        // Accept sets accepted before onBackPressed, so the value the user chose survives the
        // pause that follows.
        if(!accepted) applyOverscan("CANCEL");
        super.onPause();
    }

    @Override
    public final void onUserLeaveHint() {
        if(!accepted) applyOverscan("CANCEL");
        super.onUserLeaveHint();
    }

    /**
     * Each call rewrites both settings. An action that matches nothing, or a step already at a
     * bound, rewrites the current value unchanged. INCREASE applies only from 0 to 99 and DECREASE
     * only from 1 to 100, which keeps the value within 0 to 100.
     */
    public final void applyOverscan(String action) {
        int overscan= BaseClass.LauncherController.getOverscan();
        if (action.equals("INCREASE") && overscan >= 0 && overscan < 100) ++overscan;
        else if (action.equals("DECREASE") && overscan > 0 && overscan <= 100) --overscan;
        else if (action.equals("RESET")) overscan = 0;
        else if (action.equals("CANCEL")) overscan = originalOverscan;
        // Each step is 1250 millionths of the screen per edge. For example, 8 gives 10000,
        // formatted as "0.010000", and 100 gives "0.125000".
        int millionths = overscan * 1250;
        String edge = String.format(Locale.US, "0.%06d", millionths);
        // write the value for all four edges to the global settings
        String overscanValues = edge + " " + edge + " " + edge + " " + edge;
        Settings.Global.putString(getContentResolver(), "overscan_values", overscanValues);
        // disable overscan if set to 0%
        if (overscan == 0) {
            Settings.Global.putInt(getContentResolver(), "overscan_enabled", 0);
        } else {
            Settings.Global.putInt(getContentResolver(), "overscan_enabled", 1);
        }
    }

}
