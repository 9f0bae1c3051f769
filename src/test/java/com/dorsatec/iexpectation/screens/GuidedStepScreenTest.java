/*
 * Drives the launcher's guided-step screens with remote keys, after the @Before boots the device,
 * opens the main menu and focuses its window. Each test checks the rendered screen text, the
 * number of screens pushed, and the object found under the guided-step fragment tag. Together they
 * cover pushing a screen and popping it with back, and a sub-action list that closes back into its
 * screen. They also cover an edited description written to settings, and a keyboard list in which
 * only the chosen row is marked.
 */
package com.dorsatec.iexpectation.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.leanback.app.a_2;
import androidx.leanback.widget.k_2;

import com.dorsatec.iexpectation.main.MainActivity;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The guided-step screens as the remote reaches them: focus, click, sub-actions, edit, check sets, back stack. */
@RunWith(RobolectricTestRunner.class)
public class GuidedStepScreenTest {
    /**
     * A fresh activity per test, set in start().
     */
    private MainActivity a;

    @Before
    public void start() {
        Device.boot();
        a = Device.startMain();
        // The same step as Remote.focus: the window must have focus for the key-driven navigation
        // below.
        if (!a.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        }
    }

    private void press(int... keys) {
        for (int key : keys) Device.key(a, key);
    }

    /** Moves down to the row with this title and clicks it. */
    private void open(String title) {
        // Moves down at most 20 times until the title line appears, then presses center anyway, so
        // a missing row surfaces as a later assertion failure.
        for (int n = 0; n < 20 && !Device.screen(a).contains("> " + title + "\n"); n++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /**
     * Looked up by fragment tag; the tests compare its identity and type before and after
     * navigation.
     */
    private a_2 top() {
        return a.i.a.e.D("leanBackGuidedStepSupportFragment");
    }

    /**
     * A null stack counts as empty, so depth is 0 before any screen is pushed.
     */
    private int depth() {
        return a.i.a.e.d_3 == null ? 0 : a.i.a.e.d_3.size();
    }

    @Test
    public void focusFillsThePanelAndScreensStackUntilBack() {
        String screen = Device.screen(a);
        // At launch the first line is Current Launcher, Launcher Options is marked, and System
        // Shortcuts is not yet shown.
        assertTrue(screen, screen.startsWith("  Current Launcher\n"));
        assertTrue(screen.contains("> Launcher Options\n"));
        assertFalse(screen.contains("> System Shortcuts"));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Device.screen(a).startsWith("  Network\n"));

        // Kept so the test can check that back returns to this same object rather than a new one.
        a_2 menu = top();
        open("Display & Sounds");
        assertEquals(1, depth());
        assertTrue(top() instanceof MainActivity.DisplayFragment);
        assertTrue(Device.screen(a).contains("> Display Resolution\n"));
        assertFalse(Device.screen(a).contains("Network"));

        // Back pops to depth 0, and the menu shows the row it opened from.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, depth());
        assertEquals(menu, top());
        screen = Device.screen(a);
        assertTrue(screen, screen.startsWith("  Display & Sounds\n") && screen.contains("> Display & Sounds\n"));
        // A second back at the top level finishes the activity.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void subActionChoiceSeesItsParentThenCloses() {
        open("Display & Sounds");
        // Center on Display Resolution replaces the other rows with its choices.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        String screen = Device.screen(a);
        assertTrue(screen, screen.contains("> Auto\n> \u2713\n"));
        assertFalse(screen.contains("Navigation Sounds"));
        // back closes the sub-actions, not the screen
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, depth());
        assertTrue(Device.screen(a).contains("> Display Resolution\n"));

        // Reopens the choices, moves to the second one and picks it; the stored value and the
        // toast confirm the pick, and the list closes.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(97, Settings.Secure.getInt(a.getContentResolver(), "amazon_settings_hdmi_resid", 0));
        assertTrue(Device.toasts().contains("Display resolution changed"));
        screen = Device.screen(a);
        assertTrue(screen, screen.contains("> Display Resolution\n> Current Resolution : 2160p 60Hz\n"));
        assertTrue(screen.contains("Navigation Sounds"));
        k_2 group = top().a0.get(0);
        assertEquals(0, group.n.get(0).e & 1);
        assertEquals(1, group.n.get(1).e & 1);
    }

    @Test
    public void editedDescriptionIsHandedBack() {
        open("More Settings");
        open("Screensaver");
        open("Start Screensaver After (minutes)");
        // Opening the row focuses a text field that holds the current minutes, "10".
        EditText field = (EditText) a.getWindow().getDecorView().findFocus();
        assertEquals("10", field.getText().toString());
        field.setText("7");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("420000", Settings.System.getString(a.getContentResolver(), "screen_off_timeout"));
        String screen = Device.screen(a);
        assertTrue(screen, screen.contains("> Start Screensaver After (minutes)\n> 7\n"));
        // After center the field has been removed from the view tree.
        assertNull(field.getParent());
    }

    @Test
    public void checkSetKeepsOneChecked() {
        open("More Settings");
        open("Keyboard");
        String first = Settings.Secure.getString(a.getContentResolver(), "default_input_method");
        // Down then center picks the second keyboard in the list.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.example.keys/.RemoteKeys", Settings.Secure.getString(a.getContentResolver(), "default_input_method"));
        assertFalse(first.equals("com.example.keys/.RemoteKeys"));
        // header, then one row per keyboard: only the chosen one is checked
        assertEquals(0, top().a0.get(1).e & 1);
        assertEquals(1, top().a0.get(2).e & 1);
        assertTrue(Device.screen(a).contains("> Remote Keys\n> com.example.keys/.RemoteKeys\n> \u2713\n"));
    }
}
