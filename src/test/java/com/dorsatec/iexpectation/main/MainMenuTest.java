/*
 * Drives the main menu with simulated remote keys. The first test stores a PIN before launch and
 * checks the gate: the PIN dialog cannot be cancelled, back deletes a digit, a wrong four-digit
 * entry is rejected and cleared, and the right one opens the menu. On a later launch, back on the
 * gate finishes the activity. The second test presses two shortcut rows and checks the settings
 * intents they start, then removes the settings activity and expects an error toast instead.
 */
package com.dorsatec.iexpectation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dorsatec.iexpectation.R;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN gate over the main menu and the system shortcut rows. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void pinGateOpensOnlyWithTheRightPin() {
        // The PIN goes into the default preferences file (package name plus "_preferences") before
        // the activity starts, so the gate is up at launch; commit writes it synchronously.
        Device.app().getSharedPreferences(Device.app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
            .edit().putString("LM_VIEW_PIN", "1234").commit();
        MainActivity a = Remote.start();
        Dialog d = Device.dialog();
        TextView pin = d.findViewById(R.id.PinViewPrompt);
        assertFalse(shadowOf(d).isCancelable());
        Remote.type(a, "12");
        // Back on the prompt removes the last digit instead of closing the dialog, so "12" becomes
        // "1".
        Device.key(a, KeyEvent.KEYCODE_BACK);
        assertEquals("1", pin.getText().toString());
        // Appending "999" makes the four digits "1999", which do not match "1234", so the prompt
        // toasts and empties itself.
        Remote.type(a, "999");
        assertEquals("Try Again...", Remote.toast());
        assertEquals("", pin.getText().toString());
        Remote.type(a, "1234");
        assertNull(Device.dialog());
        assertFalse(a.isFinishing());

        // A new launch shows the gate again because the PIN is still stored; back on it closes the
        // whole activity, not just the dialog.
        a = Device.startMain();
        Device.key(a, KeyEvent.KEYCODE_BACK);
        assertNotNull(Device.dialog());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shortcutRowsStartTheirScreensOrToastWhenTheyCannot() {
        MainActivity a = Remote.start();
        // Called for its side effect of emptying the record of earlier starts, so the size check
        // below counts only these two presses.
        Device.startedActivities();
        Remote.press(a, Remote.text(R.string.action_applications));
        Remote.press(a, Remote.text(R.string.action_developer_options));
        assertEquals(2, Device.startedActivities().size());
        // The assertions expect the developer-options intent at index 0 and the applications
        // intent at index 1, the reverse of the press order.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, Device.lastStarted.get(0).getAction());
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, Device.lastStarted.get(1).getAction());

        // With the settings app's activity gone from the package manager, the applications row
        // starts nothing and shows the error text as a toast.
        shadowOf(a.getPackageManager()).removeActivity(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        Remote.press(a, Remote.text(R.string.action_applications));
        assertTrue(Device.startedActivities().isEmpty());
        assertEquals(Remote.text(R.string.err_opening_activity), Remote.toast());
    }
}
